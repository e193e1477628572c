/*
 * Adds arrow-key focus movement on top of FocusManager. localDFM compares the bounding boxes of
 * the elements in the inherited cssboxes and domnodes lists with the box of the focused element.
 * It then moves focus to the nearest enabled, on-screen candidate in the key's direction.
 * findBoundingBox fills the two scratch rectangles, which every call overwrites.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

public class DirectionFocusManager extends FocusManager {


	public DirectionFocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
		super(doc,layout,pilot);
	}

	Rectangle curr_bb = new Rectangle();
	Rectangle pot_bb = new Rectangle();


	/**
	 * Clears bbox and fills it from the element's layout box. An area element is measured by the
	 * object box that is its first child, and it stays an empty rectangle if that child is not an
	 * object box.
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
		if(keyCode == DefaultActionHandler.KEY_LEFT || keyCode == DefaultActionHandler.KEY_RIGHT)
			direction = 1; // 1 right

		int x = 0;
		int y = 0;
		// Sentinel larger than any expected pixel gap, so the first qualifying candidate always
		// wins.
		int mindist = 100000000;
		int minidist = mindist;
		// first find out the local dfm if any

		int newFocus = -1;
		curr_bb.x = curr_bb.y = curr_bb.width = curr_bb.height = 0;
		if(theFocusedElement != -1) {
			findBoundingBox(theFocusedElement,curr_bb);
			if(direction == 0) {
				for(int s=0;s<cssboxes.size();s++) {
					if(s==theFocusedElement || isDisabled(s)) continue;
					findBoundingBox(s,pot_bb);
					if(!isOnScreen(pot_bb)) continue;
					// Up accepts only candidates whose bottom edge is at or above the current top,
					// and down only those starting at or below the current bottom. Each candidate
					// must also overlap horizontally. For example, current y 100 with height 20
					// and a candidate at y 130 give a gap of 10.
					if(keyCode == DefaultActionHandler.KEY_UP) {
						if(pot_bb.y+pot_bb.height > curr_bb.y) 
							continue;
						y = curr_bb.y - pot_bb.y - pot_bb.height; 
					} else {
						if(pot_bb.y < curr_bb.y+curr_bb.height) 
							continue;
						y = pot_bb.y-curr_bb.y-curr_bb.height;
					}
					if(pot_bb.x < curr_bb.x+curr_bb.width && 
							pot_bb.x + pot_bb.width > curr_bb.x) {
						if(y < minidist) {
							minidist = y;
							newFocus = s;
						}
					}
				}
			} else { // Right or left
				boolean cond = false;
				// Sideways candidates must overlap vertically and lie within half the view width;
				// with an 800 pixel view the gap may be 0 to 400.
				int maxdist = viewDimension.width/2;
				int mindist_lr = mindist;
				for(int i=0;i<cssboxes.size();i++) {
					if(i == theFocusedElement || isDisabled(i)) continue;
					findBoundingBox(i,pot_bb);
					if(!isOnScreen(pot_bb)) continue;
					if(keyCode == DefaultActionHandler.KEY_RIGHT) {
						if(!(pot_bb.x+pot_bb.width >= curr_bb.x+curr_bb.width)) 
							continue;
					} else {
						if(!(pot_bb.x <= curr_bb.x+curr_bb.width)) continue;
					}		
					if(keyCode == DefaultActionHandler.KEY_RIGHT) {
						x = pot_bb.x - (curr_bb.x+curr_bb.width);
					} else {
						x = curr_bb.x - (pot_bb.x+pot_bb.width);
					}
					if(x < 0 || x > maxdist) continue;
					if(!(pot_bb.y < curr_bb.y+curr_bb.height && 
							pot_bb.y+pot_bb.height > curr_bb.y)) continue;
					if(x < mindist_lr) {
						mindist_lr = x;
						newFocus = i;
						cond = true;
					}
				}
				// Steps through list indices from the focused one, forward for Right and backward
				// for Left, and takes the first enabled, on-screen box that passes the edge test.
				// k has already moved one step past it, hence k - inc.
				if(!cond) { // could not find in the forward direction
					// fall back to the next possible element in
					// the key's direction
					int newf = -1;
					boolean found = false;
					int inc = 1;
					if(keyCode == DefaultActionHandler.KEY_LEFT) inc = -1;
					int k = theFocusedElement + inc;
					while(!found && k >= 0 && k < cssboxes.size()) {
						findBoundingBox(k,pot_bb);
						if(inc==1) {
							if(pot_bb.x+pot_bb.width >= curr_bb.x) 
								found = true;
						} else {
							if(pot_bb.x <= curr_bb.x+curr_bb.width) 
								found = true;
						}
						if(isDisabled(k)) found = false;
						if((!isOnScreen(pot_bb))) found = false;
						k+= inc;
					}
					if(found) {
						newf = k - inc;
					}
					newFocus = newf;
				}
			}
		} else { // initiate the focus
			// With nothing focused, any arrow key focuses the default box.
			newFocus = focusDefaultBox();
		}
		// Returns true only when a new focus index was found.
		if(newFocus != -1) {
			setFocusedBox(newFocus);
			return true;
		}
		return false;
	}
}
