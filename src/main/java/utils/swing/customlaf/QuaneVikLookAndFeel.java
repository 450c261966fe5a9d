package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

import utils.ostools.OS;
import utils.swing.icons.SystemIconUtil;
import utils.swing.seaglass.MacKeybindings;

/**
 * The program's look and feel: Metal with this package's UI delegates, borders and colours, and
 * the scaling that every size in the program goes through (see {@link #scale(int)}).
 */
public class QuaneVikLookAndFeel extends MetalLookAndFeel {

	/**
	 * Scaling percentage, 100 meaning none. Set it before the first scaled value is computed,
	 * since many classes scale their sizes once when they load.
	 */
	private static int scalingPercentage = 100;

	/**
	 * Foreground of window decorations (titles, tab texts) for each colour type.
	 */
	public static final SHStyle.LightDarkColor windowForegroundColor = new SHStyle.LightDarkColor(new Color(40, 40, 40), new Color(230, 230, 230));

	public static void setScaling(int percentage) {
		if (percentage > 0) {
			scalingPercentage = percentage;
		}
	}

	public static float getScalingFactor() {
		return scalingPercentage / 100f;
	}

	public static boolean isHDPI() {
		return scalingPercentage > 100;
	}

	public static int scale(int value) {
		return Math.round(value * getScalingFactor());
	}

	public static float scale(float value) {
		return value * getScalingFactor();
	}

	public static double scale(double value) {
		return value * getScalingFactor();
	}

	/**
	 * Scales a copy; negative entries (meaning "not set") are kept as they are.
	 */
	public static int[] scale(int[] values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i] < 0 ? values[i] : scale(values[i]);
		}
		return result;
	}

	public static Dimension scale(Dimension d) {
		return new Dimension(scale(d.width), scale(d.height));
	}

	public static Insets scale(Insets i) {
		return new Insets(scale(i.top), scale(i.left), scale(i.bottom), scale(i.right));
	}

	public static Dimension scaledDimension(int width, int height) {
		return new Dimension(scale(width), scale(height));
	}

	public static int unscale(int value) {
		return Math.round(value / getScalingFactor());
	}

	/**
	 * The plain default font at the given (unscaled) point size.
	 */
	public static Font getFont(float size) {
		return new Font(Font.DIALOG, Font.PLAIN, 12).deriveFont(scale(size));
	}

	@Override
	public String getName() {
		return "QuaneVik";
	}

	@Override
	public String getID() {
		return "QuaneVik";
	}

	@Override
	public String getDescription() {
		return "QuaneVik look and feel";
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		super.initClassDefaults(table);
		String[] uis = { "ScrollBarUI", "SHScrollBarUI", "CheckBoxUI", "SHCheckBoxUI", "ButtonUI", "SHButtonUI",
				"CheckBoxMenuItemUI", "SHMenuItemUI", "ToggleButtonUI", "SHToggleButtonUI", "TableHeaderUI", "SHTableHeaderUI",
				"InternalFrameUI", "SHInternalFrameUI", "RadioButtonUI", "SHRadioButtonUI", "SplitPaneUI", "SHSplitPaneUI",
				"MenuItemUI", "SHMenuItemUI", "ComboBoxUI", "SHComboBoxUI", "SliderUI", "SHSliderUI", "SeparatorUI", "SHSeparatorUI",
				"PopupMenuUI", "SHPopupMenuUI" };
		for (int i = 0; i < uis.length; i += 2) {
			table.put(uis[i], "utils.swing.customlaf." + uis[i + 1]);
		}
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		super.initComponentDefaults(table);
		// Plain fonts at the scaled size in place of Metal's bold ones.
		for (Object key : table.keySet().toArray()) {
			// Only the font entries are resolved here: other lazy values need the defaults installed.
			Object value = key.toString().endsWith(".font") ? table.get(key) : null;
			if (value instanceof FontUIResource) {
				Font f = (Font) value;
				table.put(key, new FontUIResource(f.getFamily(), Font.PLAIN, scale(f.getSize())));
			}
		}
		BorderUIResource buttonBorder = new BorderUIResource(SHBorderFactory.createEmptyBorder(4, 12, 4, 12));
		table.put("Button.border", buttonBorder);
		table.put("ToggleButton.border", buttonBorder);
		table.put("TextField.border", new SHTextFieldBorder());
		table.put("PasswordField.border", new SHTextFieldBorder());
		table.put("TextArea.border", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		table.put("ScrollPane.border", new SHTextFieldBorder(new Insets(1, 1, 1, 1)));
		table.put("TextField.disabledBackground", new ColorUIResource(new Color(250, 250, 250)));
		table.put("TextArea.disabledBackground", new ColorUIResource(new Color(250, 250, 250)));
		table.put("List.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		table.put("Table.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		table.put("Tree.editorBorder", BorderFactory.createEmptyBorder());
		if (OS.isMacOS()) {
			MacKeybindings.installKeybindings(table);
		}
		for (String key : new String[] { "ComboBox", "Tree", "Table", "List", "Menu", "MenuItem", "TextField", "TextArea" }) {
			table.put(key + ".selectionBackground", new ColorUIResource(SHStyle.SELECTION_BACKGROUND));
		}
	}

	/**
	 * Sets the file view icons to the system's, once the look and feel is installed.
	 */
	public void postSetupPickIcons() {
		try {
			UIManager.put("FileView.directoryIcon", SystemIconUtil.getDefaultFolderIcon());
			UIManager.put("FileView.fileIcon", SystemIconUtil.getDefaultFileIcon());
			UIManager.put("FileView.hardDriveIcon", SystemIconUtil.getDefaultDriveIcon());
		}
		catch (Throwable t) {
			System.out.println("[QuaneVikLookAndFeel] Unable to set default file view icons.");
			t.printStackTrace();
		}
	}
}
