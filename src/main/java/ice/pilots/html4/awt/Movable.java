package ice.pilots.html4.awt;

/**
 * A component placed over the painted document at its box's position.
 */
interface Movable {

	/** Moves to the box's document position minus the scroll offset. */
	void syncLocation(int sx, int sy);

	/** Shows or hides the component as its box says. */
	void applyVisibility();
}
