/*
 * Lists the technicians connected to this machine in a frame that cannot be resized. Each
 * technician gets one TechnicianInfoPanel row, stacked in the GbPanel main above a button row.
 * That row holds a close-session button and, for access sessions only, a chat button. Callers add,
 * update and remove rows. Each add or remove grows or shrinks the window by about one row's
 * height, and removing the last row hides the window. Row changes are serialised on UI_LOCK,
 * although removal defers the actual Swing work with invokeLater. Button listeners are supplied
 * through addActionListeners.
 */
package com.syrorio.shelp.util;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.ostools.osx.OSXAdapter;
import utils.swing.components.JWrapLabel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class TechPresenceVisibilityDialog extends QuaneVikFrame implements ActionListener
{
	private GbPanel main;
	private JButton chatButton, endSessionsButton;
	/**
	 * Guards the scan-then-modify sequences in the add, update and remove methods, so that two
	 * threads cannot interleave changes to main's children.
	 */
	private Object UI_LOCK = new Object();
	/**
	 * This value only ever increases, so each new row gets a grid position below all earlier rows,
	 * even after some rows have been removed.
	 */
	private int nextRow = 0;
	private boolean isAccessSession;

	public TechPresenceVisibilityDialog(String title, boolean isAccessSession)
	{
		super(title);
		this.isAccessSession = isAccessSession;
		
		int W=QuaneVikLookAndFeel.scale(500);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		setResizable(false);

		try
		{
			setIconImage(ClientBranding.get().getLogo32(true).getImage());
		}
		catch (Throwable t) { t.printStackTrace(); }

		chatButton = new JButton(Language.get("CHAT_CUSTOMER_TITLE"), ImageLoader.getImageIcon("images/svg/chat/chat.svg,16"));
		endSessionsButton = new JButton(Language.get("CLOSE_SESSION"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));


		main = new GbPanel(new ScaledInsets(3,3,3,3));
		GbPanel buttonPanel = new GbPanel();
		JPanel buttons = new JPanel(new GridLayout(1,2,10,10));
		
		buttons.add(endSessionsButton);
		if(isAccessSession)
		{
			buttons.add(chatButton);
		}

		buttonPanel.add(buttons, 0,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3,3,5,5));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(main, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);


		getContentPane().add(panel);
		
		// The starting height covers only the button row and the window decorations. Each added
		// row then adds its own height in addTechnicianInfo.
		int H = QuaneVikLookAndFeel.scale(buttonPanel.getPreferredSize().height)+EMPTY_WINDOW_DECORATIONS_HEIGHT;
		
		setLocationRelativeTo(null);
		setSizeUnscaled(W,H);
	}
	
	
	/**
	 * A row matches only if its name, start time and host all agree. Only the first match is
	 * removed, and the method returns right after it; with no match nothing changes. The cast
	 * assumes every child of main is a TechnicianInfoPanel.
	 */
	public void removeTechnicianInfo(final String name, final long startTime, final String host)
	{
		synchronized(UI_LOCK)
		{
			int componentCount = main.getComponentCount();
			for(int i=0;i<componentCount;i++)
			{
				final TechnicianInfoPanel infoPanel = (TechnicianInfoPanel) main.getComponent(i);
				if(infoPanel.technicianName.equals(name) && infoPanel.sessionStartTime==startTime && infoPanel.hostname.equals(host))
				{
					// componentCount is 1 only when the matched row is the last one. The hide is
					// queued before the removal, so the window disappears before it shrinks.
					if(componentCount==1)
					{
						SwingUtilities.invokeLater(new Runnable(){
							public void run()
							{
								setVisible(false);
							}
						});
					}
					
					SwingUtilities.invokeLater(new Runnable(){
						public void run()
						{
							main.remove(infoPanel);
	
							// The window shrinks by the removed row's preferred height and is then
							// re-centred on the screen.
							int heightToRemove = infoPanel.getPreferredSize().height;
							
							int W=getWidth();
							int H=getHeight()-heightToRemove;
							
							setLocationRelativeTo(null);
							setSizeUnscaled(W,H);
						}
					});
					return;
				}
			}
		}
	}
	
	
	/**
	 * Every row with this name is updated, so several sessions by the same technician all get the
	 * new image. The repaint runs after the lock is released.
	 */
	public void updateTechnicianAvatar(final String name, final Image avatar)
	{
		synchronized(UI_LOCK)
		{
			int componentCount = main.getComponentCount();
			for(int i=0;i<componentCount;i++)
			{
				final Component c = main.getComponent(i);
				if(c instanceof TechnicianInfoPanel)
				{
					final TechnicianInfoPanel tip = (TechnicianInfoPanel) c;
					if(tip.technicianName.equals(name))
					{
						tip.setAvatar(avatar);
					}
				}
			}
		}
		
		main.repaint();
	}
	
	
	public void addTechnicianInfo(String name, long startTime, Image avatar, String hostname)
	{
		synchronized(UI_LOCK)
		{
			int componentCount = main.getComponentCount();
			
			int extraSpace=0;
			// Only the first row gets 5 extra pixels. For example, with a 70-pixel row and 3-pixel
			// insets, the first add grows the window by 70+3+3+5=81 and each later add by 76.
			if(componentCount==0)
			{
				extraSpace=5;
			}
			
			TechnicianInfoPanel infoPanel = new TechnicianInfoPanel(name, startTime, avatar, hostname, isAccessSession);
			
			final int additionalHeightNeeded = infoPanel.getPreferredSize().height + main.getGbPanelInsets().top + main.getGbPanelInsets().bottom + extraSpace;
			
			final int W=getWidth();
			final int H=getHeight()+additionalHeightNeeded;
			
			setLocationRelativeTo(null);
			// Unlike removal, the resize here happens immediately on the calling thread, before
			// the row is added.
			setSizeUnscaled(W,H);
			
			main.add(infoPanel,
					0,nextRow++,1,1,1,1,
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL
					);
			
			main.revalidate();
			
			// componentCount was taken before the add, so a value above 0 means there are now at
			// least two rows and the plural label applies.
			if(componentCount>0)
			{
				endSessionsButton.setText(Language.get("CLOSE_SESSIONS"));
			}
			else
			{
				endSessionsButton.setText(Language.get("CLOSE_SESSION"));
			}
		}
	}
	
	/**
	 * The chat listener is attached even when the chat button is not shown, as in sessions that
	 * are not access sessions.
	 */
	public void addActionListeners(ActionListener endSessionListener, ActionListener chatListener)
	{
		endSessionsButton.addActionListener(endSessionListener);
		chatButton.addActionListener(chatListener);
	}

	@Override
	public void setVisible(boolean b)
	{
		
		super.setVisible(b);
		if (b) {
			toFront();
			requestFocus();
			OSXAdapter.requestForeground(false);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
	}
	
	
	/**
	 * Shows one technician: the avatar sits in column 0, spanning all rows, and the text labels
	 * stack in column 1.
	 */
	public static class TechnicianInfoPanel extends GbPanel
	{
		private Image avatar;
		private long sessionStartTime;
		private String technicianName;
		private AvatarPanel avatarPanel;
		private String hostname;
		private boolean isAccessSession;
		
		private JWrapLabel connectedLabel;
		private JLabel sinceLabel;
		private JLabel fromLabel;

		private boolean finished=false;
		
		public TechnicianInfoPanel(String technicianName, long sessionStartTime, Image avatar, String hostname, boolean isAccessSession)
		{
			super(new Insets(3,3,3,3));
			
			this.technicianName = technicianName;
			this.isAccessSession = isAccessSession;
			this.sessionStartTime = sessionStartTime;
			this.avatar = avatar;
			this.hostname = hostname;
			
			initUI();
		}
		
		public void setAvatar(Image avatar)
		{
			this.avatar = avatar;
			this.avatarPanel.setAvatarImage(avatar);
		}
		
		private void initUI()
		{
			// A missing avatar is replaced by the default technician image, which is also passed
			// to AvatarPanel as its fallback.
			if(avatar==null)
			{
				avatar = ImageLoader.getAsImage("images/svg/users/technician.svg,48");
			}
			
			avatarPanel = new AvatarPanel(56,56,
					avatar,
					ImageLoader.getAsImage("images/svg/users/technician.svg,48"),
					null);
			avatarPanel.setBorder(
					SHBorderFactory.createCompoundBorder(
							SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR),
							SHBorderFactory.createEmptyBorder(3,3,3,3)));
			
			String formattedStartDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(this.sessionStartTime));
			
			// getRGB returns an ARGB value. For an opaque colour the hex string has eight digits,
			// for example ff808080, and dropping the first two leaves 808080 for the HTML font
			// colour.
			String fontColor = java.lang.Integer.toHexString(SHStyle.EXAMPLE_TEXT_COLOR.getRGB());
			fontColor = fontColor.substring(2, fontColor.length());

			String text;
			
			// Access sessions put the technician's name before the message. Other sessions put it
			// after.
			if(isAccessSession)
				text = technicianName + " " + Language.get("REMOTE_TECHNICIAN_CONNECTED_MSG_2") + ".";
			else
				text = Language.get("REMOTE_TECHNICIAN_CONNECTED_MSG_SH") + " " + technicianName + ".";
			
			connectedLabel = new JWrapLabel("<html>" + text + "</html>");
			
			fromLabel = new JLabel("<html><font color="+fontColor+">"+Language.get("FROM")+":</font> "+ hostname);
			sinceLabel = new JLabel("<html><font color="+fontColor+">"+Language.get("SINCE")+":</font> " + formattedStartDate);
			
			fromLabel.setFont(fromLabel.getFont().deriveFont(SHStyle.EXAMPLE_TEXT_FONT_SIZE));
			sinceLabel.setFont(sinceLabel.getFont().deriveFont(SHStyle.EXAMPLE_TEXT_FONT_SIZE));

			int Y=0;
			add(connectedLabel,
				1,Y++,
				1,1,
				1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2,3,2,3));
			
			// The host line is added only for sessions that are not access sessions, but fromLabel
			// is created either way, so setEnabled can always use it.
			if(!isAccessSession)
			{
				add(fromLabel,
					1,Y++,
					1,1,
					1, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3));
			}
			
			add(sinceLabel,
				1,Y++,
				1,1,
				1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,3,2,3));
			
			// At this point Y equals the number of text rows. The avatar spans Y+1 rows so that it
			// also covers the filler row added next. For example, with three text rows it spans
			// rows 0 to 3.
			add(avatarPanel,
				0,0,
				1,Y+1,
				0, 0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE);
			
			// This filler takes up extra vertical space with its weight of 1000, which keeps the
			// labels packed at the top.
			add(new JPanel(),
				1,Y++,
				1,1,
				1, 1000,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}
		
		/**
		 * Repeat calls return early. The first call greys out the row and replaces the connected
		 * message with a no-longer-connected one.
		 */
		public void setFinished()
		{
			if(finished)
				return;
			
			finished=true;
			System.out.println("[TechnicianInfoPanel] Setting finished");
			setEnabled(false);

			
			String text;
			
			if(isAccessSession)
				text = Language.get("NO_LONGER_CONNECTED_SG", new Object[]{technicianName}) + ".";
			else
				text = Language.get("NO_LONGER_CONNECTED_SH", new Object[]{technicianName}) + ".";
			
			System.out.println("[TechnicianInfoPanel] Message is " + text);
			
			connectedLabel.setText(text);
			connectedLabel.repaint();

		}
		
		/**
		 * Passes the enabled state to the labels and the avatar only. super is not called, so the
		 * panel's own enabled flag stays as it was.
		 */
		public void setEnabled(boolean b)
		{
			System.out.println("[TechnicianInfoPanel] Setting enabled to " + b);
			connectedLabel.setEnabled(b);
			fromLabel.setEnabled(b);
			sinceLabel.setEnabled(b);
			avatarPanel.setEnabled(b);
		}
		
		public String getTechnicianName()
		{
			return technicianName;
		}
	}
}
