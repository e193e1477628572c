package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

/**
 * Creates AWT components for form controls, scrollers and embedded objects, and keeps them under
 * the document panel or the right scroller view. It also turns AWT mouse events into DOM UI
 * events.
 */
public
class TheFactory extends ComponentFactory {
    
    // FIELDS

    DocView docView;

    /**
     * Radio groups keyed by name attribute only, shared by every radio this factory creates, with
     * one extra checkbox per group.
     */
    private Hashtable cgs=        new Hashtable();
    private Hashtable cgs_none=   new Hashtable();
    
    // CREATE COMPONENTS
    
    protected Component createDocView(ThePilot pilot, int mode) {
        docView=new DocView(this, pilot, cssLayout(), mode);
        return docView;
    }

    // implements painter for new elements    
    
    public ObjectPainter createFormControl(DElement element) {
        // No controls can be created before createDocView has run.
        if(docView==null) return null;
        // create and add awt controls
        Component control=null;
        String tag=element.getLocalName();
        
        if(tag.equalsIgnoreCase("input")) {
            // select which type of input
            String type=element.getAttribute("type");
            // A missing type or "text" gives a text field; a type not listed here leaves control
            // null.
            if(type==null||type.equalsIgnoreCase("text")) {
                control=new FormInputText(this,element);
            }
            else {
                if(type.equalsIgnoreCase("password")) {                    
                    control=new FormInputText(this,element);
                    ((TextField)control).setEchoChar('*');
                }
                else if(type.equalsIgnoreCase("button")) {
                    control=new FormInputButton(this,element,"button");
                }
                else if(type.equalsIgnoreCase("submit")) {
                    control=new FormInputButton(this,element,"submit");
                }                  
                else if(type.equalsIgnoreCase("reset")) {
                    control=new FormInputButton(this,element,"reset");
                }
                else if(type.equalsIgnoreCase("file")) {
                    control=new FormInputUpload(this,element);
                }
                else if(type.equalsIgnoreCase("checkbox")) {
                    control=new FormInputCheckbox(this,element,null);
                }
                else if(type.equalsIgnoreCase("radio")) {
                    // A radio without a name gets no group and a null extra checkbox.
                    CheckboxGroup cg=null;
                    Checkbox cg_none=null;
                    String name=element.getAttribute("name");
                    if(name!=null) {
                        cg_none=(Checkbox)cgs_none.get(name);
                        cg=(CheckboxGroup)cgs.get(name);
                        // Group and extra checkbox are created once per name, then handed to every
                        // later radio with that name.
                        if(cg==null) {
                            cg=new CheckboxGroup();
                            cg_none=new Checkbox();
                            cg_none.setCheckboxGroup(cg);
                            cgs.put(name,cg);
                            cgs_none.put(name,cg_none);
                        }
                    }
                    control=new FormInputCheckbox(this,element,cg_none);
                    if(cg!=null) {
                        ((Checkbox)control).setCheckboxGroup(cg);
                    }
                }
            }
        }
        else if(tag.equalsIgnoreCase("textarea")) {
            control=new FormTextArea(this,element);
        }
        else if(tag.equalsIgnoreCase("select")) {
            int size=element.getAttributeAsInt("size");
            // A size of 1 or less, including a negative result, gives a drop-down choice; larger
            // sizes give a list.
            if(size<=1) control=new FormSelectChoice(this,element);
            else        control=new FormSelectList(this,element,size);
        }

        if (control!=null && docView!=null) {
            // add to the root doc-panel window
            addComponent(control);
            // Tab and Shift+Tab go to the document's focus manager, not AWT's
            control.setFocusTraversalKeysEnabled(false);
        }
        // Null for unsupported tags and types; every created control must implement ObjectPainter
        // or this cast fails.
        return (ObjectPainter)control;
    }

    public ObjectPainter createScroller() {
        Scroller scroller=new Scroller(this);
        // Starts under the document panel; checkAwtTree moves it into a scroller view once its box
        // is set.
        addComponent(scroller);
        return scroller;
    }
    
    public Container createEmbeddedContainer(
        EmbeddedObject element, Component component) 
    {
        EmbeddedObjectContainer container=new EmbeddedObjectContainer(element);
        // install layout manager specific to container
        container.setLayout(new ViewportLayoutManager(element));
        container.setSize (element.getPrefWidth(),element.getPrefHeight());
        container.add(component);        
        // place the container into the awt tree hierarchy
        addComponent(container);
        // validate and return
        container.getParent().validate();
        return container;
    }        
    
    // ADD COMPONENT to the document panel
    
    private void addComponent(Component control) {
        docView.docPanel.add(control);
    }
    
    // CHECK TREE - shifts components in scroller views 
    
    //  check the awt-tree against the box-tree
    //  component must be added to one and only one parent
        
