/*
 * Builds a Swing chat view that shows messages as stacked bubbles in a scrolling grid and also
 * writes them as styled text into a StyledDocument transcript. Subclasses decide who counts as a
 * technician and how a message is sent. The constructor runs initStyles, initGraphics and
 * initEventHandling in that order. addMessage and addNotificationMessageToChat both go through
 * BubbleAdder, which keeps a typing-indicator bubble and a filler panel at the end of the grid.
 * Helper threads scroll to the bottom, fade a highlight on the last bubble and clear the typing
 * text after two seconds of silence, and clicks on bubble words that parse as URLs open a browser.
 */
package com.syrorio.sdesktop.util.ui;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.DateFormatterUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.Debugger;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JWrapLabel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Passed as the listener to the ChatEntryPanel that initGraphics builds; subclasses supply
 * isTechnicianMessage and sendMessage.
 */
public abstract class ChatPanel implements ChatEntryPanel.ChatEntryListener {

	private GbPanel rootComponent = new GbPanel();

	/**
	 * getScaledAvatar fits images into these bounds less 2 pixels, doubled on Retina; if scale(48)
	 * returns 48, the bound is 46, or 92 on Retina.
	 */
	private static final int AVATAR_WIDTH = QuaneVikLookAndFeel.scale(48);
	private static final int AVATAR_HEIGHT = QuaneVikLookAndFeel.scale(48);
	private static final int AVATAR_BORDER_WIDTH = 1;

	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Plain-text transcript that is appended alongside every bubble; getChatText returns its full
	 * text.
	 */
	private StyledDocument chat_doc = new DefaultStyledDocument();
	/**
	 * Set only by addMessage, so a chat holding nothing but date stamps or notifications makes
	 * getChatText return "".
	 */
	private boolean hasChatContent = false;
	/**
	 * Most recent ChatBubble, which addMessage may extend; BubbleAdder clears it when any other
	 * non-typing bubble is added, so a message after a notification starts a fresh bubble.
	 */
	ChatBubble lastBubble = null;
	protected JPanel chat_panel_top = new JPanel();
	protected JPanel chat_panel_bottom = new JPanel();

	protected JPanel chatWindowFiller = new JPanel();
	protected GbPanel chatWindow = new GbPanel();
	protected JScrollPane chat_scroll = new JScrollPane(chatWindow);
	private JLabel headerLabel;
	protected RootPaneContainer rpc;
	private boolean showAvatars = true;

	/**
	 * Keyed by display name, but addMessage looks avatars up by the message's user name, so the
	 * two must match; a failed decode stores null, which ChatBubble treats as no avatar.
	 */
	private HashMap<String, BufferedImage> displayNameToAvatarMap = new HashMap<String, BufferedImage>();
	private JLabel warningLabel;
	private JPanel warningPanel;
	protected String displayName;
	protected JPanel chatEntryCardPanel;
	protected CardLayout chatEntryCardLayout;
	protected ChatEntryPanel chatEntryPanel;
	protected int chatPanelWidth = 0;
	/**
	 * Created and started on the first scrollToBottom call and then reused.
	 */
	ScrollDownThread scroller;

	/**
	 * Any failure, including bytes ImageIO cannot decode (read returns null and scaling then
	 * throws), still records the name with a null avatar.
	 */
	public void setAvatar(byte[] avatarBytes, String username, String displayName) {
		try {
			BufferedImage technicianAvatar = ImageIO.read(new ByteArrayInputStream(avatarBytes));
			technicianAvatar = getScaledAvatar(technicianAvatar);
			displayNameToAvatarMap.put(displayName, technicianAvatar);
			System.out.println("[ChatPanel] Set avatar for " + displayName);
		}
		catch (Throwable e) {
			displayNameToAvatarMap.put(displayName, null);
			e.printStackTrace();
		}
	}

	/**
	 * Only shrinks: an image already inside the bound is returned as is, while for example a
	 * 200x100 image against a 92 bound is scaled down to fit.
	 */
	private BufferedImage getScaledAvatar(BufferedImage image) {
		int factor = 1;
		if (OS.isOSXRetina())
			factor = 2;

		int iw = image.getWidth(null);
		int ih = image.getHeight(null);
		int widthBound = factor * (AVATAR_WIDTH-2);
		int heightBound = factor * (AVATAR_HEIGHT-2);

		widthBound = Math.max(0, widthBound);
		heightBound = Math.max(0, heightBound);
		// Guards against a non-positive bound, which would otherwise be passed on to the scaler.
		if (widthBound == 0 || heightBound == 0)
			return image;

		if (widthBound >= iw && heightBound >= ih)
			return image;
		else
			return ImageHelper.scaleDownToFitInside(image, widthBound, heightBound, false);
	}

