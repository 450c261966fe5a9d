package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageTextPane;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * A Chat Entry panel encapsulates the chat entry panel,
 * with the enter button and handling of send invocations.
 *
 * It has:
 * Text entry, send button and notify button.
 *
 */
public class ChatEntryPanel
implements KeyListener,
			ActionListener {

		private JPanel mainContentPanel;

		/* The panel holding the chat entry and enter button */
		private GbPanel chatEntryPanel;

		/** The chat entry component */
		protected MessageTextPane chat_ent;

		//Current text pane height
		private int chat_ent_height = 0;

		private int maxHeight = 0;

		private JButton notifyButton;
		private JButton sendButton;

		//Whether to show the button used to alert the tech without a new message
		private boolean showNotifyButton;

		private ChatEntryListener listener;

		/* Scroll pane holding the chat entry component */
		private JScrollPane scrollPane;

		/**
		 * Updates the height of the chat entry and re-lays out the panel.
		 * @param chatEntHeight the new height
		 * */
		public void setChatEntHeight(int chatEntHeight) {
			// The early return stops the resize listener, keyReleased and removeEnteredText from
			// triggering needless revalidation when the height has not changed.
			if(this.chat_ent_height == chatEntHeight)
				return;

			this.chat_ent_height = chatEntHeight;
			// The send button's height follows the text pane's height.
			SwingUtil.setHeight(sendButton, chat_ent_height);
			chatEntryPanel.revalidate();
			chatEntryPanel.repaint();
			scrollPane.revalidate();
			scrollPane.repaint();
		}

		public interface ChatEntryListener {
			public void invokeSendMessage();

			public void invokeNotifyMessage();

			public void notifyKeyTyped();
		}

		/**
		 * Constructs a new {@link ChatEntryPanel}.
		 *
		 * @param showNotifyButton whether to show the button which notifies participant to take notice.
		 * @param listener who will receive chat entry notifications
		 */
		public ChatEntryPanel(boolean showNotifyButton, final ChatEntryListener listener) {
			this.listener = listener;
			this.showNotifyButton = showNotifyButton;

			initGraphics();
		}

		/**
		 * Sets the background of the ChatEntryPanel to the
		 * specified color.
		 * @param bg
		 */
		public void setBackground(Color bg) {
			chatEntryPanel.setBackground(bg);
		}

		/**
		 * Sets the components to their default graphical settings,
		 * and lays out the components.
		 */
		public void initGraphics() {
			sendButton = new JButton(Language.get("INVITE_SEND"));
			sendButton.setEnabled(false);

			SHButtonUI.makeButtonSegmentedRight(sendButton);

			if(showNotifyButton) {
				notifyButton = new JButton(ImageLoader.getImageIcon("images/svg/general/bell.svg,16"));
				notifyButton.setToolTipText(Language.get("CHAT_VISUAL_ALERT_TOOLTIP"));
				notifyButton.setEnabled(false);

				Dimension dim = QuaneVikLookAndFeel.scale(new Dimension(24,24));
				notifyButton.setPreferredSize(dim);
				notifyButton.setMinimumSize(dim);
				notifyButton.setMaximumSize(dim);

				notifyButton.setEnabled(false);
			}

			// Above this height the scroll pane stops growing and scrolls instead.
			maxHeight = QuaneVikLookAndFeel.scale(72);

			chat_ent = new MessageTextPane(Language.get("TYPE_MESSAGE_2") + "...", null);
			chat_ent.setBackground(UIManager.getColor("TextArea.background"));

			if(showNotifyButton) {
				chat_ent.setBorder(SHBorderFactory.createEmptyBorder(4, 4, 4, 4));
			} else {
				chat_ent.setBorder(SHBorderFactory.createCompoundBorder(
						SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR),
						SHBorderFactory.createEmptyBorder(4, 4, 4, 4)));
			}

			MutableAttributeSet set = new SimpleAttributeSet(chat_ent.getParagraphAttributes());
			StyleConstants.setSpaceAbove(set, 4);
			StyleConstants.setSpaceBelow(set, 4);
			StyleConstants.setLeftIndent(set, 2);
			StyleConstants.setRightIndent(set, 2);
			StyleConstants.setLineSpacing(set, 0.1f);
			chat_ent.setParagraphAttributes(set, true);

			// Keeps chat_ent_height in step with the pane's real size, which drives the scroll
			// pane height.
			chat_ent.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					setChatEntHeight(e.getComponent().getHeight());
				}
			});

			scrollPane = new JScrollPane(chat_ent) {
				@Override
				public Dimension getPreferredSize() {
					return adjustHeight(super.getPreferredSize());
				}
				@Override
				public Dimension getMinimumSize() {
					return adjustHeight(super.getMinimumSize());
				}

				private Dimension adjustHeight(Dimension dim) {
					// Width comes from the superclass. Height follows the text pane, capped at
					// maxHeight.
					dim.height = Math.min(chat_ent_height, maxHeight);
					return dim;
				}
			};

			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			scrollPane.setBorder(SHBorderFactory.createEmptyBorder());

			chatEntryPanel = new GbPanel();


			// In this layout the send button is created and wired but not added to the panel, so
			// Enter is the only way to send.
			if(showNotifyButton) {
				// The large weights give the scroll pane all spare space next to the fixed-size
				// button.
				chatEntryPanel.add(scrollPane,
						0, 0, 1, 1,
						1000,1000,
						GridBagConstraints.NORTH,
						GridBagConstraints.BOTH,
						new ScaledInsets(0,0,0,0));
				chatEntryPanel.add(notifyButton,
						1, 0, 1, 1,
						0,0,
						GridBagConstraints.NORTH,
						GridBagConstraints.NONE,
						new ScaledInsets(4,4,4,4));
			} else {
				chatEntryPanel.add(scrollPane,
						0, 0, 1, 1,
						1000,1000,
						GridBagConstraints.NORTH,
						GridBagConstraints.BOTH,
						new ScaledInsets(5,5,5,0));
				chatEntryPanel.add(sendButton,
						1, 0, 1, 1,
						0,1,
						GridBagConstraints.NORTH,
						GridBagConstraints.NONE,
						new ScaledInsets(5,0,5,5));
			}

			chat_ent.addKeyListener(this);
			sendButton.addActionListener(this);

			if(showNotifyButton) {
				notifyButton.addActionListener(this);
			}

			// The panel starts disabled, and callers enable it with setEnabled(true). The send
			// button's state is driven only by typing and removeEnteredText.
			setEnabled(false);

			mainContentPanel = new JPanel(new BorderLayout());
			mainContentPanel.add(chatEntryPanel, BorderLayout.CENTER);
		}

		public JPanel getRootComponent() {
			return mainContentPanel;
		}

		long lastKeyNotificationTimeSent = 0;

		public void keyPressed(KeyEvent e) {
			int keycode = e.getKeyCode();
			if(keycode == KeyEvent.VK_ENTER) {
				// Consuming Enter stops the text pane from inserting a newline. An empty pane
				// sends nothing.
				e.consume();

				//Send message
				if(chat_ent.getText().length() > 0) {
					listener.invokeSendMessage();
				}
			} else {
				//Enable the send button only when there is text to send
				if(chat_ent.getText().length() > 0) {
					sendButton.setEnabled(true);
				} else {
					sendButton.setEnabled(false);
				}

				//Notify typing at most once a second
				if((System.currentTimeMillis() - lastKeyNotificationTimeSent) > 1000) {
					lastKeyNotificationTimeSent = System.currentTimeMillis();
					listener.notifyKeyTyped();
				}
			}
		}

		/**
		 * Resize the text pane on key up if neccessary.
		 */
		@Override
		public void keyReleased(KeyEvent e) {
			// After the key has changed the text, the pane's preferred height is re-applied so the
			// entry grows or shrinks.
			setChatEntHeight(chat_ent.getPreferredSize().height);
		}

		public void keyTyped(KeyEvent e) {}

		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == sendButton) {
				listener.invokeSendMessage();
			} else if(e.getSource() == notifyButton) {
				listener.invokeNotifyMessage();
			}
		}

		/**
		 * Determines whether this component and its chat_ent panel
		 * should be enabled for input.
		 * @param b
		 */
		public void setEnabled(boolean b) {
			chat_ent.setEnabled(b);
			if(notifyButton != null)
				notifyButton.setEnabled(b);
		}

		/**
		 * Clears the entered text and returns it.
		 * @return the User's text that was entered.
		 */
		public String removeEnteredText() {
			String message = chat_ent.getText();

			chat_ent.clear();
			// Clearing the text shrinks the entry back to its single-line height.
			setChatEntHeight(chat_ent.getPreferredSize().height);

			sendButton.setEnabled(false);

			chat_ent.requestFocusInWindow();
			return message;
		}

		/**
		 * Sets whether the input text area is enabled
		 */
		public void setInputEnabled(boolean b) {
			chat_ent.setEnabled(b);
		}
	}
