/*
 * Shows a dialog where the user can tick "add" and/or "remove" and enter an address for each,
 * checking every entered address in the background and marking it with a tick or warning icon.
 * showDialog builds the layout and waits on the dialog. Once it returns, it copies the full
 * address of each ticked side into addURL or removeURL, which the getters return. Each key release
 * in either field re-evaluates the OK button and queues a save on saverUtil, whose performSave
 * callback calls testURLs. testURLs starts one TestThread per ticked, valid side, and the thread
 * clears its own slot under the dialog's monitor when it finishes.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.VersionUtil;
import com.syrorio.sgateway.ui.ServerProtocolChoicePanel;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.AutoFetchURL;

import utils.progtools.SaverUtil;
import utils.progtools.AutoFetchURL.URLConnectionHandler;
import utils.progtools.net.URLParser;
import utils.stream.StreamUtils;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.DialogShortcutKeyListener;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.icons.EmptyIcon;
import utils.swing.layout.GbPanel;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class AddRemoveURLDialog extends OKCancelDialogPanel implements SaverUtil.SaveListener
{
	ServerProtocolChoicePanel addField;
	ServerProtocolChoicePanel removeField;

	private String addURL=null;
	private String removeURL=null;

	private JCheckBox addCheckBox;
	private JCheckBox removeCheckBox;

	/**
	 * The listener passed here is this dialog, so queued saves end up in performSave and start the
	 * address tests.
	 */
	private SaverUtil saverUtil=new SaverUtil("MigrationDialog", 1000, this, false);

	private JLabel addStatusLabel;
	private JLabel removeStatusLabel;

	/**
	 * Holds at most one running test per side; null means no test is running, so a new one may be
	 * started. testURLs sets these and the thread's own finally block clears them, both while
	 * holding the dialog's monitor.
	 */
	private TestThread addTestThread;
	private TestThread removeTestThread;

	public AddRemoveURLDialog()
	{
		super(Language.get("SG_CONFIGURE_MIGRATE"), Language.get("CANCEL"));
		setTitle(Language.get("MIGRATE_DIALOG_DESC"), false);
	}

	public void showDialog(RootPaneContainer rpc)
	{
		setIcon(TechnicianIcons.ACCESS_MIGRATE_DIALOG.get());
		AbstractGlassDialog dialog=new AbstractGlassDialog(rpc, 550, this);

		addField=new ServerProtocolChoicePanel(true, null, false, false, false);
		removeField=new ServerProtocolChoicePanel(true, null, false, false, false);
		JLabel addLabel=new JLabel(TechnicianIcons.ADD.get());
		JLabel removeLabel=new JLabel(TechnicianIcons.REMOVE.get());
		addCheckBox=new JCheckBox(Language.get("MIGRATE_ADD2"));
		removeCheckBox=new JCheckBox(Language.get("MIGRATE_REMOVE2"));
		addStatusLabel=new JLabel(new EmptyIcon(SHLF.scale(16)));
		removeStatusLabel=new JLabel(new EmptyIcon(SHLF.scale(16)));

		FixedWidthGbPanel parentPanel=new FixedWidthGbPanel();
		// Row counter for the grid: the add checkbox takes row 0 (spanning two columns), the add
		// label, field and status take row 1, the remove block takes rows 2 and 3, and the spacer
		// takes row 4.
		int Y=0;
		parentPanel.add(addCheckBox, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 5, 5, 5));
		parentPanel.add(addLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 15, 0, 10));
		parentPanel.add(addField.getRootComponent(), 1, Y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		parentPanel.add(addStatusLabel, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 10));

		parentPanel.add(removeCheckBox, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 5, 5, 5));
		parentPanel.add(removeLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 15, 0, 10));
		parentPanel.add(removeField.getRootComponent(), 1, Y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		parentPanel.add(removeStatusLabel, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 10));

		parentPanel.add(new GbPanel.SpacerPanel(), 0, Y++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);

		// Ticking or unticking shows or hides the label, field and status icon as one group, then
		// reinitDialogSize refits the dialog to the changed content.
		addCheckBox.addActionListener((e)->{
			addLabel.setVisible(addCheckBox.isSelected());
			addField.getRootComponent().setVisible(addCheckBox.isSelected());
			addStatusLabel.setVisible(addCheckBox.isSelected());
			dialog.reinitDialogSize();
		});
		removeCheckBox.addActionListener((e)->{
			removeLabel.setVisible(removeCheckBox.isSelected());
			removeField.getRootComponent().setVisible(removeCheckBox.isSelected());
			removeStatusLabel.setVisible(removeCheckBox.isSelected());
			dialog.reinitDialogSize();
		});

		// Everything below the checkboxes starts hidden, to match the unticked state.
		addLabel.setVisible(false);
		addField.getRootComponent().setVisible(false);
		removeLabel.setVisible(false);
		removeField.getRootComponent().setVisible(false);
		addStatusLabel.setVisible(false);
		removeStatusLabel.setVisible(false);

		setContent(parentPanel);
		dialog.setTitle(Language.get("MIGRATE_URL_TITLE"));

		addField.addKeyListener(new DialogShortcutKeyListener(dialog));
		removeField.addKeyListener(new DialogShortcutKeyListener(dialog));

		// Registering the dialog itself means keyReleased runs on every keystroke in either field,
		// which drives both OK enablement and the background tests.
		addField.addKeyListener(this);
		removeField.addKeyListener(this);

		// The OK state is only recomputed in keyReleased, so it stays disabled until the user
		// types into a field.
		setOkEnabled(false);

		//show dialog and fetch input values
		dialog.showDialog();
		// A side that is not ticked leaves its URL at null, so callers can tell "not requested"
		// apart from an address.
		if (addCheckBox.isSelected())
			addURL=addField.getFullAddress();
		if (removeCheckBox.isSelected())
			removeURL=removeField.getFullAddress();
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		super.keyReleased(e);
		setOkEnabled(isValid());
		saverUtil.queueSave();
	}

	/**
	 * A ticked side must hold a valid address, and at least one side must be ticked. For example,
	 * add ticked and valid with remove unticked gives true, while nothing ticked gives false.
	 */
	public boolean isValid()
	{
		if (addCheckBox.isSelected() && !addField.isValid())
			return false;
		if (removeCheckBox.isSelected() && !removeField.isValid())
			return false;
		return addCheckBox.isSelected()||removeCheckBox.isSelected();
	}

	public String getAddURL()
	{
		return addURL;
	}

	public String getRemoveURL()
	{
		return removeURL;
	}

	@Override
	public void performSave()
	{
		testURLs();
	}

	private void testURLs()
	{
		// Checking for a running thread and starting one happens under the same monitor the thread
		// uses when it clears its slot. Without that, a keystroke could start a second test for a
		// side that already has one running.
		synchronized (this)
		{
			if (addTestThread==null && addCheckBox.isSelected() && addField.isValid())
			{
				addTestThread=new TestThread(addField.getFullAddress(), addStatusLabel);
				addTestThread.start();
			}
			if (removeTestThread==null && removeCheckBox.isSelected() && removeField.isValid())
			{
				removeTestThread=new TestThread(removeField.getFullAddress(), removeStatusLabel);
				removeTestThread.start();
			}
		}
	}

	class TestThread extends Thread
	{
		private final String address;
		private final JLabel statusLabel;
		private String response; //recieved HTTP(S) response
		private String error; //HTTP(S) error message

		public TestThread(String address, JLabel statusLabel)
		{
			this.address=address;
			this.statusLabel=statusLabel;
		}

		/**
		 * Detects whether its a UDP or HTTP(S) address.
		 */
		@Override
		public void run()
		{
			try
			{
				// A case-sensitive "udp" prefix selects the UDP probe; every other address goes to
				// the HTTP probe.
				if (address.startsWith("udp"))
					testUDP();
				else
					testHTTP();
			}
			finally
			{
				// Clearing happens in finally so a test that throws still frees its slot. The
				// identity check means the thread only ever clears the slot it occupies.
				synchronized (AddRemoveURLDialog.this)
				{
					if (addTestThread==this)
						addTestThread=null;
					if (removeTestThread==this)
						removeTestThread=null;
				}
			}
		}

		/**
		 * Sends test UDP message to address.
		 */
		public void testUDP()
		{
			URLParser parser=new URLParser(address);
			// The test message is sent inside the UDPTestWait constructor. If connecting or
			// sending fails, the tester is already marked finished and not OK.
			UDPTestWait tester=new UDPTestWait(parser.getHostname(), parser.getPort(true));

			// Wait up to one second for a reply.
			for (int i=0; i<10; i++) //check every 100 ms 10 times (total 1 sec)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
				if (tester.finished)
					break;
			}
			//if no response after round 1, try to get a reply for four seconds.
			if (!tester.finished)
			{
				for (int i=0; i<16; i++) //check every 250 ms 16 times (total 4 sec)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (Exception e)
					{
					}
					if (tester.finished)
						break;
				}
			}

			// A timeout leaves workedOK false, so no reply within the wait gives the warning icon.
			if (tester.workedOK)
				statusLabel.setIcon(TechnicianIcons.TICK_SMALL.get());
			else
				statusLabel.setIcon(TechnicianIcons.WARNING_SMALL.get());
		}

		/** Tests the HTTP address address by querying the /version servlet */
		public void testHTTP()
		{
			try
			{
				System.out.println("[HTTPTest] Starting HTTP/S test against "+address);
				URL httpURLObject=new URL((address+"/version"));

				// Turns off caching and uses 5 s connect and read timeouts, so every test fetches
				// fresh data and a silent host cannot hang the thread.
				URLConnectionHandler handler=new URLConnectionHandler()
				{
					@Override
					public boolean initialiseURLConnection(URLConnection urlConnection)
					{
						super.initialiseURLConnection(urlConnection);
						urlConnection.setUseCaches(false);
						urlConnection.setReadTimeout(5000);
						urlConnection.setConnectTimeout(5000);
						return true;
					}
				};
				InputStream in=AutoFetchURL.getInputStreamAndHandleTLSDowngrade(httpURLObject, handler);

				response=StreamUtils.readAllAsStringUTF8(in);

				// A connection that is not an HttpURLConnection throws here, and any throwable in
				// this method ends in the warning icon.
				HttpURLConnection hc=(HttpURLConnection)handler.connection;
				if (hc.getErrorStream()!=null)
					error=StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
				else
					error="";

				// Only a trimmed body that VersionUtil accepts as a version gives the tick;
				// anything else falls through to the warning.
				response=response.trim();
				if (VersionUtil.isVersionValid(response))
				{
					statusLabel.setIcon(TechnicianIcons.TICK_SMALL.get());
					return;
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			statusLabel.setIcon(TechnicianIcons.WARNING_SMALL.get());
		}
	}

	class UDPTestWait implements UDPListener
	{
		UDPClient client;
		boolean finished=false;
		boolean workedOK=false;

		public UDPTestWait(String host, int port)
		{
			//Try and make connection to the destination.
			try
			{
				client=new UDPClient(host, port, this);
				//Send the test message; a reply of the same type counts as success.
				Message m=new Message(55430003);
				client.send(MessageUtils.messageToBytes(m));
			}
			//If an exception occurs give up trying to connect - it will be taken as being a rejected connection.
			catch (Exception x)
			{
				workedOK=false;
				finished=true;
			}
		}

		@Override
		public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress)
		{
			Message m=MessageUtils.bytesToMessage(dat);
			// Replies of any other message type are ignored and leave finished false, so the probe
			// keeps waiting until its time runs out.
			if (m.getType()==55430003)
			{
				workedOK=true;
				finished=true;
			}
		}
	}
}
