package ice.storm;

import ice.util.alg.CharKit;

/*
 * Objects of this class simply contain GUI window creation parameters
 * for viewports.
 */
public class ViewportGuiParams
{
  /**
   * An attribute telling whether a window should positioned
   * to the center of parent window in case it doesn't specify its
   * position explicitly.
   */
  public boolean center;

  /**
   * An attribute telling whether the window is dialog.
   */
  public boolean dialog;

  /**
   * An attribute telling whether parent window should be hidden
   */
  public boolean dialogHide;

  /**
   * An attribute defining initial height of new view.
   */
  public int height = -1;

  /**
   * An attribute telling whether new view has border and/or scrollbars
   */
  public boolean scrollbars = true;

  /**
   * An attribute describing whether new view should display menu bar
   */
  public boolean menubar = true;

  /**
   * An attribute describing whether new view should display status bar
   */
  public boolean status = true;

  /**
   * An attribute describing whether new view should display navigation toolbar
   */
  public boolean toolbar = true;

  /**
   * An attribute describing whether new view should display location field
   */
  public boolean location = true;

  /**
   * An attribute describing whether new view window can be resized.
   */
  public boolean resizable = true;

  /**
   * An attribute describing desired distance from containing window on the left.
   */
  public int left = -1;

  /**
   * An attribute describing desired distance from containing window from the top
   */
  public int top = -1;

  /**
   * An attribute describing desired width of the new view
   */
  public int width = -1;

  /**
   * An attribute describing whether new view should be displayed without any border.
   */
  public boolean unadorned;

  /**
   * An attribute describing whether new view is modal.
   */
  public boolean modal = false;

  /**
   * An attribute describing whether new view should display help tips.
   */
  public boolean help;

  /**
   * An attribute describing whether new view should scroll.
   */
  public boolean scroll;

  /**
   * An attribute describing new view sunken or raised border parameters
   */
  public int edge = EDGE_RAISED;
    
  public static final int EDGE_RAISED = 0;

  /**
   * Zero is kept free: toFieldId returns it for unknown keys, and setValue then ignores the key.
   */
  private final static int Id_center     = 1;
  private final static int Id_dialog     = 2;
  private final static int Id_dialogHeight = 3;
  private final static int Id_dialogHide = 4;
  private final static int Id_dialogLeft = 5;
  private final static int Id_dialogTop  = 6;
  private final static int Id_dialogWidth = 7;
  private final static int Id_edge       = 8;
  private final static int Id_height     = 9;
  private final static int Id_help       = 10;
  private final static int Id_left       = 11;
  private final static int Id_location   = 12;
  private final static int Id_menubar    = 13;
  private final static int Id_modal      = 14;
  private final static int Id_resizable  = 15;
  private final static int Id_scroll     = 16;
  private final static int Id_scrollbars = 17;
  private final static int Id_status     = 18;
  private final static int Id_top        = 19;
  private final static int Id_toolbar    = 20;
  private final static int Id_unadorned   = 21;
  private final static int Id_width      = 22;

  /**
   * Unknown keys are ignored; key and value must not be null. The dialog* keys and their plain
   * counterparts write the same fields, so the key set last wins.
   */
  public void setValue(String key, String value)
  {
    switch(toFieldId(key))
    {
      case Id_center:
        center = toBoolean(value);
        break;
      case Id_dialog:
        dialog = toBoolean(value);
        break;
      case Id_dialogHeight:
        height = parseMetric(value);
        break;
      case Id_dialogHide:
        dialogHide = toBoolean(value);
        break;
      case Id_dialogLeft:
        left = parseMetric(value);
        break;
      case Id_dialogTop:
        top = parseMetric(value);
        break;
      case Id_dialogWidth:
        width = parseMetric(value);
        break;
      case Id_edge:
        edge = parseEdge(value);
        break;
      case Id_height:
        height = parseXorY(value);
        break;
      case Id_help:
        help = toBoolean(value);
        break;
      case Id_left:
        left = parseXorY(value);
        break;
      case Id_location:
        location = toBoolean(value);
        break;
      case Id_menubar:
        menubar = toBoolean(value);
        break;
      case Id_modal:
        modal = toBoolean(value);
        break;
      case Id_resizable:
        resizable = toBoolean(value);
        break;
      case Id_scroll:
        scroll = toBoolean(value);
        break;
      case Id_scrollbars:
        scrollbars = toBoolean(value);
        break;
      case Id_status:
        status = toBoolean(value);
        break;
      case Id_top:
        top = parseXorY(value);
        break;
      case Id_toolbar:
        toolbar = toBoolean(value);
        break;
      case Id_unadorned:
        unadorned = toBoolean(value);
        break;
      case Id_width:
        width = parseXorY(value);
        break;
    }
  }

  /**
   * Only "no", in any letter case, is false. Every other value, e.g. "yes" or "0", counts as true.
   */
  private boolean toBoolean(String value)
  {
    if(value.length() == 2)
    {
      char c;
      if((
          ((c = value.charAt(0)) == 'n') 
          ||
          (c == 'N')
         )
         &&
         ((
          (c = value.charAt(1)) == 'o')
          ||
          (c == 'O')
         ))
         return false;
    }
    return true;
  }

