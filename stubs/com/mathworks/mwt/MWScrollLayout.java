/*
 * Stand-in for the MWT scroll layout of the host toolkit, which no registry serves: lays out a
 * "Center" component with a "Vertical" bar on its east and a "Horizontal" bar on its south,
 * leaving out bars that are not visible.
 */
package com.mathworks.mwt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class MWScrollLayout implements LayoutManager {
    private Component center, vertical, horizontal;

    public void addLayoutComponent(String name, Component comp) {
	if ("Vertical".equals(name)) vertical= comp;
	else if ("Horizontal".equals(name)) horizontal= comp;
	else center= comp;
    }

    public void removeLayoutComponent(Component comp) {
	if (comp == center) center= null;
	if (comp == vertical) vertical= null;
	if (comp == horizontal) horizontal= null;
    }

    private static boolean shown(Component c) {
	return c != null && c.isVisible();
    }

    public void layoutContainer(Container parent) {
	synchronized (parent.getTreeLock()) {
	    Insets in= parent.getInsets();
	    Dimension size= parent.getSize();
	    int w= size.width - in.left - in.right;
	    int h= size.height - in.top - in.bottom;
	    int vw= shown(vertical) ? vertical.getPreferredSize().width : 0;
	    int hh= shown(horizontal) ? horizontal.getPreferredSize().height : 0;
	    if (center != null)
		center.setBounds(in.left, in.top, Math.max(0, w - vw), Math.max(0, h - hh));
	    if (vw > 0)
		vertical.setBounds(in.left + w - vw, in.top, vw, Math.max(0, h - hh));
	    if (hh > 0)
		horizontal.setBounds(in.left, in.top + h - hh, Math.max(0, w - vw), hh);
	}
    }

    public Dimension preferredLayoutSize(Container parent) {
	Dimension d= center != null ? center.getPreferredSize() : new Dimension();
	d= new Dimension(d.width, d.height);
	if (shown(vertical)) d.width+= vertical.getPreferredSize().width;
	if (shown(horizontal)) d.height+= horizontal.getPreferredSize().height;
	Insets in= parent.getInsets();
	d.width+= in.left + in.right;
	d.height+= in.top + in.bottom;
	return d;
    }

    public Dimension minimumLayoutSize(Container parent) { return new Dimension(0, 0); }
}
