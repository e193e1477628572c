/*
 * An empty placeholder that keeps nothing of the viewport it is given.
 */
package ice.storm;

/**
 * The document object of a viewport whose pilot gives none.
 */
public class DocumentProxy implements DynamicObject {

	public DocumentProxy(Viewport view) {
	}
}
