/*
 * Stand-in for the MWT scroll bar of the host toolkit, which no registry serves: a plain
 * java.awt.Scrollbar whose orientation code 0 is the vertical bar and 1 the horizontal one.
 */
package com.mathworks.mwt;

import java.awt.Scrollbar;

public class MWScrollbar extends Scrollbar {
    public MWScrollbar(int orientation) {
	super(orientation == 0 ? Scrollbar.VERTICAL : Scrollbar.HORIZONTAL);
    }

    /** maximum is the largest value (the doc view passes document minus view size). */
    public void setValues(int value, int visible, int minimum, int maximum) {
	super.setValues(value, visible, minimum, maximum + visible);
    }

    /** Keeps the maximum as it is (Scrollbar.setValue would pass it through setValues above). */
    public void setValue(int value) {
	super.setValues(value, getVisibleAmount(), getMinimum(), getMaximum());
    }
}
