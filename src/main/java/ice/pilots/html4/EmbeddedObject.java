/*
 * Hosts a nested pilot inside a parent pilot's page and acts as its ObjectPainter, so the layout
 * can size and draw it. The content lives either in an AWT container built by the ComponentFactory
 * or in a lightweight LPilot painted directly. Size and drawing requests go to whichever exists,
 * with a 10 by 10 default when neither gives a size.
 */
package ice.pilots.html4;

import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

public class EmbeddedObject extends Viewport implements ObjectPainter {
	
	private ThePilot parentPilot;
	ComponentFactory componentFactory;
	ObjectBox box;
	private int defaultHeight = 10;
	private int defaultWidth = 10;
  private int reflowed;
	
	/**
	 * Registers with the parent pilot as a viewport child at once.
	 */
	EmbeddedObject(DElement element,ThePilot parentPilot,String nodeId,ComponentFactory componentFactory) {
		super(nodeId);
		this.parentPilot = parentPilot;
		this.componentFactory = componentFactory;
		parentPilot.addViewportChild(this);
	}
	
	void setDefaultSize(int w,int h) {
		defaultWidth = w;
		defaultHeight = h;
	}
	
	/**
	 * Removes the container from its AWT parent before dropping references, then lets the viewport
	 * release the rest.
	 */
	public void dispose() {
		if(container != null) {
			Container parentContainer = container.getParent();
			if(parentContainer != null)
				parentContainer.remove(container);
		}
		parentPilot = null;
		box = null;
		super.dispose();
	}
	
	public void setForeground(Color c) {}
	public void setBackground(Color c) {}
	
	public void setBox(ObjectBox box) {
		this.box = box;
		if(container != null)
			componentFactory.checkAwtTree(this,container);
	}
	
	public ObjectBox getBox() {
		return box;
	}

	public void setPainterSize(int width,int height) {
		if(container != null) {
			container.setSize(width,height);
			return;
		} 

		if(pilot instanceof LPilot) {
			((LPilot)pilot).setSize(width,height);
			return;
		}
		
	}
	
	public int getPrefWidth() {
		if(container != null) {
			Dimension dim = container.getPreferredSize();
			if(dim != null) return dim.width;
		} else if(pilot instanceof LPilot) {
			return ((LPilot)pilot).getWidth();
		}
		return defaultWidth; 
	}
	
	public int getPrefHeight() {
		if(container != null) {
			Dimension dim = container.getPreferredSize();
			if(dim != null) return dim.height;
		} else if(pilot instanceof LPilot) {
			return ((LPilot)pilot).getHeight();
		}
		return defaultHeight;
	}

	public void draw(Graphics g) {

		if(container != null) {
      // A visible container paints itself; while it is hidden, only a light gray outline of its
      // size is drawn.
      if(container.isVisible()) return;
			g.setColor(Color.lightGray);
			Dimension d = container.getSize();
			g.drawRect(0,0,d.width-1,d.height-1);
			return;

		} else if(pilot instanceof LPilot) {
      // first draw with a known size only triggers a reflow
      if(reflowed == 0 && getPrefWidth() > 0) {
        box.reqReflow();
        box.reqRepaint();
        // The flag is never reset, so every later draw paints the lightweight pilot.
        reflowed = 1;
        return;
      }
			((LPilot)pilot).paint(g);
			return;
		}

	}
	
	public void setPilot(Pilot pilot) {
		// A lightweight pilot replaces any previous one directly, with no container. Other pilots
		// go through the viewport, and a container is made once when a component exists.
		if(pilot instanceof LPilot) {
			if(this.pilot != null) removePilot();
			this.pilot = pilot;
			return;
		}
		super.setPilot(pilot);
		if(pilotComponent != null && container == null)
			container = componentFactory.createEmbeddedContainer(this,pilotComponent);
	}
	
	public Container getContainer() {
		return parentPilot.getViewportContainer();
	}
	
	public void onElementAttrChange(DElement e,DAttr a) {
		// Treats the element as an iframe and reloads it into this viewport on any attribute
		// change.
		DIFrameElement ifr = (DIFrameElement)e;
		ifr.doc.pilot.objectPool.loadIFrame(ifr,this);	
	}

}
