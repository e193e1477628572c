/*
 * Shows an HTML textarea element as an AWT TextArea and keeps the two in step. Attributes set the
 * rows, columns, text and editable/enabled state, and checkAttributes re-applies them when an
 * attribute changes. Every edit is copied into the element's value, but a change event fires only
 * when focus leaves for good with different text. After setBox the factory places the control in
 * the document panel or a scroller view, where syncLocation and applyVisibility position and show
 * it from its box.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class FormTextArea extends TextArea implements ObjectPainter, TextListener, Movable {
    
    // FIELDS
    
    private TheFactory factory;
    private DTextAreaElement textArea;
    private ObjectBox box;
    
    /**
     * Text at the start of the current focus session; null while no session is open.
     */
    private String startValue;//helps track value changes    
    
    // CTORS
    
    FormTextArea(TheFactory factory, DElement element) {
        this.factory=factory;
        this.textArea=(DTextAreaElement)element;
        
        // rows/cols attribs
        int rows=element.getAttributeAsInt("rows");
        int cols=element.getAttributeAsInt("cols");
        // Negative values fall back to 2 rows and 20 columns; rows=5 becomes 6 visible rows after
        // the extra one below.
        if(rows<0) rows=2;
        if(cols<0) cols=20;
        setRows(rows+1);//leave 1 extra row
        setColumns(cols+1);//leave 1 extra column
        
        // initial default value
        String value=textArea.getValue();
        if(value!=null) setText(value);
        
        // check other supported attributes
        checkAttributes();
        
        // listeners
        addTextListener(this);
        // Enabling these events sends them through processEvent even with no listeners, so the
        // factory sees every focus, key and mouse event.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK|AWTEvent.KEY_EVENT_MASK|AWTEvent.MOUSE_EVENT_MASK);        
    }            
    
    // checkAttributes
    
    private void checkAttributes() {
        setEditable(!textArea.getReadOnly());
        setEnabled(!textArea.getDisabled());
        String value=textArea.getValue();
        // Since textValueChanged mirrors each edit into the element, the two normally match and
        // the user's text is not replaced.
        if(value!=null && !value.equals(getText())) {
            setText(value);
        }
    }
    
    // textValueChanged
    
    public void textValueChanged(TextEvent e) {
        textArea.setValue(getText());
    }
    
    // onElementAttrChange
    
    public void onElementAttrChange(DElement element, DAttr attr) {
        checkAttributes();
    }            
    
    // dispose
    
    public void dispose() {
        Container parent=getParent();
        if(parent!=null) {
            parent.remove(this);
        }
    }    
    
    // implements ObjectPainter

    public void setBox(ObjectBox box) {
        this.box=box;
        factory.checkAwtTree(this, this);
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
    
    public boolean isFocusTraversable() {
        return false;
    }

    /** Focusable, so typing reaches it; Tab stays with the document (see TheFactory). */
    public boolean isFocusable() {
        return true;
    }
    
    public void draw(java.awt.Graphics g) {
        if(isVisible()) return;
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
            Point point=new Point(0,0);
            box.findAbsolutePosition(point);
            // The position is the box's position minus the scroll offset: a box at (50,400) with
            // scroll (0,300) lands at (50,100) in its parent.
            setLocation(point.x-sx,point.y-sy);
        }
    }    
    
    // process events

    protected void processEvent(AWTEvent e) {
        // When the factory returns false the event is dropped, including the focus events that
        // track startValue.
        if(factory.onComponentEvent(this,e)) super.processEvent(e);        
    }
    
    protected void processFocusEvent(FocusEvent e) {
	int id = e.getID();
	if (id == FocusEvent.FOCUS_GAINED) processFocusGained(e);
	else if(id == FocusEvent.FOCUS_LOST) processFocusLost(e);
        super.processFocusEvent(e);
    }    
    
    private void processFocusGained(FocusEvent e) {
        // Only the first gain records the baseline, so regaining focus after a temporary loss
        // keeps the original text.
        if(startValue==null) {
            startValue=getText();
        }
    }

    private void processFocusLost(FocusEvent e) {
        // Temporary losses keep the session open. A null startValue never equals the text, so it
        // counts as a change.
        if(e.isTemporary()) return;
        if(!getText().equals(this.startValue)) {
            textArea.dispatchChange();
        }
        startValue=null;        
    }    
    
}
