/*
 * Renders an HTML file input as a panel with a text field in the centre and a Browse button on the
 * east side. The field is bound to the element the same way as a text input: each edit is trimmed
 * to the maximum length and stored as the element's value, and attribute changes are reapplied
 * through checkAttributes. The button opens a file dialog owned by a hidden frame created per
 * instance, and the chosen path is written into the field, which in turn updates the element.
 * Focus events on the panel drive change dispatch by comparing the field's text at focus gain and
 * at permanent focus loss.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class FormInputUpload
  extends Panel
  implements ObjectPainter, TextListener, Movable, ActionListener {
    private DInputElement element;
    private TheFactory factory;
    private ObjectBox box;
    private int maxLength = 100;
    private TextField tfield;
    private Button button;
    /**
     * Owner frame for the file dialog; it is never shown here, and it is disposed in dispose.
     */
    private Frame fileframe;
    private FileDialog dialog;
    private String startValue;

    FormInputUpload(TheFactory f, DElement e) {
        super();
        factory = f;
        element = (DInputElement) e;
        tfield = new TextField();
        button = new Button("Browse");
        fileframe = new Frame();
        dialog = new FileDialog(fileframe);

        button.setBackground(Color.lightGray);
        // Called only after tfield exists, because it reads and writes the field's state.
        checkAttributes();
        int size = element.getAttributeAsInt("size");
        if (size <= 0)
            size = 20;
        tfield.setColumns(size);
        this.setLayout(new BorderLayout());
        add(tfield, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
        tfield.setBackground(Color.white);
        tfield.setFont(new Font("Monospaced", Font.PLAIN, 12));
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        tfield.addTextListener(this);
        button.addActionListener(this);
    }

    private void checkAttributes() {
        tfield.setEditable(!element.getReadOnly());
        tfield.setEnabled(!element.getDisabled());
        int n = element.getMaxLength();
        // A positive maxlength replaces the default of 100 (-1: none given).
        if (n > 0)
            maxLength = n;
        String v = element.getValue();
        if ((v != null) && !v.equals(tfield.getText()))
            tfield.setText(v);
    }

    public void textValueChanged(TextEvent te) {
        String value = tfield.getText();
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            tfield.setText(value);
            // Unlike FormInputText, the caret moves to the end of the trimmed text: with maxLength
            // 10 and 12 characters typed, 10 remain and the caret sits at 10.
            tfield.setCaretPosition(maxLength);
        }
        element.setValue(value);
    }

    public void onElementAttrChange(DElement elt, DAttr a) {
        checkAttributes();
    }

    public void dispose() {
        Container c = this.getParent();
        if (c != null)
            c.remove(this);
        // Releases the hidden owner frame and, with it, the dialog's native resources.
        fileframe.dispose();
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        factory.checkAwtTree(this, this);
    }

    public ObjectBox getBox() {
        return box;
    }

    public int getPrefWidth() {
        return this.getPreferredSize().width;
    }

    public int getPrefHeight() {
        return this.getPreferredSize().height;
    }

    public void setPainterSize(int w, int h) {
        super.setSize(w, h);
    }

    public boolean isFocusTraversable() {
        return(false);
    }

    public void draw(Graphics g) {
        // Debug: paint a rectangle for this component
        if (isVisible())
            return;
        g.setColor(Color.lightGray);
        g.drawRect(0, 0, this.getSize().width - 1, this.getSize().height - 1);
    }

    public void applyVisibility() {
        if (box != null) {
            boolean b = box.checkIfVisible();
            // Lays out the field and button before the panel is shown, so both children have sizes
            // when it appears.
            if (!this.isValid())
                this.validate();
            this.setVisible(b);
        }
    }

    public void syncLocation(int offx, int offy) {
        if (box != null) {
            Point p = new Point(0, 0);
            box.findAbsolutePosition(p);
            this.setLocation(p.x - offx, p.y - offy);
        }
    }

    public void actionPerformed(ActionEvent e) {

        // FileDialog is modal by default, so this call blocks until the user closes the dialog.
        dialog.show();
        if (dialog.getFile() == null) // Dialog was cancelled
            return;
        // Setting the field's text raises a text event, so textValueChanged stores the chosen path
        // in the element and applies the length cap.
        tfield.setText(dialog.getDirectory() + dialog.getFile());

    }

    protected void processEvent(AWTEvent e) {
        if (factory.onComponentEvent(this, e))
            super.processEvent(e);
    }

    protected void processFocusEvent(FocusEvent e) {
        int id = e.getID();
        if (id == FocusEvent.FOCUS_GAINED)
            processFocusGained(e);
        else if (id == FocusEvent.FOCUS_LOST)
            processFocusLost(e);
        super.processFocusEvent(e);
    }

    private void processFocusGained(FocusEvent e) {
        if (startValue == null) // Protect across temporary losses of focus
            startValue = tfield.getText();
    }

    private void processFocusLost(FocusEvent e) {
        if (e.isTemporary())
            return;
        // Compares the field's text, not anything on the panel, against the snapshot taken at
        // focus gain.
        if (!tfield.getText().equals(startValue))
            element.dispatchChange();
        startValue = null;
    }
}
