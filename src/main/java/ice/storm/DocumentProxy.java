package ice.storm;

/**
 * The document object of a viewport whose pilot gives none.
 */
public class DocumentProxy implements DynamicObject {

	final Viewport view;

	public DocumentProxy(Viewport view) {
		this.view = view;
	}
}