    protected
    void checkAwtTree(ObjectPainter painter, Component comp) {
    
        // the painter is expected to be associated with a box context
        ObjectBox box=painter.getBox();
        // Without a box nothing moves; setBox calls this again once a box exists.
        if(box==null) return;
        
        // find out the scrollbox ancestor
        // if null add it to the docPanel, 
        // otherwise assign to the box-related scrollbox
        //
        ScrollBox scrollBox=box.getAncestorScrollBox();
        
        if(scrollBox==null) {
            
            // add component to the toplevel document view
            if(docView.docPanel!=comp.getParent()) {
                // AWT add removes the component from its previous parent, so it ends with exactly
                // one parent.
                addComponent(comp);
            }
        }
        else {
            // find out the scroller parent
            // add it to the proper scroller view
            ObjectPainter scrollerPainter
            =scrollBox.getObjectBox().getObjectPainter();
            // If the scroll box painter is not a Scroller, the component stays where it is.
            if(scrollerPainter instanceof Scroller) {
                ((Scroller)scrollerPainter).getView().add(comp);
            }            
        }
    }    

    // Media
    
    public String getMedia() {
        return "screen";
    }    
    
    // dispose
    
    public void dispose() {
        if(docView!=null) docView.dispose();
    }

    /************************************
     * TRANSLATE UI EVENTS INTO DOM EVENTS
     ***********************************/
         
    
    private DOMUIEvent _translateMouseEvent(MouseEvent e) {
        DOMUIEvent evt=    null;
        int        eventId=-1;
        // Offsets are summed up the parent chain to the document panel. A component at (10,20)
        // inside a view at (100,50), with the event at (3,4), gives (113,74).
        int        mx=_translateX(e);
        int        my=_translateY(e);
        
        // map AWT mouse events to DOM UI event type ids
        switch(e.getID()) {
            // A click yields no DOM event; it only requests focus when the document panel itself
            // was clicked.
            case MouseEvent.MOUSE_CLICKED:
                // REQUEST FOCUS
                if(e.getSource()==docView.docPanel) {
                    docView.docPanel.requestFocus();
                }
                break;
            // Dragged and moved map to the same id.
            case MouseEvent.MOUSE_DRAGGED: 
                eventId=6; break;
            case MouseEvent.MOUSE_ENTERED: 
                eventId=5; break;
            case MouseEvent.MOUSE_EXITED: 
                eventId=7; break;
            case MouseEvent.MOUSE_MOVED: 
                eventId=6; break;
            case MouseEvent.MOUSE_PRESSED:
                eventId=3; 
                break;
            case MouseEvent.MOUSE_RELEASED: 
                eventId=4; 
                break;
        }
        if(eventId>=0) {
            evt=createDomUIEvent(eventId);
            // Client coordinates are passed together with the document panel scroll offsets.
            evt.setClientCoords(mx,my,docView.docPanel.sx,docView.docPanel.sy);
            // getLocationOnScreen fails on components not showing; any exception only leaves the
            // screen coordinates unset.
            try {
                Component c=e.getComponent();
                if(c.isShowing()) {
                    Point p=c.getLocationOnScreen();
                    evt.setScreenCoords(p.x+e.getX(),p.y+e.getY());
                }
            }
            catch(Exception ex) { }
        }
        return evt;
    }     
    
    // compute positions relative to the document panel
    private int _translateX(MouseEvent e) {
        int x=0; Component c=e.getComponent();
        while(c!=null && c!=docView.docPanel) {
            x+=c.getLocation().x;
            c=c.getParent();
        }
        return x+e.getX();
    }
    
    private int _translateY(MouseEvent e) {
        int y=0; Component c=e.getComponent();
        while(c!=null && c!=docView.docPanel) {
            y+=c.getLocation().y;
            c=c.getParent();
        }
        return y+e.getY();
    }    
    
    // process component MOUSE events onto the DOM tree 
    protected
    boolean onComponentMouseEvent(Component component, MouseEvent event) {        
        // translate the event
        DOMUIEvent domEvent=_translateMouseEvent(event);
        // Returning true lets AWT process the event normally.
        if(domEvent==null) {
            // no DOM event for this mouse event
            return true;
        }
        uiEvent(domEvent,event); 
        // the component event must be cancelled
        if(domEvent.isDefaultCancelled()) {
            // Consumed and false, so the caller skips super.processEvent.
            event.consume(); return false;
        }
        return true;
    }
    
    // apply DOM SELECT, BLUR AND FOCUS calls to the components
    
    protected
    void onNodeSelectCall(DNode node) {
        ObjectPainter op=getNodePainter(node);
        if(op instanceof Component) {
            Component c=(Component)op;
            if(c instanceof TextComponent) {
                // select all the contents
                ((TextComponent)c).selectAll();
            }
        }
    }
    
    protected
    void onNodeBlurEvent(DOMUIEvent e, DNode node) {
        ObjectPainter op=getNodePainter(node);
        if(op instanceof Component) {
            Component c=(Component)op;
            // set focus to parent
            c.getParent().requestFocus();
        }
    }
    
    protected
    void onNodeFocusEvent(DOMUIEvent e, DNode node) {        
        ObjectPainter op=getNodePainter(node);
        if(op instanceof Component) {
            ((Component)op).requestFocus();
        }
    }                
    
}
