package com.syrorio.sdesktop.client.gui.east;

import com.syrorio.sdesktop.client.gui.settings.SessionSettingUICreator;
import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.sdesktop.client.settings.api.SessionSettingUI;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeListener;

import utils.ostools.OS;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

/**
 * The session settings as a column of buttons under their group names, in the order given. Only
 * the settings for the remote system (setRemoteOS) are shown; a group with none is hidden.
 */
public class SessionSettingsPanel {

	private final GbPanel root = new GbPanel();
	private final Map<JLabel, List<SessionSettingUI>> groups = new LinkedHashMap<>();

	public SessionSettingsPanel(SessionSetting[] settings, ChangeListener listener) {
		root.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		Map<String, List<SessionSettingUI>> byGroup = new LinkedHashMap<>();
		for (SessionSetting setting : settings) {
			SessionSettingUI ui = SessionSettingUICreator.createUIFor(setting, listener);
			if (ui != null)
				byGroup.computeIfAbsent(setting.group, g -> new ArrayList<>()).add(ui);
		}
		int y = 0;
		for (Map.Entry<String, List<SessionSettingUI>> e : byGroup.entrySet()) {
			JLabel header = new JLabel(e.getKey());
			header.setFont(header.getFont().deriveFont(Font.BOLD));
			header.setBorder(SHBorderFactory.createEmptyBorder(8, 6, 4, 6));
			root.add(header, 0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			for (SessionSettingUI ui : e.getValue())
				root.add(ui.getRootComponent(), 0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			groups.put(header, e.getValue());
		}
		// takes up the height left over, keeping the buttons at the top
		root.add(new JLabel(), 0, y, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
	}

	/** Shows the settings that apply to this remote system, and hides the rest. */
	public void setRemoteOS(OS remoteOS) {
		for (Map.Entry<JLabel, List<SessionSettingUI>> e : groups.entrySet()) {
			boolean any = false;
			for (SessionSettingUI ui : e.getValue()) {
				boolean show = ui.getTool().showForThisRemoteOS(remoteOS);
				ui.setVisible(show);
				any |= show;
			}
			e.getKey().setVisible(any);
		}
		root.revalidate();
	}

	public JComponent getRootComponent() {
		return root;
	}
}
