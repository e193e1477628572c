/*
 * Lays its grid out recursively. layout splits the given rectangle into column widths and row
 * heights with split. It then walks the children in the order they were added, handing each cell
 * to a nested FramesetInfo or to a Viewport's viewportLayout. canAddChild limits the children to
 * the number of cells.
 */
package ice.storm;

import java.util.Vector;

/**
 * A frameset's grid. Each entry of cols and rows is n for n pixels, -n for n percent of the
 * frameset's size, or -(10000 + w) for a share w of what is left ("*" is -10001, "2*" -10002), as
 * ThePilot encodes a cols or rows attribute. A null array is one cell of all the room. Children
 * (frames or nested framesets) fill the cells row by row.
 */
public class FramesetInfo {

	private int[] cols;
	private int[] rows;
	private FramesetInfo parent;
	private Vector children = new Vector();

	/**
	 * The initial sizes are not used: the only caller passes none.
	 */
	public FramesetInfo(int[] cols, int[] rows, int[] initialColsSize, int[] initialRowsSize) {
		// A missing list becomes one cell of 100 percent.
		this.cols = cols != null ? cols : new int[] { -100 };
		this.rows = rows != null ? rows : new int[] { -100 };
	}

	public boolean canAddChild() {
		return children.size() < cols.length * rows.length;
	}

	public void addChild(FramesetInfo f) {
		f.parent = this;
		children.addElement(f);
	}

	public void addChild(Viewport v) {
		children.addElement(v);
	}

	public FramesetInfo getParent() {
		return parent;
	}

	public void dispose() {
		children.removeAllElements();
	}

	public void layout(int x, int y, int width, int height) {
		int[] cw = split(cols, width);
		int[] rh = split(rows, height);
		int cy = y;
		for (int r = 0, i = 0; r < rh.length; cy += rh[r++]) {
			int cx = x;
			for (int c = 0; c < cw.length; cx += cw[c++], i++) {
				// With fewer children than cells, the remaining cells stay empty.
				if (i >= children.size())
					return;
				Object child = children.elementAt(i);
				if (child instanceof FramesetInfo)
					((FramesetInfo) child).layout(cx, cy, cw[c], rh[r]);
				else
					((Viewport) child).viewportLayout(cx, cy, cw[c], rh[r]);
			}
		}
	}

	/**
	 * Pixels first, then percentages of the whole, then the rest by star shares. Without stars
	 * the last cell takes up what is left over (or short).
	 */
	static int[] split(int[] spec, int total) {
		int[] size = new int[spec.length];
		int rest = total, stars = 0;
		for (int i = 0; i < spec.length; i++) {
			if (spec[i] <= -10000)
				stars += -spec[i] - 10000;
			else
				rest -= size[i] = spec[i] < 0 ? total * -spec[i] / 100 : spec[i];
		}
		if (stars == 0) {
			// Example: spec {100, -50} over 300 gives 100 and 150, and the leftover 50 goes to the
			// last cell, making {100, 200}.
			size[spec.length - 1] += rest;
			return size;
		}
		// Fixed parts larger than the total leave the stars zero, not negative sizes.
		int left = Math.max(rest, 0);
		for (int i = 0; i < spec.length; i++) {
			if (spec[i] <= -10000) {
				int w = -spec[i] - 10000;
				// Each star cell takes its share of what is still left, and the share count
				// shrinks with it, so rounding loss lands on the last star cell: {-10001, -10002}
				// over 100 gives 33, then 67.
				size[i] = left * w / stars;
				left -= size[i];
				stars -= w;
			}
		}
		return size;
	}
}
