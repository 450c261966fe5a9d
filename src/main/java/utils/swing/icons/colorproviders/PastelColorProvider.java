/*
 * Produces random mid-to-light colours from a Random source; seeding with a string's hash repeats
 * the same sequence for equal text.
 */
package utils.swing.icons.colorproviders;

import java.awt.Color;
import java.util.Random;

public class PastelColorProvider extends StaticColorProvider {

	private Random r;

	public PastelColorProvider() {
		this(new Random());
	}

	public PastelColorProvider(Random r) {
		this.r = r;
	}

	public PastelColorProvider(String text) {
		r = new Random(text.hashCode());
	}

	@Override
	public Color nextColor() {
		return new Color(col(), col(), col());
	}

	@Override
	protected Color nextBackgroundColor() {
		return null;
	}

	private int col() {
		// nextInt(150) gives 0 to 149, so each part lies in 80 to 229.
		return 80 + r.nextInt(150);
	}
}
