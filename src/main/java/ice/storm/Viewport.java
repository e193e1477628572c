/*
 * Keeps a tree of views: each Viewport links its children in a doubly linked sibling list
 * (first/last, next/prev), and zoom and AWT container are pushed down from parent to children. A
 * Pilot draws content into pilotComponent inside the container, but setPilot only creates that
 * component when the viewport has no children; otherwise a FramesetInfo tree built by
 * beginFrameset/endFrameset lays the children out. Lookups search the subtree by id or name,
 * resolve the target names "_top", "_self" and "_parent", or match a history id built from child
 * indices. setPilotContext must come before setName or setPilot, since both use pilotContext.base.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.alg.HashArray;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class Viewport
{

	static final String NONAME = "view";
  static String initialViewportName;

  /**
   * Shared by every instance and incremented without locking, so ids are unique only when
   * viewports are created on one thread.
   */
  private static int viewportCounter;

	/**
	 * Example: the first viewport built with a null name gets name "view" and id "__view1"; the
	 * next gets "__view2".
	 */
	private static String makeDefaultId(String name)
	{
		viewportCounter++;
		return "__" + name + viewportCounter;
	}

	public Viewport()
	{
    this(null);
	}

	public Viewport(String name)
	{
    if(name != null)
      this.name = name;
    else
      this.name = NONAME;
    // The id is fixed here; setName changes only the name, so lookups by id keep working after a
    // rename.
    id = makeDefaultId(this.name);
	}

	public String toString()
	{
		return "{Viewport id="+id+" name="+name+"}";
	}

	private final Object dataLock = new Object();
	private String id;
  private String name;
	public String getId() { return id;}

	public String
	getName()
	{
	  return name;
	}

  public String
  getName2()
  {
    // Compares by reference, so an equal string held in a different instance is still returned as
    // the name.
    if(name == initialViewportName || name == NONAME)
      return "";
    return name;
  }

	public void
	setName(String name)
	{
    // Null or empty names are ignored, and no nameChange message is sent for them.
    if(name == null || name.length() == 0)
    { 
      return;
    }
    // The message goes out before the field is updated, so receivers get both the old and the new
    // name.
    pilotContext.base.sendViewportMessage(
      this, "nameChange", this.name, name);
		this.name = name;
	}

	protected Viewport parent;

  private Viewport first;
  private Viewport last;
  private Viewport next;
  private Viewport prev;
  DefaultPilotContext pilotContext;
	protected Container container;
	protected Pilot pilot;
  protected Component pilotComponent;
	protected FramesetInfo frameset;
	protected FramesetInfo curFrameset;
	protected final HashArray params = new HashArray();
  private ViewportGuiParams guiParams;
  private Object propertyListeners[];
	protected int zoom = 256;

  public void setZoom(int zoom)
  {
      // The value is read back from the pilot, so children inherit the zoom the pilot actually
      // applied rather than the one requested.
      Pilot p = getPilot();
      if (p != null) {
          p.setZoom(zoom);
          this.zoom = p.getZoom();
      } else {
          this.zoom = zoom;
      }
      
      for(Viewport v = first; v != null; v = v.getNextSibling())
        v.setZoom(this.zoom);
  }



  public int getZoom()
  {
    return zoom;
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    // The array is replaced under the lock; getPropertyListeners reads it without the lock and
    // returns whichever array is current.
    synchronized(dataLock)
    {
      propertyListeners = ListenerKit.add(propertyListeners, l);
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    synchronized(dataLock)
    {
      propertyListeners = ListenerKit.remove(propertyListeners, l);
    }
  }

  final Object[] getPropertyListeners()
  {
    return propertyListeners;
  } 

  public void removeAllPropertyChangeListeners()
  {
    synchronized(dataLock)
    {
      propertyListeners = null;
    }
  }

  public Container getContainer()
  {
    return container;
  }

  /**
   * Climbs AWT parents to the root; returns null when no container is set.
   */
  public Container getTopLevelContainer()
  {
    Container c = container;
    if(c != null)
    {
      Container p = null;
      for(;;)
      {
        p = c.getParent();
        if(p == null)
          return c;
        c = p;
      }
    }
    return c;
  }

  public void setContainer(Container container)
  {
    // Children are always placed in the same container as their parent, recursively.
    if(Debug.trace && this.container != null)
      Debug.trace("Replacing AWT container in " + this);
    this.container = container;
		for(Viewport v = first; v != null; v = v.getNextSibling())
			v.setContainer(container);
  }

  public void setProperty(Object key, Object value)
  {
    params.put(key, value);
  }

  public void removeProperty(Object key)
  {
    params.remove(key);
  }

  public Object getProperty(Object key)
  {
    return params.get(key);
  }

  public ViewportGuiParams getGuiParams()
  {
    return guiParams;
  }

  public void setGuiParams(ViewportGuiParams p)
  {
    guiParams = p;
  }


  void setPilotContext(DefaultPilotContext pilotContext)
  {
    this.pilotContext = pilotContext;
  }

  public boolean isStopRequested()
  {
    boolean retval = false;
    if(pilotContext != null)
      retval = pilotContext.isStopRequested();
    return retval;
  }

	/**
	 * The first call creates the root frameset; later calls nest the new one under curFrameset and
	 * descend into it. If curFrameset cannot take another child, the new frameset is dropped and
	 * curFrameset stays put, so endFrameset calls must pair with these calls.
	 */
	public void beginFrameset(int[] cols, int[] rows, int[] initialColsSize, int[] initialRowsSize)
	{
		FramesetInfo fsi = new FramesetInfo(cols, rows, initialColsSize, initialRowsSize);
		if(frameset == null)
		{
			frameset = fsi;
			curFrameset = fsi;
		}
		else
		{
			if(curFrameset.canAddChild())
      {
				curFrameset.addChild(fsi);
				curFrameset = fsi;
      }
		}
	}

	public void endFrameset()
	{
		if(curFrameset != null)
			curFrameset = curFrameset.getParent();
	}

	/**
	 * Returns false when no frameset is open or the current one is full; on success the viewport
	 * joins both the frameset and the child list.
	 */
	public boolean addFramesetChild(Viewport v)
	{
		if(curFrameset == null)
			return false;
		if(curFrameset.canAddChild())
		{
			curFrameset.addChild(v);
			addChild(v);  
			return true;
		}
    else
			return false;
		
	}

	public Viewport getNextSibling()
	{
		return next;
	}

	public Viewport getFirstChild()
	{
		return first;
	}

	/**
	 * Appends in constant time through last; the child takes this viewport's zoom.
	 */
	public void addChild(Viewport v)
	{
		v.setParent(this);
    v.prev = last;
    v.next = null;
    if(last != null)
      last.next = v;
    else
      first = v;
    last = v;
		v.setZoom(zoom);
	}

  /**
   * Returns null, not an empty enumeration, when there are no children.
   */
  public Enumeration getChildren()
  {
    if(first != null)
      return new ChildrenEnumerator(first);
    else
      return null;
  }
  
  private static final class ChildrenEnumerator implements Enumeration
  {
    ChildrenEnumerator(Viewport current)
    {
      this.cursor = current;
    }

    public boolean hasMoreElements()
    {
      return cursor != null;
    }

    public Object nextElement()
    {
      Viewport e = cursor;
      cursor = cursor.getNextSibling();
      return e;
    }

    private Viewport cursor;
  }

  public int getChildrenCount()
  {
    int count = 0;
		for(Viewport v = first; v != null; v = v.getNextSibling(), count++);
    return count;
  }

  public Viewport getChildByIndex(int index)
  {
    Viewport v = first;
    // A negative index gives the first child; an index past the end gives null. Example: with
    // three children, index 2 gives the third.
    for(; index > 0 && v != null; --index, v = v.getNextSibling());
    return v;
  }


  private String historyId;

  /**
   * A top-level viewport returns its id uncached. Otherwise the result is built once and cached,
   * so later location changes are not reflected. Example: for the second child of a root's first
   * child, the loop appends "_1", then "_0", and the parent pilot's location is added, giving
   * "_1_0_" plus that location. The parent must have a pilot.
   */
  String getHistoryId()
  {
    if(historyId != null)
      return historyId;
    Viewport p = getParent();
    if(p == null)
      return id;
    historyId = "";
    Viewport c = this;
    Viewport v = p;
    while(v != null)
    {
      historyId += "_";
      historyId += v.getChildIndex(c);
      c = v;
      v = v.getParent();
    }

    historyId += "_"+p.getPilot().getCurrentLocation();
    return historyId;
  }

  private int getChildIndex(Viewport child)
  {
    int i = 0;
    Viewport v = first;
    while(v != null)
    {
      if(v == child)
        break;
      i++;
      v = v.getNextSibling();
    }
    // Returns -1 when the viewport is not a direct child.
    return v == null ? -1 : i;
  }

	public Viewport getParent()
	{
		return parent;
	}

	public Viewport getTopParent()
	{
		Viewport p = this;
		for(;;)
		{
			Viewport n = p.getParent();
			if(n == null)
				break;
			p = n;
		}
		return p;
	}

	void setParent(Viewport parent)
	{
		// The parent can be set only once; later calls are ignored.
		if(this.parent != null)
      return;
		this.parent = parent;
	}


  public boolean isTopLevel()
  {
    return parent == null;
  }

  /**
   * Pre-order, depth-first walk over the whole subtree.
   */
  public void iterate(ViewportVisitor visitor)
  {
    if(visitor == null)
      return;
    visitor.visit(this);
    for(Viewport v = first; v != null; v = v.getNextSibling())
    {
      v.iterate(visitor);
    }
  }

  public void getViewAndAllChildren(Vector v)
  {
    v.addElement(this);
    Viewport c = first;
    while(c != null)
    {
      c.getViewAndAllChildren(v);
      c = c.getNextSibling();
    }        
  }

	/**
	 * Pre-order search matching id or name; viewName must not be null.
	 */
	public Viewport findViewportByName(String viewName)
	{
	  if(viewName.equals(id) || viewName.equals(name))
    {
      return this;
    }
    Viewport child = first;
    while(child != null)
    {
      Viewport v = child.findViewportByName(viewName);
      if(v != null)
        return v;
      child = child.getNextSibling();
    }
    return null;
	}

  Viewport findViewportByHistoryId(String historyId)
  {
    if(historyId.equals(getHistoryId()))
      return this;
    Viewport child = first;
    while(child != null)
    {
      Viewport v = child.findViewportByHistoryId(historyId);
      if(v != null)
        return v;
      child = child.getNextSibling();
    }
    return null;
  }

  public Viewport findImmediateChild(String childName)
  {
    Viewport child = first;
    while(child != null)
    {
      if(childName.equals(child.id) || childName.equals(child.name))
        return child;
      child = child.getNextSibling();
    }
    return null;
  }

  public Viewport getImmediateChildWithProperty(Object propKey, Object propValue)
  {
    Viewport child = first;
    while(child != null)
    {
      Object childPropValue = child.getProperty(propKey);
      // Uses identity, not equals, so only the very same value object matches.
      if(propValue == childPropValue)
        return child;
      child = child.getNextSibling();
    }
    return null;
  }

  public Viewport findViewportInTreeByName(String name)
  {
    Viewport e = this;
    
    // The length switch skips the string comparisons for names that cannot be a special target.
    switch(name.length())
    {
      case 4:
        if("_top".equals(name))
        {
          // getTopParent never returns null, so "_top" always resolves here.
          e = getTopParent();
          if(e != null)
            return e;
        }
        break;
      case 5:
        if("_self".equals(name))
          return this;
        break;
      case 7:
        if("_parent".equals(name))
        {
          e = getParent();
          if(e == null)
            e = this;
          // A top-level viewport is its own "_parent".
          return e;
        }
        break;
    }

    // Searches this subtree, then each ancestor's subtree up to the root, so the nearest match
    // wins.
    while(e != null)
    {
      Viewport v = e.findViewportByName(name);
      if(v != null)
        return v;
      e = e.getParent();
    }
    return null;
  }


  public Component getPilotComponent()
  {
    return pilotComponent;
  }

  public Pilot getPilot()
  {
    return pilot;
  }

  /**
   * Returns the first non-null pilot found walking from this viewport toward the root.
   */
  public Pilot getParentChainPilot()
  {
    Viewport e = this;
    do
    {
      Pilot p = e.getPilot();
      if(p != null)
        return p;
      e = e.getParent();
    } while(e != null);
    return null;
  }

  /**
   * Any previous pilot is disposed first; the zoom is applied and read back as in setZoom.
   */
  protected void setPilot(Pilot p)
  {
    removePilot();
    pilot = p;
    pilot.setZoom(zoom);
    zoom = pilot.getZoom(); // update
    if(first == null)
    {
      pilotComponent = pilot.createComponent();
      if(pilotComponent != null && container != null)
      {
        container.add(pilotComponent);
        Runnable r = new Runnable()
        {
          public void run()
          {
            // The container is read again at run time because dispose may have cleared it before
            // the queued task runs.
            Container c = container;
            if(c != null) // maybe disposed
              c.validate();
          }
        };
        pilotContext.base.runOnEventThreadLater(r, 0L);
      }
    }
  }

  /**
   * Disposes the pilot and takes its component out of the container.
   */
  protected void removePilot()
  {
    if(pilot == null)
      return;
    pilot.dispose();
    if(pilotComponent != null)
    {
      if(container != null)
        container.remove(pilotComponent);
      pilotComponent = null;
    }
    pilot = null;
  }

  /**
   * Tears down the pilot, then the children recursively, then the context, and clears the links
   * last.
   */
  protected void dispose()
  {
    removePilot();
    disposeChildren();
    if(pilotContext != null)
      pilotContext.dispose();
    container = null;
    parent = null;
    pilotContext = null;
  }

  protected void disposeChildren()
  {
		Viewport f = first;
		while(f != null)
		{
			f.dispose();
			f = f.getNextSibling();
		}
    first = last = null;
    // After the children are gone, a pilot that had no component gets one again so this viewport
    // shows its own content.
    if(pilot != null && pilotComponent == null)
    {
      pilotComponent = pilot.createComponent();
      if(pilotComponent != null && container != null)
      {
        container.add(pilotComponent);
        container.validate();
      }
    }
    if(frameset != null)
      frameset.dispose();
    frameset = null;
    curFrameset = null;
  }

	/**
	 * Moves the frameset and children from v to this viewport, leaving v without them. The pilot
	 * component is removed because the children now fill the area. curFrameset is not copied.
	 */
	void copyFramesetAndChildrenFrom(Viewport v)
	{
    if(pilotComponent != null)
    {
      if(container != null)
        container.remove(pilotComponent);
      pilotComponent = null;
    }
		frameset = v.frameset;
		first = v.first;
    last = v.last;
    v.frameset = null;
    v.last = null;
    v.first = null;
		for(Viewport c = first; c != null; c = c.getNextSibling())
		{
			c.parent = this;
			c.setContainer(container);
      c.setZoom(zoom);
		}
	}

  /**
   * The pilot component takes the rectangle; otherwise the frameset divides it; with neither,
   * nothing is laid out.
   */
  public void viewportLayout(int x, int y, int width, int height)
  {
    if(pilotComponent != null)
      pilotComponent.setBounds(x,y,width, height);
    else if(frameset != null)
      frameset.layout(x, y, width, height);
  }

  public String getLocation()
  {
    Pilot p = getParentChainPilot();
    return p != null ? p.getCurrentLocation() : null;
  }

  public URL getBaseURL()
  {
    Pilot p = getParentChainPilot();
    return p != null ? p.getBaseLocation(): null;
  }


  private DynamicObject dynamicWrapper;
  public DynamicObject getDynamicWrapper()
  {
    return dynamicWrapper;
  }

  public void setDynamicWrapper(DynamicObject wrapper)
  {
    dynamicWrapper = wrapper;
  }


  /**
   * Uses the viewport of the current script context; returns null when there is none.
   */
  public static URL getContextViewBaseURL()
  {
    URL retval = null;
		Viewport viewport = Scripter.contextViewport();
		if(viewport != null)
			retval = viewport.getBaseURL();
		return retval;
  }

  /**
   * Falls back to a DocumentProxy when there is no pilot or the pilot has no document object.
   */
  public DynamicObject getDocumentObject()
  {
    DynamicObject retval = null;
    
    Pilot p = getPilot();
    if(p != null)
      retval = p.getDocumentObject();

    if(retval == null)
      retval = new DocumentProxy(this);

    return retval;
  }


}
