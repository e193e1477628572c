package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * Focus manager that moves focus to the nearest on-screen box in the arrow key's direction.
 */
public class DirectionFocusManager extends FocusManager {


	public DirectionFocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
		super(doc,layout,pilot);
	}

	/**
	 * Scratch rectangles that every call overwrites.
	 */
	Rectangle curr_bb = new Rectangle();
	Rectangle pot_bb = new Rectangle();


	/**
	 * An area element without an ObjectBox as first child keeps an all-zero rectangle.
	 */
	protected void findBoundingBox(int i, Rectangle bbox) {

		CSSBox cbox = (CSSBox)cssboxes.elementAt(i);
		DNode dnode = (DNode)domnodes.elementAt(i);
		bbox.y = bbox.x = bbox.width = bbox.height = 0;
		if(dnode instanceof DAreaElement) {
			if(cbox.getFirstChild() instanceof ObjectBox) {
				((ObjectBox)cbox.getFirstChild()).findBoundingBox(bbox,(DAreaElement)dnode);
				return;
			}
		} else {
			cbox.findBoundingBox(bbox);
		}
	}

	// returns true if DFM is performed
	protected boolean localDFM(int keyCode) {

		// only elements visible on the current view (screen)
		// are considered

		int direction = 0; // 0 down
		if(keyCode == 37 || keyCode == 39) // left or right
			direction = 1; // 1 right

		int x = 0;
		int y = 0;
		// Sentinel larger than any real gap.
		int mindist = 100000000;
		int minidist = mindist;
		// first find out the local dfm if any

		int old = -1;
		curr_bb.x = curr_bb.y = curr_bb.width = curr_bb.height = 0;
		if(theFocusedElement != -1) {
			findBoundingBox(theFocusedElement,curr_bb);
			if(direction == 0) {
				for(int s=0;s<cssboxes.size();s++) {
					boolean condition = false;
					if(s==theFocusedElement || isDisabled(s)) continue;
					findBoundingBox(s,pot_bb);
					if(!isOnScreen(pot_bb)) continue;
					mindist+=100;
					if(keyCode == 38) { // up
						if(pot_bb.y+pot_bb.height > curr_bb.y) 
							continue;
						// Up/down candidates must lie fully above or below and overlap
						// horizontally. The smallest vertical gap wins. Example: current y 100,
						// height 20, candidate y 150 gives 30.
						y = curr_bb.y - pot_bb.y - pot_bb.height; 
						condition = true;  
					} else {
						if(pot_bb.y < curr_bb.y+curr_bb.height) 
							continue;
						y = pot_bb.y-curr_bb.y-curr_bb.height;
						condition = true;
					}
					if(condition) {
						if(pot_bb.x < curr_bb.x+curr_bb.width && 
								pot_bb.x + pot_bb.width > curr_bb.x) {
							if(y < minidist) {
								minidist = y;
								old = s;
							}
						}
					} 
				}
			} else { // Right or left
				boolean cond = false;
				int maxdist = viewDimension.width/2;
				int mindist_lr = mindist;
				for(int i=0;i<cssboxes.size();i++) {
					if(i == theFocusedElement || isDisabled(i)) continue;
					findBoundingBox(i,pot_bb);
					if(!isOnScreen(pot_bb)) continue;
					if(keyCode == 39) { // right
						if(!(pot_bb.x+pot_bb.width >= curr_bb.x+curr_bb.width)) 
							continue;
					} else {
						if(!(pot_bb.x <= curr_bb.x+curr_bb.width)) continue;
					}		
					if(keyCode == 39) { // right
						x = pot_bb.x - (curr_bb.x+curr_bb.width);
					} else {
						x = curr_bb.x - (pot_bb.x+pot_bb.width);
					}
					// Left/right candidates must be no more than half the view width away, with no
					// overlap, and must overlap the current box vertically.
					if(x < 0 || x > maxdist) continue;
					if(!(pot_bb.y < curr_bb.y+curr_bb.height && 
							pot_bb.y+pot_bb.height > curr_bb.y)) continue;
					if(x < mindist_lr) {
						mindist_lr = x;
						old = i;
						cond = true;
					}
				}
				if(!cond) { // could not find in the forward direction
					// fall back to the next possible element in
					// the key's direction
					int newf = -1;
					boolean founded = false;
					int inc = 1;
					if(keyCode == 37) inc = -1; // left
					int k = theFocusedElement + inc;
					while(!founded && k >= 0 && k < cssboxes.size()) {
						findBoundingBox(k,pot_bb);
						if(inc==1) {
							if(pot_bb.x+pot_bb.width >= curr_bb.x) 
								founded = true;
						} else {
							if(pot_bb.x <= curr_bb.x+curr_bb.width) 
								founded = true;
						}
						if(isDisabled(k)) founded = false;
						if((!isOnScreen(pot_bb))) founded = false;
						k+= inc;
					}
					if(founded) {
						newf = k - inc;
					}
					old = newf;
				}
			}
		} else { // initiate the focus
			// With nothing focused, any arrow key focuses the default box.
			old = focusDefaultBox();
		}
		if(old != -1) {
			setFocusedBox(old);
			return true;
		}
		return false;
	}
}