	public String getChatText() {
		if (!hasChatContent) {
			System.out.println("[ChatPanel] No chat content, so returning the empty string");
			return "";
		}
		try {
			System.out.println("[ChatPanel] Returning " + chat_doc.getLength() + " of chat text");
			return chat_doc.getText(0, chat_doc.getLength());
		}
		catch (BadLocationException t) {
			t.printStackTrace();
			return "";
		}
	}

	/**
	 * Waits up to 50 ms per pass or until notified; when a scroll is requested it posts 50
	 * scroll-to-maximum requests 10 ms apart, about half a second, so content laid out after the
	 * first request still ends at the bottom.
	 */
	class ScrollDownThread extends Thread {
		final Object lock = new Object();
		boolean scrollDown = true;

		public void run() {
			while (true) {
				synchronized(lock) {
					try {
						lock.wait(50);
					} catch (InterruptedException e) {}
				}

				if (scrollDown) {
					for (int i=0;i<50;i++) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								chat_scroll.getVerticalScrollBar().setValue(chat_scroll.getVerticalScrollBar().getMaximum());
							}
						});
					}
					// Cleared after the burst so the loop goes back to idle polling until
					// scrollToBottom sets it again.
					scrollDown = false;
				}
			}
		}
	}
	/**
	 * Sets the flag and notifies under the thread's lock, which wakes it early instead of waiting
	 * out the 50 ms poll.
	 */
	public void scrollToBottom() {
		if (scroller == null) {
			scroller = new ScrollDownThread();
			scroller.start();
		}
		synchronized(scroller.lock) {
			scroller.scrollDown = true;
			scroller.lock.notify();
		}
	}

	public BufferedImage getTechnicianAvatar(String displayName) {
		return displayNameToAvatarMap.get(displayName);
	}
	/**
	 * Field initializers such as typingBubble have already run here; initStyles must come before
	 * initGraphics because initGraphics adds the first date stamp using attr_plain.
	 */
	public ChatPanel(
			RootPaneContainer rpc, String displayName,
			boolean showAvatars
	) {
		this.rpc = rpc;
		this.displayName = displayName;
		this.showAvatars = showAvatars;

		initStyles();
		initGraphics();
		initEventHandling();
	}

	public void setFinishListener() {
	}
	/**
	 * Read once in initGraphics when ChatEntryPanel is built, so an override only matters during
	 * construction.
	 */
	protected boolean showNotifyButton() {
		return false;
	}

	/**
	 * The highlight thread starts itself from its own constructor.
	 */
	public void highlightLastMessage() {
		if (lastBubble != null) {
			new MessageHighlightThread(lastBubble);
		}
	}
	/**
	 * Fades the bubble background from its starting color to white in 15 steps 30 ms apart, about
	 * 450 ms. At step 1 the red is (int)(227 + 28/15) = 228, the green (int)(80 + 175/15) = 91 and
	 * the blue (int)(79 + 176/15) = 90.
	 */
	class MessageHighlightThread extends Thread {
		private ChatBubble bubble;

		public MessageHighlightThread(ChatBubble bubble) {
			this.bubble = bubble;
			start();
		}
		public void run() {
			int steps = 15;
			int rStart = 227;
			int gStart = 80;
			int bStart = 79;
			double rStep = (255.0 - rStart)/steps;
			double gStep = (255.0 - gStart)/steps;
			double bStep = (255.0 - bStart)/steps;

			for (int i=1;i<=steps;i++) {
				int r = (int) ((rStep * i) + rStart);
				int g = (int) ((gStep * i) + gStart);
				int b = (int) ((bStep * i) + bStart);
				// Forces exact white on the last step, since truncating the floating-point sums
				// could leave a channel at 254.
				if (i == steps) {
					b = 255;
					g = 255;
					r = 255;
				}
				// A fresh Color each iteration, so each queued Runnable paints its own step.
				Color c = new Color(r,g,b);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						bubble.setBackground(c);
						bubble.repaint();
					}
				});

				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Lays out the root as a top area (header plus scrolling bubble grid) over a bottom area
	 * holding the entry panel in a card layout, then adds the opening date stamp.
	 */
	protected void initGraphics() {
		rootComponent.setOpaque(false);

		JPanel topBottomPanel = new JPanel(new BorderLayout());
		topBottomPanel.add(chat_panel_top, BorderLayout.CENTER);
		topBottomPanel.add(chat_panel_bottom, BorderLayout.SOUTH);
		rootComponent.add(topBottomPanel, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,0,0,0));

		chatEntryCardLayout = new CardLayout();
		chatEntryCardPanel = new JPanel(chatEntryCardLayout);
		chatEntryPanel = new ChatEntryPanel(showNotifyButton(), this);
		chatEntryPanel.setBackground(getEntryPanelBackground());
		// The entry panel is the card named "OK".
		chatEntryCardPanel.add(chatEntryPanel.getRootComponent(), "OK");

		headerLabel = new JLabel(Language.get("CHAT_TITLE"), SwingConstants.CENTER);

		warningLabel = new JWrapLabel("<html>" + Language.get("CHAT_WARNING_BLANKED") + "</html>");
		warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
		warningLabel.setForeground(Color.white);



		// Hidden until setWarningLabelVisible(true) is called.
		warningPanel = new JPanel(new GridLayout(1,1));
		warningPanel.setBackground(new Color(169,82,82));
		warningPanel.add(warningLabel);
		warningPanel.setVisible(false);
		GbPanel headerPanel = new GbPanel(new ScaledInsets(0,0,0,0));


		headerPanel.add(headerLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		headerPanel.add(warningPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);


		chat_panel_top.setLayout(new BorderLayout());
		chat_panel_top.add(BorderLayout.NORTH, headerPanel);
		chat_panel_top.add(BorderLayout.CENTER, chat_scroll);
		// Keeps the typing bubble's label width tied to the panel width so typing text lays out
		// inside the visible area.
		chat_panel_top.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				chatPanelWidth = chat_panel_top.getWidth();
				typingBubble.setMaxWidth(chatPanelWidth);
			}
		});

		chat_panel_bottom.setLayout(new BorderLayout());
		chat_panel_bottom.add(BorderLayout.CENTER, chatEntryCardPanel);



		chat_scroll.setBorder(SHBorderFactory.createMatteBorder(1,0,1,0,SHStyle.BORDER_COLOR));
		chatWindowFiller.setBackground(Color.white);

		chat_scroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		chat_scroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);

		// Runs last, after the grid and scroll pane exist; on the event thread the bubble is added
		// at once, otherwise it is queued.
		addInitialDateStampToChat();
	}
	protected void addComponentsToChatEntryPanel() {
	}

	/**
	 * Hops to the event thread and revalidates, so the header grows or shrinks as the warning
	 * appears or goes away.
	 */
	public void setWarningLabelVisible(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				warningPanel.setVisible(visible);
				chat_panel_top.validate();
				chat_panel_top.repaint();
			}
		});
	}

	/**
	 * A null title hides the header label instead of showing empty text.
	 */
	public void setTitle(String title) {
		if (title != null) {
			headerLabel.setVisible(true);
			headerLabel.setText(title);
		}
		else
			headerLabel.setVisible(false);
	}

	protected Color getEntryPanelBackground() {
		return SHStyle.PANEL_BACKGROUND_BLUE;
	}

	private void addInitialDateStampToChat() {
		addNotificationMessageToChat(DateFormatterUtil.formatChatDateFull(System.currentTimeMillis()) + "\n\n");
	}

	IsTypingBubble typingBubble = new IsTypingBubble();
	/**
	 * Checks the scroll position before changing the text, so the view follows only when the user
	 * was already at the bottom. The hide thread starts on the first call and is only given a new
	 * deadline on later ones.
	 */
	public void updateIsTyping(String message) {
		boolean end = isVerticalScrollerAtBottom();

		typingBubble.setMessage(message);

		if (end) {
			scrollToBottom();
		}
		synchronized (typingBubbleLock) {
			if (typingBubbleThread == null) {
				typingBubbleThread = new HideTypingBubbleThread();
				typingBubbleThread.start();
			}
			else
				typingBubbleThread.touch();
		}
	}
	/**
	 * Guards typingBubbleThread, which both updateIsTyping and addMessage reset.
	 */
	final Object typingBubbleLock = new Object();
	HideTypingBubbleThread typingBubbleThread = null;
	/**
	 * Clears the typing text once two seconds pass with no touch. Started at t=0 and touched at
	 * t=1500, the deadline moves to 3500: the first sleep ends at 2000 and the loop sleeps 1500
	 * more. After clearing, it nulls the field so the next typing update starts a new thread.
	 */
	public class HideTypingBubbleThread extends Thread {
		private long targetTime;
		public void touch() {
			targetTime = System.currentTimeMillis() + 2000;
		}
		public void run() {
			touch();
			try {
				while (System.currentTimeMillis() < targetTime) {
					long timeToSleep = Math.max(targetTime - System.currentTimeMillis(), 0);
					Thread.sleep(timeToSleep);
				}
			} catch (InterruptedException e) {}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronized (typingBubbleLock) {
						clearTypingBubble();
						typingBubbleThread = null;
					}
				}
			});
		}
	}

	/**
	 * Shows a centered MessageBubble and copies the text into the transcript; it does not set
	 * hasChatContent, and any failure is only printed.
	 */
	protected void addNotificationMessageToChat(String message) {
		try {
			MessageBubble dateBubble = new MessageBubble(message);
			addBubbleToChatWindow(dateBubble);
			chat_doc.insertString(chat_doc.getLength(), message, attr_plain);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the grid rows as [bubbles..., typingBubble, chatWindowFiller]. The filler's weighty of
	 * 1000 takes the spare height so the bubbles stay at the top.
	 */
	class BubbleAdder implements Runnable {
		private JComponent bubble;

		public BubbleAdder(JComponent bubble) {
			this.bubble = bubble;
		}
		public void run() {
			if (bubble instanceof IsTypingBubble)
				chatWindow.remove(bubble);
			else if (bubble instanceof ChatBubble) {
				// A ChatBubble becomes the target that addMessage may extend with later messages.
				lastBubble = (ChatBubble) bubble;
			}
			else
				lastBubble = null;
			// With date stamp, typing bubble and filler present, the count is 3 and drops to 1, so
			// the new bubble goes to row 1, typing to 2 and filler to 3. An empty grid, as at
			// start or after clearMessages, puts them at rows 0, 1 and 2.
			int currentComponentCount = chatWindow.getComponentCount();
			if (currentComponentCount > 0) {
				chatWindow.remove(chatWindowFiller);
				currentComponentCount--;
				chatWindow.remove(typingBubble);
				currentComponentCount--;
			}
			chatWindow.add(bubble, 0, currentComponentCount++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			chatWindow.add(typingBubble, 0, currentComponentCount++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			chatWindow.add(chatWindowFiller, 0, currentComponentCount++, 1, 1, 1, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			chatWindow.revalidate();
			chatWindow.repaint();
		}
	}

	/**
	 * Runs inline on the event thread so a caller there sees the grid updated at once; from other
	 * threads the addition is queued.
	 */
	private void addBubbleToChatWindow(final JComponent bubble) {
		BubbleAdder adder = new BubbleAdder(bubble);
		if (SwingUtilities.isEventDispatchThread())
			adder.run();
		else
			SwingUtilities.invokeLater(adder);
	}

	public StyledDocument getChatDocument() {
		return chat_doc;
	}

	/**
	 * Runs on the event thread, so the date stamp it re-adds goes through BubbleAdder inline, onto
	 * the just-emptied grid and document.
	 */
	public void clearMessages() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lastBubble = null;
				chatWindow.removeAll();
				try {
					chat_doc.remove(0, chat_doc.getLength());
				} catch (Exception e) {
					Debugger.error("problem removing messages", e);
				}
				addInitialDateStampToChat();
				repaintChatWindow();
			}
		});
	}

	/**
	 * The flag is set on the caller's thread; all UI and document work is queued to the event
	 * thread. Any pending typing text is cleared first.
	 */
	public void addMessage(final String user_name, final String host_name, final String message) {
		hasChatContent = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean atTheEnd = isVerticalScrollerAtBottom();
				boolean isTechnician = isTechnicianMessage(user_name, host_name);
				try {
					synchronized (typingBubbleLock) {
						clearTypingBubble();
						typingBubbleThread = null;
					}
					// Merges into the last bubble only for the same user name within 60,000 ms of
					// that bubble's latest message; a second message 30 s later is appended, one
					// 90 s later gets a new bubble.
					boolean useLastBubble = lastBubble != null && lastBubble.username.equals(user_name);
					useLastBubble = useLastBubble && System.currentTimeMillis() - lastBubble.lastMessageTime < 1 * 60 * 1000;
					if (useLastBubble) {
						lastBubble.appendMessage(message);
					}
					else {
						BufferedImage technicianAvatar = getTechnicianAvatar(user_name);
						ChatBubble bubble = new ChatBubble(user_name, technicianAvatar, message, isTechnician);
						addBubbleToChatWindow(bubble);
						// Only a new bubble writes a header line into the transcript: a newline,
						// the time, five spaces and the user name, then a newline.
						chat_doc.insertString(chat_doc.getLength(), "\n" + DateFormatterUtil.formatChatTime(System.currentTimeMillis()), isTechnician ? attr_hname_local : attr_hname_remote);
						chat_doc.insertString(chat_doc.getLength(), "     " + user_name, isTechnician ? attr_uname_local : attr_uname_remote);
						chat_doc.insertString(chat_doc.getLength(), "\n", isTechnician ? attr_hname_local : attr_hname_remote);
					}
					if (atTheEnd)
						scrollToBottom();

					// Every message, merged or not, becomes a tab-indented transcript line.
					chat_doc.insertString(chat_doc.getLength(), "\t" + message + "\n", isTechnician ? attr_message_local : attr_message_remote);

				} catch (Throwable e) {
					if (CentralDebugging.CHAT_VERBOSE)
						System.out.println("[Chat] Error adding message " + e.getMessage());
					e.printStackTrace();
					Debugger.error("problem adding message", e);
				}
			}
		});
	}

	/**
	 * Uses the single-space text the typing bubble starts with.
	 */
	private void clearTypingBubble() {
		typingBubble.timeLabel.setText(" ");
		typingBubble.timeLabel.repaint();
	}
	/**
	 * At the bottom only on exact equality: with maximum 1000 and visible amount 300, a value of
	 * 700 is true and 699 is false.
	 */
	protected boolean isVerticalScrollerAtBottom() {
		JScrollBar vbar = chat_scroll.getVerticalScrollBar();
		boolean end = vbar.getMaximum() == vbar.getValue() + vbar.getVisibleAmount();
		return end;
	}

	/**
	 * Its answer picks the local or remote styles, the bubble color, alignment, the name label and
	 * how the avatar is built.
	 */
	protected abstract boolean isTechnicianMessage(String userName, String hostName);

	public void notifyKeyTyped() {
	}

	/**
	 * Called last by the constructor; the default does nothing.
	 */
	protected void initEventHandling() {
	}

	public void invokeNotifyMessage() {
	}

	/**
	 * Most of these are replaced in initStyles by clones of attr_plain.
	 */
	SimpleAttributeSet attr_plain = new SimpleAttributeSet();

	SimpleAttributeSet attr_date = new SimpleAttributeSet();
	SimpleAttributeSet attr_message_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_message_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_uname_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_uname_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_hname_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_hname_remote = new SimpleAttributeSet();

	SimpleAttributeSet attr_tiny = new SimpleAttributeSet();
	SimpleAttributeSet attr_underline_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_underline_remote = new SimpleAttributeSet();
	/**
	 * Each clone of attr_plain inherits its scaled 12-point black SansSerif, then overrides color
	 * or size.
	 */
	protected void initStyles() {
		StyleConstants.setFontSize(attr_plain, QuaneVikLookAndFeel.scale(12));
		StyleConstants.setBold(attr_plain, false);
		StyleConstants.setItalic(attr_plain, false);
		StyleConstants.setForeground(attr_plain, Color.black);
		StyleConstants.setFontFamily(attr_plain, "SansSerif");

		attr_tiny = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setFontSize(attr_tiny, QuaneVikLookAndFeel.scale(6));

		attr_date = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_date, Color.DARK_GRAY);
		StyleConstants.setAlignment(attr_date, StyleConstants.ALIGN_CENTER);

		attr_message_local = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_message_local, Color.blue.darker().darker());

		attr_uname_local = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_uname_local, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		StyleConstants.setFontSize(attr_uname_local, SHStyle.smallFont.getSize());

		attr_hname_local = (SimpleAttributeSet) attr_plain.clone();
		// attr_underline_local is not a clone, so it carries only underline and color; addMessage
		// applies it with replace set to false, so it layers onto the message style.
		StyleConstants.setUnderline(attr_underline_local, true);
		StyleConstants.setForeground(attr_underline_local, SHStyle.EXAMPLE_TEXT_COLOR);

		attr_message_remote = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_message_remote, Color.DARK_GRAY.darker());

		attr_uname_remote = (SimpleAttributeSet) attr_plain.clone();
		StyleConstants.setForeground(attr_uname_remote, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		StyleConstants.setFontSize(attr_uname_remote, SHStyle.smallFont.getSize());

		attr_hname_remote = (SimpleAttributeSet) attr_plain.clone();

		// The remote underline copies the local one, so both carry the underline.
		attr_underline_remote = (SimpleAttributeSet) attr_underline_local.clone();
		StyleConstants.setForeground(attr_underline_remote, SHStyle.EXAMPLE_TEXT_COLOR);
	}

	/**
	 * Takes the text out of the entry panel before handing it to the subclass.
	 */
	public void invokeSendMessage() {
		String message = chatEntryPanel.removeEnteredText();
		sendMessage(message);
	}

	protected abstract void sendMessage(String message);

	public void setEnabled(boolean b) {
		chat_panel_top.setEnabled(b);
		chat_panel_bottom.setEnabled(b);
		chatEntryPanel.setEnabled(b);
	}

	/**
	 * Reuses MessageBubble's centered label as the typing text, in a smaller font.
	 */
	class IsTypingBubble extends MessageBubble {
		public IsTypingBubble() {
			super(" ");
			timeLabel.setFont(SHStyle.smallerFont);
		}

		/**
		 * Sets the label width to the chat panel width less scale(40).
		 */
		public void setMaxWidth(int chatPanelWidth) {
			SwingUtil.setWidth(timeLabel, chatPanelWidth - QuaneVikLookAndFeel.scale(40));
		}

		/**
		 * Updates directly on the event thread, otherwise queues the update.
		 */
		public void setMessage(final String message) {
			if (SwingUtilities.isEventDispatchThread()) {
				timeLabel.setText(message);
				timeLabel.repaint();
			}
			else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						timeLabel.setText(message);
						timeLabel.repaint();
					}
				});
			}
		}
	}

	/**
	 * Centered small label on white with scaled 5-pixel insets, used for date stamps and
	 * notifications.
	 */
	class MessageBubble extends GbPanel {
		protected JLabel timeLabel;
		public MessageBubble(String message) {
			setBackground(Color.white);
			timeLabel = new JLabel(message);
			timeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			timeLabel.setFont(SHStyle.smallFont);
			timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
			add(timeLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5,5,5,5));
		}
	}
	private void repaintChatWindow() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				chatWindow.repaint();
			}
		});
	}

	/**
	 * The user name is shown through an "<html>" label, so markup characters are escaped to show
	 * literally: "a<b" becomes "a&lt;b", and null becomes "".
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts a word that java.net.URL parses, which needs a known scheme such as http:; anything
	 * else must match URLPATTERN across the whole word.
	 */
	private static boolean isURL(String potentialURL) {
		try {
			new URL(potentialURL);
			return true;
		} catch (Throwable t) {
			return URLPATTERN.matcher(potentialURL).matches();
		}
	}

	private static final LinkController LINKCONTROLLER = new LinkController();
	/**
	 * Compiled case-insensitive in free-spacing mode; isURL calls matches(), so only whole words
	 * count.
	 */
	private static final String PATTERN_STRING = "(?xi)\\b((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\\\".,<>?]))";
	public static Pattern URLPATTERN =
			Pattern.compile(PATTERN_STRING , Pattern.CASE_INSENSITIVE);

	/**
	 * Shows one speaker's run of consecutive messages; chatBubbleDoc holds their text and
	 * lastMessageTime sets the merge window.
	 */
	class ChatBubble extends GbPanel {
		private StyledDocument chatBubbleDoc = new DefaultStyledDocument();
		/**
		 * Reports a fixed preferred width of scale(50) so long text does not force a wide row; the
		 * HORIZONTAL fill in initUI stretches it to the space available.
		 */
		private JTextPane chatBubbleTextPane = new JTextPane(chatBubbleDoc) {
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = QuaneVikLookAndFeel.scale(50);
				return dim;
			}
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
			}
		};
		private AvatarPanel avatarPanel;
		private JLabel timeLabel;
		private boolean localUser;
		private String username;
		private boolean isTechnician;
		private JLabel nameLabel;
		private long lastMessageTime;

		/**
		 * Passes the color to avatar, time label and text pane so a highlight fade recolors the
		 * whole bubble. The checks matter because avatarPanel stays null without an avatar, and
		 * the constructor calls this before timeLabel is assigned.
		 */
		public void setBackground(Color c) {
			super.setBackground(c);
			if (avatarPanel != null)
				avatarPanel.setBackground(c);
			if (timeLabel != null)
				timeLabel.setBackground(c);
			if (chatBubbleTextPane != null)
				chatBubbleTextPane.setBackground(c);
		}

		/**
		 * Technician bubbles are white and the others use the blue chat background.
		 */
		public ChatBubble(String username, Image avatar, String message, boolean isTechnician) {
			this(username, avatar, message, isTechnician ? Color.white : SHStyle.CHAT_BACKGROUND_COLOR_BLUE, isTechnician);
		}
		/**
		 * localUser keeps the technician flag so appendMessage styles later messages the same way.
		 */
		private ChatBubble(String username, Image avatar, String message,  Color bgColor, boolean isTechnician) {
			this.username = username;
			this.localUser = isTechnician;
			try {
				addMessage(message, isTechnician);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			// An avatar panel exists only with a decoded image and showAvatars on; for a
			// non-technician the decoded image is not handed to it.
			if (avatar != null && showAvatars) {
				if (isTechnician) {
					avatarPanel = new AvatarPanel(AVATAR_WIDTH, AVATAR_HEIGHT, avatar, ImageLoader.getAsImage("images/svg/users/technician.svg,48"), null);
				}
				else {
					avatarPanel = new AvatarPanel(AVATAR_WIDTH, AVATAR_HEIGHT, null, ImageLoader.getAsImage("images/svg/users/technician.svg,48"), null);
					avatarPanel.setBackground(bgColor);
				}

			}
			setBackground(bgColor);


			chatBubbleTextPane.setFont(SHStyle.normalFont);
			chatBubbleTextPane.setEditable(false);
			chatBubbleTextPane.setBackground(bgColor);
			chatBubbleTextPane.addMouseListener(LINKCONTROLLER);
			timeLabel = new JLabel(DateFormatterUtil.formatChatTime(System.currentTimeMillis()));
			timeLabel.setFont(SHStyle.smallFont);

			this.isTechnician = isTechnician;
			// Escaped HTML name, visible only for technicians, and initUI places it only for them.
			nameLabel = new JWrapLabel("<html>" + escapeHtml(username));
			nameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			nameLabel.setFont(SHStyle.smallFont);
			nameLabel.setVisible(isTechnician);


			// NEVER_UPDATE keeps the caret still as text is inserted, so changes to the document
			// do not scroll the view to the caret.
			DefaultCaret caret = (DefaultCaret)chatBubbleTextPane.getCaret();
			caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			initUI();
		}
		/**
		 * Inserts the text, then underlines each whitespace-separated word that passes isURL. The
		 * offset is the bubble's old length plus the word's first index in the message: after 10
		 * existing characters, a URL word at index 4 is underlined from 14.
		 */
		private void addMessage(String message, boolean local) throws BadLocationException {
			this.lastMessageTime = System.currentTimeMillis();
			int originalStartIndex = chatBubbleDoc.getLength();
			chatBubbleDoc.insertString(chatBubbleDoc.getLength(), message, local ? attr_message_local : attr_message_remote);

			String[] words = message.split("\\s");
			for (int i=0;i<words.length;i++) {
				boolean isURL = isURL(words[i]);
				if (isURL) {
					int indexOf = message.indexOf(words[i]);
					chatBubbleDoc.setCharacterAttributes(originalStartIndex+indexOf, words[i].length(), local ? attr_underline_local : attr_underline_remote, false);
				}
			}
		}

		/**
		 * Two newlines in the 6-point tiny style add a small gap. Because addMessage refreshes
		 * lastMessageTime, a steady stream from one sender keeps extending the one-minute merge
		 * window.
		 */
		public void appendMessage(String newMessage) {
			try {
				chatBubbleDoc.insertString(chatBubbleDoc.getLength(), "\n\n", attr_tiny);
				addMessage(newMessage, localUser);
				repaintBubble();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		private void repaintBubble() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ChatBubble.this.repaint();
				}
			});
		}

		/**
		 * Technician bubbles put the avatar in column 0 across two rows, the name and time in row
		 * 0 and the text in row 1; other bubbles add only the avatar and the right-aligned text,
		 * with no time label.
		 */
		private void initUI() {
			SimpleAttributeSet aSet = new SimpleAttributeSet();
			StyleConstants.setLineSpacing(aSet, 0.3F);
			if (!isTechnician)
				StyleConstants.setAlignment(aSet, StyleConstants.ALIGN_RIGHT);
			chatBubbleTextPane.setParagraphAttributes(aSet, false);

			int topGap = QuaneVikLookAndFeel.scale(5);
			int leftGap =  QuaneVikLookAndFeel.scale(10);

			int X = 0;
			if (avatarPanel != null) {
				avatarPanel.setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR_LIGHT));
				add(avatarPanel, X++, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(topGap, leftGap, 0,  QuaneVikLookAndFeel.scale(10)));
				// The avatar's right inset already gives the spacing, so later cells drop the left
				// gap.
				leftGap = 0;
			}
			if (isTechnician) {
				add(nameLabel, X, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(topGap, leftGap, 0, 0));
				add(timeLabel, X+1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(topGap, 0, 0,  QuaneVikLookAndFeel.scale(10)));
				add(chatBubbleTextPane, X, 1, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(topGap- QuaneVikLookAndFeel.scale(2),
								leftGap - QuaneVikLookAndFeel.scale(3),
								topGap- QuaneVikLookAndFeel.scale(2),
								QuaneVikLookAndFeel.scale(10)));
			}
			else {
				add(chatBubbleTextPane, X, 1, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(topGap,
								leftGap - QuaneVikLookAndFeel.scale(3),
								topGap - QuaneVikLookAndFeel.scale(3),
								QuaneVikLookAndFeel.scale(10)));

			}
		}


	}
	/**
	 * One shared instance serves every bubble's text pane. A click resolves to the
	 * whitespace-delimited word around the clicked offset and opens it if isURL accepts it.
	 */
	private static class LinkController extends MouseAdapter implements
	MouseMotionListener {
		public void mouseClicked(MouseEvent event) {

			JTextPane editor = (JTextPane) event.getSource();
			if (!editor.isEditable()) {
				Point pt = new Point(event.getX(), event.getY());
				int pos = editor.viewToModel(pt);
				String text = editor.getText();

				if(pos >= 0 && pos < text.length()) {

					//find where the hyperlink begins.
					int firstSpace = -1;
					int lastSpace = -1;
					// Scans back to the nearest whitespace; in "open X now", clicking inside X
					// stops at the space at index 4, so the word starts at 5.
					for (int i=pos;i>=0;i--) {
						if (Character.isWhitespace(text.charAt(i))) {
							// link starts after this char
							firstSpace = i+1;
							break;
						}
					}
					if (firstSpace == -1)
						firstSpace = 0;
					// find where it ends
					for (int i=pos;i<text.length();i++) {
						if (Character.isWhitespace(text.charAt(i))) {
							lastSpace = i;
							break;
						}
					}
					if (lastSpace == -1)
						lastSpace = text.length();

					// A click on whitespace stops both scans at pos, making start = pos + 1 > end,
					// so nothing opens.
					if (firstSpace >= lastSpace)
						return;

					try {
						String url = text.substring(firstSpace, lastSpace);
						if (isURL(url)) {
							try {
								Browser.openURL(new URL(url));
								return;
							} catch (MalformedURLException ex) {
								try {
									Browser.openURL(new URL("http://" + url));
									return;
								}
								catch (Exception exx) {
									exx.printStackTrace();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						}

					} catch (Throwable t) {
						System.out.println("Text = " + text + " First=" + firstSpace + " Last=" + lastSpace);
						t.printStackTrace();
					}

				}
			}
		}

		/**
		 * Only clicks act; motion events are ignored.
		 */
		public void mouseDragged(MouseEvent e) { }
		public void mouseMoved(MouseEvent e) { }
	}
	public void setInputEnabled(boolean b) {
		chatEntryPanel.setInputEnabled(b);
	}
}
