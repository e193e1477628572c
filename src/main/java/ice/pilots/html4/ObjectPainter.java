/*
 * The painters built in this document are Swing components. setBox hands a painter its box after
 * each layout, setPainterSize gives the size it got, and dispose takes it off its container.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints a replaced element (form control, scroller, embedded document) in its ObjectBox; the
 * layout asks it for its preferred size and gives it the size it gets.
 */
public interface ObjectPainter {

	/**
	 * Called again after every relayout of a scroll box's content; ScrollBox reads getBox to carry
	 * the old scroll offset over.
	 */
	public void setBox(ObjectBox box);

	public ObjectBox getBox();

	public int getPrefWidth();

	public int getPrefHeight();

	public void setPainterSize(int width, int height);

	/** Paints at the box origin (the graphics is translated there). */
	public void draw(Graphics g);

	public void dispose();

	public void setForeground(Color c);

	public void setBackground(Color c);

	public void onElementAttrChange(DElement e, DAttr a);
}
