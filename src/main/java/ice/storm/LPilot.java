/*
 * A pilot its embedder drives directly: the embedder sets the size, reads it back and calls paint
 * with its graphics.
 */
package ice.storm;

import java.awt.Graphics;

/**
 * A lightweight pilot: no component of its own, it paints where its embedder tells it.
 */
public abstract class LPilot extends Pilot {

	public abstract void setSize(int width, int height);

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void paint(Graphics g);
}
