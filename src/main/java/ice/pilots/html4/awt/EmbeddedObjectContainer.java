/*
 * Hosts an embedded object in the document panel: it is placed at its box's absolute document
 * position minus the scroll origin, shown only while the box reports itself visible, and hidden
 * when there is no box.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Panel;
import java.awt.Point;

/**
 * Container of an embedded object.
 */
class EmbeddedObjectContainer extends Panel implements Movable {

    EmbeddedObject owner;

    EmbeddedObjectContainer(EmbeddedObject owner) {
	this.owner= owner;
    }

    public void setSize(int w, int h) {
	super.setSize(w, h);
	validate();
    }

    public void applyVisibility() {
	ObjectBox b= owner.getBox();
	if (b != null)
	    setVisible(b.checkIfVisible());
	else
	    setVisible(false);
    }

    public void syncLocation(int sx, int sy) {
	ObjectBox b= owner.getBox();
	if (b != null) {
	    Point p= new Point(0, 0);
	    b.findAbsolutePosition(p);
	    setLocation(p.x - sx, p.y - sy);
	}
    }
}
