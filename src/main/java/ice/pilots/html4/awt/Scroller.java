/*
 * Shows a scrollable box as an AWT panel with a horizontal bar below, a vertical bar at the right
 * and a View filling the rest. The bars' values are the scroll offsets. doLayout lays the
 * scrollable content out to the view's size and sets the bars' ranges. Each bar adjustment passes
 * the offsets to the ScrollBox, moves the View's Movable children and repaints. The View paints
 * the box's content shifted by the offsets and routes its events to the factory. Like the other
 * painters, the Scroller is placed through checkAwtTree when setBox is called, so scrollers can
 * nest.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class Scroller extends Panel
implements AdjustmentListener, ObjectPainter, Movable {    
    
    // FIELDS
    
    private TheFactory factory;
    private ObjectBox box;
    
    private Scrollbar hbar;
    private Scrollbar vbar;
    
    private View view;//contains embedded visual layout 

    // VIEW CONTAINER
    
    private static
    class View extends Panel {
      
        private Scroller scroller;
        private TheFactory factory;

        View(Scroller scroller, TheFactory factory) {
            this.scroller=scroller;
            this.factory=factory;
            // Children get no layout; syncChildren places each one from its box and the scroll
            // offsets.
            setLayout(null);//absolute positioning            
            enableEvents(AWTEvent.FOCUS_EVENT_MASK|AWTEvent.KEY_EVENT_MASK|AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK);        
        }
        
        public void doLayout() {
            super.doLayout();
            // Relaying out may move the content, so children are repositioned and their visibility
            // is rechecked afterwards.
            syncChildren();
        }
      
        void syncChildren() {
            // The tree lock keeps the child list fixed while it is walked by index.
            synchronized(getTreeLock()) {
                int n=getComponentCount();
                for(int i=0;i<n;i++) {
                    Component c=getComponent(i);
                    if(c instanceof Movable) {                        
                        ((Movable)c).syncLocation(
                            scroller.getScrollX(), 
                            scroller.getScrollY()
                        );                      
                        ((Movable)c).applyVisibility();
                    }                
                }
            }
        }
        
        public void paint(Graphics g) {
            ScrollBox sbox=scroller.getScrollBox();
            if(sbox!=null) {
                int sx=scroller.getScrollX();
                int sy=scroller.getScrollY();
                // Shifting by the negative offsets makes content at y=300 draw at y=0 when
                // scrolled by 300; translating back restores the Graphics for later painting.
                g.translate(-sx,-sy);
                sbox.paintScrollable(g);
                g.translate(sx,sy);
            }
        }

        protected void processEvent(AWTEvent e) {
            // The factory may cancel the event, in which case normal AWT handling is skipped.
            if(factory.onComponentEvent(this,e)) super.processEvent(e);
        }                 
        
    }
    
    // CTOR
    
    Scroller(TheFactory factory) {
        this.factory=factory;
        // BorderLayout gives the view whatever space the bars leave.
        setLayout(new BorderLayout());
        
        hbar=new Scrollbar(Scrollbar.HORIZONTAL);
        vbar=new Scrollbar(Scrollbar.VERTICAL);
        
        view=new View(this,factory);        
        
        this.add(hbar,BorderLayout.SOUTH);
        this.add(vbar,BorderLayout.EAST);
        this.add(view,BorderLayout.CENTER); 
        
        hbar.addAdjustmentListener(this);
        vbar.addAdjustmentListener(this);
    }       
    
    Container getView() {
        return view;
    }
    
    // dispose
    
    public void dispose() {
        Container parent=getParent();
        if(parent!=null) parent.remove(this);
    }    
    
      public boolean isFocusTraversable() {
          return false;
      }
    
    // doLayout

    public void doLayout() {
        super.doLayout();
        ScrollBox sbox=getScrollBox();
        if(sbox!=null) {
            Dimension size=view.getSize();
            // Layout comes first so that the scrollable width and height used for the bars match
            // the current view size.
            sbox.layoutScrollable(size.width, size.height);
            int sw=sbox.getScrollableWidth();
            int sh=sbox.getScrollableHeight();
            // value, visible, min, max: each layout keeps the bars' values, clamped to the new
            // range. With a 300 high view and 900 high content, the thumb covers 300 and the
            // value ranges 0 to 600.
            hbar.setValues(getScrollX(),size.width,0,sw);
            vbar.setValues(getScrollY(),size.height,0,sh);
            // The clamped bar values are pushed back so that the box and the bars agree.
            sbox.setScrollPosition(getScrollX(),getScrollY());
        }
    }
    
    // the view, a heavyweight child, paints the content (and a focus outline in it)
    public void repaint() {
        super.repaint();
        view.repaint();
    }

    // adjustmentValueChanged 
    
    public void adjustmentValueChanged(AdjustmentEvent e) {
        ScrollBox sbox=getScrollBox();
        if(sbox!=null) {
            // Both bars are read whichever bar moved, so the box always gets the full pair of
            // offsets.
            sbox.setScrollPosition(getScrollX(), getScrollY());
        }
        // Child components are moved rather than laid out again, then the view redraws the shifted
        // content.
        view.syncChildren();//scroll
        view.repaint();
    }
    
    ScrollBox getScrollBox() {
        ObjectBox box=getBox();
        // Returns null when no box has been set yet; callers then skip the scroll work.
        return box!=null?box.getScrollBox():null;
    }    
    
    int getScrollX() {
        return hbar.getValue();
    }
    
    int getScrollY() {
        return vbar.getValue();
    }        
    
    // implements ObjectPainter
    
    public void setBox(ObjectBox box) {
        this.box=box;
        // A scroller inside another scroll box ends up in that scroller's view, so scrollers nest.
        factory.checkAwtTree(this,this);
    }
    
    public ObjectBox getBox() {
        return box;
    }
    
    public int getPrefWidth() {
        return getPreferredSize().width;
    }
    
    public int getPrefHeight() {
        return getPreferredSize().height;
    }  
    
    public void setPainterSize(int width, int height) {
        setSize(width, height);
    }
    
    public void draw(Graphics g) {
        // nothing to draw
        if(isVisible()) return;
        // no-display representation
        g.setColor(Color.lightGray);
        g.drawRect(0,0,getSize().width-1,getSize().height-1);
    }    
    
    // implements Movable
    
    public void applyVisibility() {
        if(this.box!=null) {
            this.setVisible(this.box.checkIfVisible());
        }
    }
    
    public void syncLocation(int sx, int sy) {
        if(this.box!=null) {
            // move this component and request validation
            Point point=new Point(0,0);
            box.findAbsolutePosition(point);
            setLocation(point.x-sx,point.y-sy);
            // Validating an invalid scroller runs doLayout, which lays out its content again and
            // resets the bars for the new size.
            if(!isValid()) this.validate();
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        // nothing yet
    }
    
}
