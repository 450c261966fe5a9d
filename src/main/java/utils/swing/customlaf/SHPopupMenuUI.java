package utils.swing.customlaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Popup menu in the light or dark colours of the given colour type.
 */
public class SHPopupMenuUI extends BasicPopupMenuUI {

	private final SHStyle.ColorType colorType;

	public static ComponentUI createUI(JComponent c) {
		return new SHPopupMenuUI(SHStyle.ColorType.getCurrent());
	}

	public SHPopupMenuUI(SHStyle.ColorType colorType) {
		this.colorType = colorType;
	}

	@Override
	public void installDefaults() {
		super.installDefaults();
		boolean dark = colorType == SHStyle.ColorType.DARK;
		popupMenu.setBackground(dark ? SHStyle.SLACK_STYLE_DARK_BACKGROUND : SHUI.POPUP_BACKGROUND);
		popupMenu.setBorder(BorderFactory.createLineBorder(dark ? SHStyle.SLACK_STYLE_DARK_BACKGROUND.brighter() : SHUI.POPUP_BORDER));
	}
}
