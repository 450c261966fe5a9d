/*
 * Shows a scrollable list of chat summaries, each drawn as a fixed-height row with an icon area on
 * the left and the chat name above the last message. The JList reads its rows from a
 * SimpleListModel built over chatSummaryList. A single renderer panel is refilled for every row
 * rather than one component per entry.
 */
package com.syrorio.shelp.tech.chat;

import com.syrorio.shelp.common.chat.ChatSummary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;

public class ChatSummaryListPanel {

	private JPanel rootComponent = new JPanel();

	public JPanel getRootComponent() {
		return rootComponent;
	}

	private SimpleList<ChatSummary> chatSummaryList;
	private SimpleListModel<ChatSummary> chatSummaryListModel;

	public ChatSummaryListPanel() {
		initUI();
	}

	private void initUI() {
		this.chatSummaryList = new SimpleList<ChatSummary>();
		// The model is built over chatSummaryList, and the JList below reads its rows through this
		// model.
		this.chatSummaryListModel = new SimpleListModel<>(chatSummaryList);
		JList<ChatSummary> summaryList = new JList<>();
		summaryList.setCellRenderer(new ChatSummaryRenderer());
		summaryList.setModel(this.chatSummaryListModel);
		// A fixed cell height lets the JList size every row to 70 (passed through SHLF.scale)
		// without asking the renderer for each row's preferred height.
		summaryList.setFixedCellHeight(SHLF.scale(70));
		JScrollPane pane = new JScrollPane(summaryList);
		// A 1x1 GridLayout makes the scroll pane fill the whole root panel.
		this.rootComponent.setLayout(new GridLayout(1, 1));
		this.rootComponent.add(pane);
	}

	/**
	 * Row component that the renderer reuses for every cell: the icon label sits in the west slot
	 * at a fixed width, and a two-row grid holds the title above the last message.
	 */
	private class ChatSummaryPanel extends JPanel {
		private JLabel icon = new JLabel();
		private JLabel title = new JLabel();
		private JLabel lastMessage = new JLabel();

		public ChatSummaryPanel() {
			initUI();
		}

		public void initUI() {
			this.setLayout(new BorderLayout());
			JPanel textPanel = new JPanel(new GridLayout(2, 1, SHLF.scale(10), SHLF.scale(5)));
			textPanel.add(title);
			textPanel.add(lastMessage);
			add(textPanel, BorderLayout.CENTER);
			add(this.icon, BorderLayout.WEST);
			SwingUtil.setWidth(this.icon, SHLF.scale(64));
			this.title.setFont(SHStyle.mediumFont);
			this.lastMessage.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			this.title.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 5, 0));
			this.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
			this.setBackground(SHStyle.PANEL_BACKGROUND_MEDIUM);
			// A preferred width of zero stops a long last message from widening the row, while the
			// height keeps the label's own single-line preferred height.
			this.lastMessage.setPreferredSize(new Dimension(0, lastMessage.getPreferredSize().height));

		}

		public void setContents(ChatSummary value) {
			this.title.setText(value.chatName);
			this.lastMessage.setText(value.lastMessage);
		}

	}

	private class ChatSummaryRenderer implements ListCellRenderer<ChatSummary> {
		/**
		 * One panel serves every row, so setContents must overwrite every field that differs
		 * between rows.
		 */
		private final ChatSummaryPanel chatSummaryPanel = new ChatSummaryPanel();

		@Override
		public Component getListCellRendererComponent(JList<? extends ChatSummary> list, ChatSummary value, int index, boolean isSelected, boolean cellHasFocus) {
			// isSelected and cellHasFocus are ignored, so selected rows look the same as other
			// rows.
			this.chatSummaryPanel.setContents(value);
			return this.chatSummaryPanel;
		}

	}

}
