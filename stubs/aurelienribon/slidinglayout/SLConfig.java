// Stand-in for the Sliding Layout library (aurelienribon.slidinglayout, no registry serves it): a grid of rows and columns
// (int = pixels, float = share of what is left) with components placed in its cells.
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SLConfig {
	final SLPanel panel;
	private int hgap, vgap;
	private final List<Number> rows = new ArrayList<>(), cols = new ArrayList<>();
	private final Map<Component, int[]> cells = new LinkedHashMap<>();

	public SLConfig(SLPanel panel) {
		this.panel = panel;
	}

	public SLConfig gap(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
		return this;
	}

	public SLConfig row(int pixels) { rows.add(pixels); return this; }
	public SLConfig row(float ratio) { rows.add(ratio); return this; }
	public SLConfig col(int pixels) { cols.add(pixels); return this; }
	public SLConfig col(float ratio) { cols.add(ratio); return this; }

	public SLConfig place(int row, int col, Component c) {
		cells.put(c, new int[] {row, col});
		return this;
	}

	List<Component> components() {
		return new ArrayList<>(cells.keySet());
	}

	/** Bounds of each placed component in a panel of the given size. */
	Map<Component, Rectangle> compute(int w, int h) {
		int[][] x = tracks(cols, w, hgap), y = tracks(rows, h, vgap);
		Map<Component, Rectangle> r = new LinkedHashMap<>();
		for (Map.Entry<Component, int[]> e : cells.entrySet()) {
			int ro = e.getValue()[0], co = e.getValue()[1];
			if (ro < y.length && co < x.length)
				r.put(e.getKey(), new Rectangle(x[co][0], y[ro][0], x[co][1], y[ro][1]));
		}
		return r;
	}

	/** {start, size} of each track; space left after fixed tracks goes to the ratios (or to the last track if none). */
	private static int[][] tracks(List<Number> defs, int total, int gap) {
		int n = defs.size();
		float left = total - gap * (n + 1), ratios = 0;
		for (Number d : defs) {
			if (d instanceof Integer) left -= d.intValue();
			else ratios += d.floatValue();
		}
		int[][] t = new int[n][2];
		int pos = gap;
		for (int i = 0; i < n; i++) {
			Number d = defs.get(i);
			int size = d instanceof Integer ? d.intValue() : ratios > 0 ? Math.round(left * d.floatValue() / ratios) : 0;
			if (ratios == 0 && i == n - 1) size += Math.max(0, (int) left);
			t[i][0] = pos;
			t[i][1] = Math.max(0, size);
			pos += t[i][1] + gap;
		}
		return t;
	}
}
