/*
 * Scroller and Embedded implement it; a scroller calls both methods on its view's children after
 * each layout, with a zero offset.
 */
package ice.pilots.html4.swing;

/**
 * A child of the document panel that follows its box: placed at the box's document position
 * minus the scroll offset, and shown only while the box is visible.
 */
interface Movable {

    public void syncLocation(int sx, int sy);

    public void applyVisibility();
}