  /**
   * Any negative parse result becomes -1, the "not given" marker the int fields start with.
   */
  private int parseXorY(String xy)
  {
    long v = CharKit.parseInt(xy, 0, xy.length());
    return v >= 0L ? (int) v : -1;
  }

  private int parseEdge(String e)
  {
    return EDGE_RAISED;
  }

    /**
     * Parses a string of the format [0-9]+(px|%)? and returns the
     * scaled value it represents. Note that < 0 means a parsing error
     * occurred.
     *
     * @param value The string to parse
     * @return the scaled value, or -1 on a parsing error
     */
    private int parseMetric(String value)
    {
        int scale = 1;
	int output = -1;

        // Values without "px" anywhere are scaled by ten, percentages included. "30" gives 300 and
        // "40%" gives 400, while "300px" gives 300.
        if (value.indexOf("px") == -1) {
            // not pixels: scale by 10
            scale = 10;
        }
	int len = value.length();
        long val = CharKit.parseInt(value, 0, len);
	// When the whole string is not a number, the first run of digits is parsed instead, e.g.
	// "12em" gives 12 * 10 = 120.
	if (val < 0) {
	    int digitStart = -1;

	    for (int j = 0; j != len; ++j) {
		char ch = value.charAt(j);
		if (!(ch < '0' || ch > '9')) { 
		    digitStart = j;
		    break;
		}
	    }

	    if (digitStart >= 0) {
		int digitEnd = len;
		for (int j = digitStart + 1; j != len; ++j) {
		    char ch = value.charAt(j);
		    if (ch < '0' || ch > '9') {
			digitEnd = j;
			break;
		    }
		}
		val = CharKit.parseInt(value, digitStart, digitEnd);
		if (val >= 0) {
		    output = (int) val;
		} else {
		    // Resetting the scale keeps a failed inner parse at -1 instead of -10.
		    scale = 1;
		}
	    }
	} else {
	    output = (int) val;
	}

        return output < 0 ? -1 : output * scale;
    }

  /**
   * Length and one distinguishing character pick a single candidate, and the full compare confirms
   * it. For example, "tip" picks "top" but fails the compare and yields 0. Matching is case
   * sensitive.
   */
  private static int toFieldId(String key)
  {
    String testFieldName = null;
    int testFieldId = 0;
    switch(key.length())
    {
      case 3:
        testFieldName = "top";
        testFieldId = Id_top;
        break;
      case 4:
        {
          char c = key.charAt(0);
          if(c == 'e')
          {
            testFieldName = "edge";
            testFieldId = Id_edge;
          }
          else if(c == 'h')
          {
            testFieldName = "help";
            testFieldId = Id_help;
          }
          else if(c == 'l')
          {
            testFieldName = "left";
            testFieldId = Id_left;
          }
        }
        break;
      case 5:
        {
          char c = key.charAt(0);
          if(c == 'm')
          {
            testFieldName = "modal";
            testFieldId = Id_modal;
          }
          else if(c == 'w')
          {
            testFieldName = "width";
            testFieldId = Id_width;
          }
        }
        break;
      case 6:
        // Index 4 is the first position where all five six-letter names differ.
        switch(key.charAt(4))
        {
          case 'e':
            testFieldName = "center";
            testFieldId = Id_center;
            break;
          case 'h':
            testFieldName = "height";
            testFieldId = Id_height;
            break;
          case 'o':
            testFieldName = "dialog";
            testFieldId = Id_dialog;
            break;
          case 'l':
            testFieldName = "scroll";
            testFieldId = Id_scroll;
            break;
          case 'u':
            testFieldName = "status";
            testFieldId = Id_status;
        }
        break;
      case 7:
        {
          char c = key.charAt(0);
          if(c == 'm')
          {
            testFieldName = "menubar";
            testFieldId = Id_menubar;
          }
          else if(c == 't')
          {
            testFieldName = "toolbar";
            testFieldId = Id_toolbar;
          }
        }
        break;
      case 8:
        testFieldName = "location";
        testFieldId = Id_location;
        break;
      case 9:
        {
          char c = key.charAt(0);
          if(c == 'd')
          {
            testFieldName = "dialogTop";
            testFieldId = Id_dialogTop;
          }
          else if(c == 'r')
          {
            testFieldName = "resizable";
            testFieldId = Id_resizable;
          }
          else if(c == 'u')
          {
            testFieldName = "unadorned";
            testFieldId = Id_unadorned;
          }
        }
        break;
      case 10:
        {
          // Index 6 separates "dialogHide", "dialogLeft" and "scrollbars".
          char c = key.charAt(6);
          if(c == 'H')
          {
            testFieldName = "dialogHide";
            testFieldId = Id_dialogHide;
          }
          else if(c == 'L')
          {
            testFieldName = "dialogLeft";
            testFieldId = Id_dialogLeft;
          }
          else if(c == 'b')
          {
            testFieldName = "scrollbars";
            testFieldId = Id_scrollbars;
          }
        }
        break;
      case 11:
        testFieldName = "dialogWidth";
        testFieldId = Id_dialogWidth;
        break;
      case 12:
        testFieldName = "dialogHeight";
        testFieldId = Id_dialogHeight;
        break;
    }
    // The identity test is a shortcut for keys that are the same literal instance. With no
    // candidate, testFieldId is still 0.
    return testFieldName == null || testFieldName == key || testFieldName.equals(key) 
           ? testFieldId 
           : 0;
  }
}
