/*
 * Customizes the Liquid look and feel: it swaps in the application's own UI delegate classes,
 * overrides borders, fonts, colors and margins in the defaults table, installs platform key
 * bindings, and changes Liquid's static button and menu skins through reflection. Swing builds the
 * defaults by calling initClassDefaults before initComponentDefaults. The second method relies on
 * that order because it reads the uiDefaults field that the first assigns. Disabled icons are made
 * by gray-filtering the image of an ImageIcon. The static getters expose Liquid's global flags and
 * a cached default label font, from which getFont derives sized variants.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidButtonUI;
import com.birosoft.liquid.LiquidLookAndFeel;
import com.birosoft.liquid.LiquidMenuItemUI;
import com.birosoft.liquid.skin.Skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;

import utils.ostools.OS;
import utils.swing.IconLoader;
import utils.swing.icons.SystemIconUtil;
import utils.swing.seaglass.MacKeybindings;

public class QuaneVikLiquidLnf extends LiquidLookAndFeel {
	/**
	 * Cached on the first getDefaultFont call and null until then; it is never refreshed
	 * afterwards, even if the look and feel changes.
	 */
	private static Font DEFAULT_JLABEL_FONT = null;

	public static Font getDefaultFont() {
		if (DEFAULT_JLABEL_FONT == null) {
			// Takes whatever font a fresh JLabel gets from the defaults active at that moment, so
			// a call before this look and feel is installed caches the previous look's font. Not
			// synchronized: threads racing on the first call may each create a label, and the last
			// write wins.
			DEFAULT_JLABEL_FONT = new JLabel().getFont();
			System.out.println("[QuaneVikLiquidLnf] Default font is " + DEFAULT_JLABEL_FONT);
		}
		return DEFAULT_JLABEL_FONT;
	}

	public static Image createDisabledImage (Image i) {
	    // Wraps the source in a FilteredImageSource that uses IconLoader's filter, and the toolkit
	    // image is built from that producer, so the filtering happens when the image is produced
	    // rather than here.
	    ImageProducer prod = new FilteredImageSource(i.getSource(), IconLoader.LIGHT_GRAY_FILTER);
	    Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
	    return grayImage;
	}

	@Override
	public Icon getDisabledIcon(JComponent c, Icon icon) {
		// Only an ImageIcon can be converted; any other Icon type gets null from this method.
		if (icon instanceof ImageIcon) {
			Image ii = createDisabledImage(((ImageIcon) icon).getImage());
			return new ImageIcon(ii);
		}
		else {
			return null;
		}
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		// Kept so initComponentDefaults can install key bindings into the same table; Swing calls
		// this method first, so the field is set by then.
		uiDefaults = table;
		// The superclass registers Liquid's delegates first, and each put below replaces that
		// entry with the application's own class name, which Swing loads when a component asks for
		// its UI.
		super.initClassDefaults(table);
		table.put("TabbedPaneUI", "utils.swing.customlaf.SHTabbedPaneUI");
		table.put("ScrollBarUI", "utils.swing.customlaf.SHScrollBarUI");
		table.put("CheckBoxUI", "utils.swing.customlaf.SHCheckBoxUI");
		table.put("ButtonUI", "utils.swing.customlaf.SHButtonUI");
		table.put("CheckBoxMenuItemUI", "utils.swing.customlaf.SHMenuItemUI");
		table.put("ToggleButtonUI", "utils.swing.customlaf.SHToggleButtonUI");
		table.put("TableHeaderUI", "utils.swing.customlaf.SHTableHeaderUI");
		table.put("InternalFrameUI", "utils.swing.customlaf.SHInternalFrameUI");
		table.put("RadioButtonUI", "utils.swing.customlaf.SHRadioButtonUI");
		table.put("MenuBarUI", "utils.swing.customlaf.SHMenuBarUI");
		table.put("SplitPaneUI", "utils.swing.customlaf.SHSplitPaneUI");
		table.put("MenuItemUI", "utils.swing.customlaf.SHMenuItemUI");
		table.put("ComboBoxUI", "utils.swing.customlaf.SHComboBoxUI");
		table.put("SliderUI", "utils.swing.customlaf.SHSliderUI");
		table.put("SeparatorUI", "utils.swing.customlaf.SHSeparatorUI");
		table.put("ListUI", "utils.swing.customlaf.SHListUI");
		table.put("ScrollPaneUI", "utils.swing.customlaf.SHScrollPaneUI");
		table.put("FileChooserUI", "utils.swing.customlaf.SHFileChooserBasicUI");
	}

	private InsetsUIResource getButtonMargin() {
		// Returns a new instance per call, so the Button and ToggleButton entries are separate
		// objects. Because it is a UIResource, a look-and-feel switch replaces it, but a margin
		// set by application code is kept.
		return new InsetsUIResource(4, 12, 4, 12);
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		SHImageCache.installAsDefaultCache();
		try {
			// Failures in Liquid's own setup are printed and swallowed so that the overrides below
			// still get written.
			super.initComponentDefaults(table);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		table.put("Button.margin", getButtonMargin());
		table.put("ToggleButton.margin", getButtonMargin());
		setMenuItemImages(table);
		// Key bindings are chosen by OS; the Linux bindings also serve any OS that is neither
		// Windows nor macOS.
		if (OS.isWindows()) {
			installWindowsKeyBindings(uiDefaults);
		}
		else if (OS.isMacOS()) {
			MacKeybindings.installKeybindings(uiDefaults);
		}
		else {
			installLinuxKeyBindings(uiDefaults);
		}
		try {
			// These are fixed Liquid options applied on every build of the defaults; an exception
			// is printed and the rest of the method still runs.
			setToolbarFlattedButtons(false);
			setPanelTransparency(false);
            setStipples(false);
            setLiquidDecorations(false, "panther");
			LiquidButtonUI buttonUI = new LiquidButtonUI();
			try {
				// Both getters run before the reflective copy, so any setup they do on the static
				// skin fields is done before those fields are read.
				buttonUI.getSkinButton();
				buttonUI.getSkinToolbar();
				// Make regular buttons use the toolbar button skin
				Class clazz = Class.forName("com.birosoft.liquid.LiquidButtonUI");
				Field toolbar = clazz.getDeclaredField("skinToolbar");
				Field button = clazz.getDeclaredField("skinButton");
				toolbar.setAccessible(true);
				button.setAccessible(true);
				// The fields are static, hence the null receiver: every LiquidButtonUI from now on
				// shares the toolbar skin object. A missing field or an access failure is printed,
				// and buttons keep their normal skin.
				button.set(null, toolbar.get(null));
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		table.put("TextField.border", new SHTextFieldBorder());
		table.put("TextArea.border", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		table.put("ScrollPane.border", new SHTextFieldBorder(new Insets(1, 1, 1, 1)));
		// Reads the TextField value only after the superclass has filled the table; if that key is
		// absent, putting null removes the TextArea and PasswordField entries instead.
		table.put("TextArea.background", table.get("TextField.background"));
		table.put("PasswordField.background", table.get("TextField.background"));
		table.put("TextField.disabledBackground", new ColorUIResource(new Color(250, 250, 250)));
		table.put("TextArea.disabledBackground", new ColorUIResource(new Color(250, 250, 250)));
		table.put("TextArea.font", table.get("TextField.font"));
		table.put("PasswordField.border", new SHTextFieldBorder());
		table.put("List.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		table.put("Table.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// Title heights are in pixels; the title fonts below derive from the cached label font,
		// with style 0 meaning plain.
		table.put("InternalFrame.paletteTitleHeight", new Integer(18));
		table.put("InternalFrame.frameTitleHeight", Integer.valueOf(22));
		table.put("InternalFrame.paletteTitleFont", getFont(0, 12));
		table.put("InternalFrame.titleFont", getFont(0, 13));
		table.put("InternalFrame.pantherTitleFont", getFont(0, 13));
		table.put("ComboBox.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("Tree.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("Table.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("List.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("Menu.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("TextField.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("TextArea.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		// Set dialog defaults
		UIManager.put("OptionPane.yesButtonMnemonic", "0");
		// Unlike the entries around them, these four go into UIManager's application-level
		// defaults rather than the table being built, so they take precedence over look-and-feel
		// values and survive a later look-and-feel switch.
		UIManager.put("OptionPane.noButtonMnemonic", "0");
		UIManager.put("OptionPane.okButtonMnemonic", "0");
		UIManager.put("OptionPane.cancelButtonMnemonic", "0");
		table.put("Tree.editorBorder", BorderFactory.createEmptyBorder());
	}

	/**
	 * Updates the default file view icons to match the operating system.
	 */
	public void postInitUpdateIcons() {
		// Intended to run after the look and feel is installed. If obtaining an icon fails, the
		// error is logged, entries put before the failure stay, and the remaining keys keep their
		// previous values.
		try {
			UIManager.put("FileView.directoryIcon", SystemIconUtil.getDefaultFolderIcon());
			UIManager.put("FileView.fileIcon", SystemIconUtil.getDefaultFileIcon());
			UIManager.put("FileView.hardDriveIcon", SystemIconUtil.getDefaultDriveIcon());
		}
		catch (Throwable t) {
			System.out.println("[QuaneVikLiquindLnf] Unable to set default file view icons.");
			t.printStackTrace();
		}
	}

	protected Font getFont(int type, int size) {
		// The int size widens to float, so this resolves to deriveFont(int style, float size) and
		// changes style and size at once.
		return getDefaultFont().deriveFont(type, size);
	}

	private void installWindowsKeyBindings(UIDefaults uiDefaults) {
		try {
			// Loaded by name because the class is internal to the JDK; if it is missing or
			// inaccessible, the throwable is swallowed and no Windows bindings are added.
			Class clazz = Class.forName("sun.swing.plaf.WindowsKeybindings");
			Method method = clazz.getMethod("installKeybindings", UIDefaults.class);
			method.invoke(null, uiDefaults);
		}
		catch (Throwable t) {
		}
	}

	private void installLinuxKeyBindings(UIDefaults uiDefaults) {
		try {
			// Same by-name lookup as for Windows; any failure silently leaves the table without
			// these bindings.
			Class clazz = Class.forName("sun.swing.plaf.GTKKeybindings");
			Method method = clazz.getMethod("installKeybindings", UIDefaults.class);
			method.invoke(null, uiDefaults);
		}
		catch (Throwable t) {
		}
	}

	public void setMenuItemImages(UIDefaults table) {
		table.put("CheckBoxMenuItem.checkIcon", loadIcon("images/menucheck.png", this));
		table.put("CheckBoxMenuItem.checkedIcon", loadIcon("images/menuchecked.png", this));
		table.put("RadioButtonMenuItem.checkIcon", loadIcon("images/menuradio.png", this));
		table.put("RadioButtonMenuItem.checkedIcon", loadIcon("images/menuradio_down.png", this));
		// Also replaces the menu item top skin, so that skin is reset whenever the check icons
		// are.
		setMenuUI();
	}

	public void setMenuUI() {
		try {
			Field declaredField = LiquidMenuItemUI.class.getDeclaredField("topSkin");
			declaredField.setAccessible(true);
			// The field is static, so the new skin applies to every LiquidMenuItemUI; reflection
			// errors are ignored and Liquid's own skin stays.
			declaredField.set(null, new Skin("images/menu_top.png", 3, 4, 10, 4, 11));
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Read-only bridges to Liquid's static state, so other code can query it through this class.
	 */
	public static boolean areStipplesUsed() {
		return LiquidLookAndFeel.areStipplesUsed();
	}

	public static boolean getPanelTransparecy() {
		return LiquidLookAndFeel.panelTransparency;
	}

	public static boolean getToolbarButtonsFocusable() {
		return LiquidLookAndFeel.toolbarButtonsFocusable;
	}
}
