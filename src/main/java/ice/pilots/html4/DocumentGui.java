/*
 * Declares what the html4 pilot needs from the component that shows a document: scroll position
 * and scroll limits, view and document sizes, on-screen visibility tests, image creation and
 * cursor control, requests for reflow, repaint and clearing, and switches for automatic repainting
 * and layout.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

public interface DocumentGui {

	// SCROLL
	public void setScrollPosition(int x,int y);

	public Point getScrollPosition(Point p);

	public boolean canScroll(int x,int y);

	public Dimension getViewDimension(Dimension d);
	
	public Dimension getDocumentDimension(Dimension d);
	
	public boolean isVisibleOnScreen(int x,int y);

	public void setAutoRepaint(boolean autoRepaint);
	
	public boolean doesAutoRepaint();

	public Image createImage(int w,int h);
	
	public void setCursor(int type);
	
	public void validateComponents();

	public void reqReflow();

	public void reqRepaint();
	
	public void reqRepaint(int x,int y,int w,int h);

	public void reqClear();

	public void beginAutoLayout();
	
	public void endAutoLayout();

	public void setCursorChangeable(boolean changeable);
}
