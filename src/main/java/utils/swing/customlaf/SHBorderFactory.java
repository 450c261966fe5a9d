package utils.swing.customlaf;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;

/**
 * Like {@link BorderFactory}, but every thickness is given unscaled and scaled by the look and feel.
 */
public class SHBorderFactory {

	private static int s(int v) {
		return QuaneVikLookAndFeel.scale(v);
	}

	public static EmptyBorder createEmptyBorder() {
		return new EmptyBorder(0, 0, 0, 0);
	}

	public static EmptyBorder createEmptyBorder(int top, int left, int bottom, int right) {
		return new EmptyBorder(s(top), s(left), s(bottom), s(right));
	}

	public static MatteBorder createMatteBorder(int top, int left, int bottom, int right, Color color) {
		return new MatteBorder(s(top), s(left), s(bottom), s(right), color);
	}

	public static CompoundBorder createCompoundBorder() {
		return new CompoundBorder();
	}

	public static CompoundBorder createCompoundBorder(Border outside, Border inside) {
		return new CompoundBorder(outside, inside);
	}

	public static Border createLineBorder(Color color) {
		return createLineBorder(color, 1);
	}

	public static Border createLineBorder(Color color, int thickness) {
		return BorderFactory.createLineBorder(color, s(thickness));
	}

	public static Border createLineBorder(Color color, int thickness, boolean rounded) {
		return BorderFactory.createLineBorder(color, s(thickness), rounded);
	}

	public static TitledBorder createTitledBorder(String title) {
		return BorderFactory.createTitledBorder(title);
	}

	public static TitledBorder createTitledBorder(Border border, String title) {
		return BorderFactory.createTitledBorder(border, title);
	}

	public static Border createEtchedBorder() {
		return BorderFactory.createEtchedBorder();
	}
}
