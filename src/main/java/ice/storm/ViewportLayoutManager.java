/*
 * Installed on a container, it hands all layout to the viewport and ignores added components.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays a viewport out over the inside of its container.
 */
public class ViewportLayoutManager implements LayoutManager {

	private Viewport viewport;

	public ViewportLayoutManager(Viewport viewport) {
		this.viewport = viewport;
	}

	public void addLayoutComponent(String name, Component c) {
	}

	public void removeLayoutComponent(Component c) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		// Prefers whatever size the container already has, so it never asks the parent to grow or
		// shrink it.
		return parent.getSize();
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(0, 0);
	}

	public void layoutContainer(Container parent) {
		Insets i = parent.getInsets();
		// Insets are subtracted: a 200 by 100 container with 10-pixel insets on each side lays out
		// at (10, 10), 180 by 80.
		viewport.viewportLayout(i.left, i.top, parent.getWidth() - i.left - i.right,
			parent.getHeight() - i.top - i.bottom);
	}
}
