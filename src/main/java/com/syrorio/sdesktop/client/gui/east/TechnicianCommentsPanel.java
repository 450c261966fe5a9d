/*
 * Holds a free-text comments area for the technician and sends its text through the controller
 * after a delay. Each key release records the current text under LOCK, and only the first release
 * since the last send schedules commentsSender to run 3 seconds later. When it runs, the sender
 * takes and clears the pending text under the same lock and sends that single copy, so a burst of
 * typing results in one send. Clicking the empty placeholder focuses the area, and losing focus
 * with no text switches back to the placeholder.
 */
package com.syrorio.sdesktop.client.gui.east;

import com.syrorio.sdesktop.SimpleDesktopThreadPool;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.shelp.common.Language;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import utils.swing.components.NoContentsInfoClickPanel;
import utils.swing.customlaf.SHBorderFactory;

public class TechnicianCommentsPanel {

	private ReconnectableClientController clientController;
	private final Object LOCK = new Object();
	/**
	 * Null means no send is scheduled; keyReleased checks this to decide whether to schedule one.
	 */
	private String commentsToSend = null;

	private NoContentsInfoClickPanel rootComponent;
	private JScrollPane pane = new JScrollPane();
	private JTextArea commentsArea = new JTextArea();

	public TechnicianCommentsPanel(ReconnectableClientController clientController) {
		this.clientController = clientController;
		initUI();
	}

	private void initUI() {
		rootComponent = new NoContentsInfoClickPanel(Language.get("HISTORY_SESSION_COMMENTS"), null) {
			@Override
			protected void handleClick() {
				super.handleClick();
				SwingUtilities.invokeLater(() -> commentsArea.requestFocus());
			}
		};
		rootComponent.setSubText(Language.get("COMMENTS_DESC"));
		rootComponent.setNoContentsBorder(SHBorderFactory.createEmptyBorder(20,20,20,20));
		
		commentsArea.setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
		commentsArea.setLineWrap(true);
		commentsArea.setWrapStyleWord(true);

		commentsArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				synchronized (LOCK) {
					// only schedule a send if none is pending; the pending one picks up the latest text
					boolean spawnThread = commentsToSend == null;
					commentsToSend = commentsArea.getText();
					if (spawnThread) {
						SimpleDesktopThreadPool.INSTANCE.runAfterSecondsDelay(commentsSender, 3L);
					}
				}
			}
		});
		commentsArea.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (getComments().length() == 0) {
					rootComponent.setHasContents(false);
				}
			}
		});

		pane.setViewportView(commentsArea);
		pane.setBorder(null);

		rootComponent.setContentsPanel(pane);
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public String getComments() {
		return commentsArea.getText();
	}

	private Runnable commentsSender = () -> {
		String newComments;
		synchronized (LOCK) {
			newComments = commentsToSend;
			commentsToSend = null;
		}
		clientController.getController().sendTechnicianComments(newComments);
	};
}
