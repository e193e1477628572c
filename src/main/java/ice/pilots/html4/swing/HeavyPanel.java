/*
 * Heavyweight AWT container whose only change from Panel is update, which goes straight to paint.
 */
package ice.pilots.html4.swing;

import java.awt.Graphics;
import java.awt.Panel;

/**
 * Heavyweight host of the document panel, used when "ice.pilots.html4.swing.heavy" is set.
 */
class HeavyPanel extends Panel {

    // The document panel fills its own background, so no clearing first (no flicker).
    public void update(Graphics g) {
        paint(g);
    }
}
