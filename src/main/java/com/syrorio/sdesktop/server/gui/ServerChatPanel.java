/*
 * Server-side chat panel that adds a row of session buttons (clear, save transcript, minimize,
 * close session) under the chat entry area, plus a "FINISHED" card shown when the session ends.
 * The graphics are built inside the superclass constructor, then this constructor lays out the
 * button rows according to hideChat and attaches one shared action listener. Every action exists
 * twice, as a labelled button and an icon-only button; a resize listener keeps only one of the two
 * rows in the holder panel, chosen by comparing its width with requiredWidthForTextButtons. Typed
 * messages and typing notices go to the ServerController, and closing the session asks for
 * confirmation on a separate thread before disconnecting.
 */
package com.syrorio.sdesktop.server.gui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.TranscriptSaver;
import com.syrorio.sdesktop.util.ui.ChatPanel;
import com.syrorio.sdesktop.util.ui.FinishedPanel;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.swing.SwingUtil;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.jdialog.MessageDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

  /**
   * Chat panel for the server side that also listens for the finished panel's finish request.
   */
  public class ServerChatPanel extends ChatPanel implements FinishedPanel.FinishListener
  {

    /**
     * May be null, as in main; sendMessage and notifyKeyTyped skip their calls in that case.
     */
    private ServerController controller;

    /**
     * Two rows holding the same buttons, one with labels and one with icons only; button_panel
     * holds exactly one of them at a time.
     */
    private GbPanel button_panel_text;
    private GbPanel button_panel_notext;

    private JButton clearNoText;
    private JButton clearText;
    public JButton saveNoText;
    public JButton saveText;
    private JButton quitNoText;
    private JButton quitText;
    /**
     * Width threshold set in layoutButtonRows; when the holder is narrower than this, the resize
     * listener shows the icon-only row.
     */
    private int requiredWidthForTextButtons;

    private JPanel button_panel;

    private ServerUserInterface ui;

    /**
     * When true, layoutButtonRows places only the close-session button in each row.
     */
    private boolean hideChat;
    private JButton minimizeNoText;
    private JButton minimizeText;
    private FinishedPanel finishedPanel;
    /**
     * When true, showEndOfSession leaves the entry card unchanged.
     */
    private boolean isAccessSession;

    /**
     * One instance is shared by all eight buttons and picks the action by comparing the event
     * source with each button field, so a labelled button and its icon-only twin always do the
     * same thing.
     */
    class ButtonActionHandler implements ActionListener
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Object source = e.getSource();
        if(source == saveText || source == saveNoText)
        {
          saveTranscript();
        }
        else if(source == clearText || source == clearNoText)
        {
          clearMessages();
        }
        else if(source == quitText || source == quitNoText)
        {
          // The confirmation dialog runs on its own thread, which starts itself in its
          // constructor.
          new QuitThread(e.getSource());
        }
        else if(source == minimizeNoText || source == minimizeText)
        {
          // Has an effect only when the container is a JFrame; any other container, or null,
          // leaves the window as it is.
          if(rpc != null && rpc instanceof JFrame)
          {
            JFrame frame = (JFrame)rpc;
            // Fixed size for the compact window.
            int width = 300;
            int height = 400;
            frame.setSize(width, height);

            // Position frame at bottom right
            Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
            Dimension dim = defaultToolkit.getScreenSize();
            // Insets is the size of system menu bars, task bars, etc.
            Insets screenInsets = defaultToolkit.getScreenInsets(frame.getGraphicsConfiguration());
            // Example: a 1920x1080 screen with a 40 px taskbar at the bottom and no right inset
            // gives x = 1920 - 0 - 300 = 1620 and y = 1080 - 40 - 400 = 640, so the window sits
            // flush against the taskbar's corner.
            int x = dim.width - screenInsets.right - width;
            int y = dim.height - screenInsets.bottom - height;

            frame.setLocation(x, y);
          }

        }
      }
    }

    /**
     * Shows the close-session confirmation and disconnects only if the user confirms.
     */
    class QuitThread extends Thread
    {

      private Object source;

      public QuitThread(Object source)
      {
        this.source = source;
        // Starting here means that writing new QuitThread(source) is enough, and no caller needs
        // to call start().
        start();
      }

      @Override
      public void run()
      {
        Frame frame = null;
        // If the source is not a Component, frame stays null and null is passed as the dialog
        // owner.
        if(source instanceof Component)
        {
          frame = SwingUtil.getParentFrame((Component)source);
        }
        MessageDialog dialog = MessageDialog.
            getDecoratedDialog(frame,
                420,
                Language.get("CONFIRM_CLOSE_CUSTOMER"),
                Language.get("CONFIRM_CLOSE_TITLE"),
                Language.get("CLOSE_SESSION"),
                Language.get("CANCEL"),
                ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"));
        // A failure to load the branding icon is printed and ignored, so the dialog still appears.
        try
        {
          dialog.setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
        dialog.showDialog();

        // Only the OK result disconnects; passing false here differs from finish, which passes
        // true.
        if(dialog.isOKResult())
        {
          controller.disconnect(false);
        }
      }
    }

    /**
     * The superclass constructor runs first and calls into initGraphics, so every button and panel
     * exists before the rows are laid out and the listeners attached below.
     */
    public ServerChatPanel(ResourceBundle lang, ServerUserInterface ui, RootPaneContainer rpc,
                           ServerController controller, String displayName, boolean hideChat, boolean isAccessSession)
    {
      super(rpc, displayName, true);
      this.isAccessSession = isAccessSession;
      this.controller = controller;
      this.ui = ui;
      this.hideChat = hideChat;
      // The superclass constructor builds the graphics before hideChat is set, so the button rows
      // are laid out here.
      layoutButtonRows();
      initServerChatPanelEventHandling();
    }

    @Override
    public void setAvatar(byte[] avatarBytes, String username, String displayName)
    {
      super.setAvatar(avatarBytes, username, displayName);
      // The finished card shows the same display name as the avatar.
      finishedPanel.setTechnicianName(displayName);
    }

    public void showEndOfSession() 
    {
      if (!isAccessSession)
      {
        chatEntryCardLayout.show(chatEntryCardPanel, "FINISHED");
        chatEntryCardPanel.repaint();
      }
    }

    public void connectionTerminated()
    {
      // The card switch is posted to the event thread, while the button states below change at
      // once on the calling thread; after termination, saving stays available and closing is
      // disabled.
      SwingUtilities.invokeLater(new Runnable() 
      {
        @Override
        public void run()
        {
          showEndOfSession();
        }
      });
      saveNoText.setEnabled(true);
      saveText.setEnabled(true);
      quitNoText.setEnabled(false);
      quitText.setEnabled(false);
    }

    @Override
    public void setInputEnabled(boolean enabled)
    {
      // The clear and save buttons follow the input state; connectionTerminated later enables
      // saving again.
      super.setInputEnabled(enabled);
      clearNoText.setEnabled(enabled);
      clearText.setEnabled(enabled);
      saveNoText.setEnabled(enabled);
      saveText.setEnabled(enabled);
    }


    @Override
    protected void sendMessage(String message)
    {
      // Sends with host name "server", which isTechnicianMessage treats as not coming from the
      // technician.
      if(controller != null)
        controller.broadcastMessage(message, displayName, "server");
    }

    /**
     * Does nothing; the dirty flag is ignored.
     */
    public void setDirty(boolean dirty)
    {
    }

    @Override
    protected void initGraphics()
    {
      // The superclass builds its part first; at the end the finished card is added to
      // chatEntryCardPanel under the key "FINISHED".
      super.initGraphics();
      quitNoText = new JButton(Language.get("CLOSE_SESSION"));
      quitText = new JButton(Language.get("CLOSE_SESSION"));
      SHButtonUI.makeButtonRed(quitText);
      SHButtonUI.makeButtonRed(quitNoText);
      clearText = new JButton(Language.get("CHAT_CLEAR"));
      saveText = new JButton(Language.get("CHAT_TRANSCRIPT"));
      clearNoText = new JButton(ImageLoader.getImageIcon("images/svg/general/eraser.svg,16"));
      clearNoText.setToolTipText(Language.get("CHAT_CLEAR"));
      saveNoText = new JButton(ImageLoader.getImageIcon("images/svg/computing/window-code.svg,16"));
      saveNoText.setToolTipText(Language.get("CHAT_TRANSCRIPT"));
      minimizeText = new JButton(ImageLoader.getImageIcon("images/svg/computing/minimize.svg,16"));
      minimizeNoText = new JButton(ImageLoader.getImageIcon("images/svg/computing/minimize.svg,16"));

      // Holder that swaps between the text and icon-only button panels on resize
      button_panel = new JPanel(new GridLayout(1, 1));
      button_panel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 4, 0));
      button_panel.addComponentListener(new ResizeComponentListener());
      button_panel.setBackground(getEntryPanelBackground());
      //These are the two panels
      button_panel_notext = new utils.swing.layout.GbPanel();
      button_panel_text = new utils.swing.layout.GbPanel();
      // Both minimize buttons get the same scaled fixed width, so the two rows line up.
      SwingUtil.setWidth(minimizeText, QuaneVikLookAndFeel.scale(26));
      SwingUtil.setWidth(minimizeNoText, QuaneVikLookAndFeel.scale(26));
      finishedPanel = new FinishedPanel(this);
      finishedPanel.setBackground(getEntryPanelBackground());
      // The key "FINISHED" must match the one used in showEndOfSession.
      chatEntryCardPanel.add(finishedPanel.getRootComponent(), "FINISHED");
    }

    /**
     * Fills the two rows and sets the width threshold; it needs the buttons created in
     * initGraphics and a known hideChat value.
     */
    private void layoutButtonRows()
    {
      if (!hideChat)
      {
        button_panel_text.setBackground(getEntryPanelBackground());
        button_panel_notext.setBackground(getEntryPanelBackground());

        // In both branches the holder goes south of the entry panel.
        chatEntryPanel.getRootComponent().add(button_panel, BorderLayout.SOUTH);

        // Clear and save are joined into one segmented control; the icon-only pair is joined the
        // same way below.
        SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{clearText, saveText});
        // Makes the three labelled buttons the same width, which is why the threshold below can
        // multiply clearText's width by three.
        SwingUtil.setSizesToWidest(new JComponent[]{clearText, saveText, quitText});
        button_panel_text.add(clearText, 0, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 0));
        button_panel_text.add(saveText, 1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 2, 0));
        button_panel_text.add(minimizeText, 2, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 5));
        button_panel_text.add(quitText, 3, 0, 1, 1, 1, 0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 2, 5));
        // Example: with each labelled button 90 px wide, scale(20) = 20 at scale 1, and a 26 px
        // minimize button, the threshold is 90*3 + 20 + 26 = 316.
        requiredWidthForTextButtons = clearText.getPreferredSize().width * 3 + QuaneVikLookAndFeel.scale(20) +
            minimizeText.getPreferredSize().width;

        SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{clearNoText, saveNoText});
        button_panel_notext.add(clearNoText, 0, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 0));
        button_panel_notext.add(saveNoText, 1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 2, 0));
        button_panel_notext.add(minimizeNoText, 2, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 2, 5));
        button_panel_notext.add(quitNoText, 3, 0, 1, 1, 1, 0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 2, 5));
        // The labelled row is shown first, which matches the listener's starting state textVisible
        // = true.
        button_panel.add(button_panel_text);
      }
      else
      {
        chatEntryPanel.getRootComponent().add(button_panel, BorderLayout.SOUTH);
        // In this mode each row holds only the centred close-session button, and the threshold
        // counts only that button plus a margin.
        button_panel_text.add(quitText, 1, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 0, 0));
        requiredWidthForTextButtons = quitText.getPreferredSize().width + QuaneVikLookAndFeel.scale(20);
        button_panel_notext.add(quitNoText, 1, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 0, 0));
        button_panel.add(button_panel_text);
      }
    }

    /**
     * Attaches the shared handler to all eight buttons, including any that layoutButtonRows did
     * not place in a row.
     */
    protected void initServerChatPanelEventHandling()
    {
      ButtonActionHandler button_action_handler = new ButtonActionHandler();

      clearText.addActionListener(button_action_handler);
      clearNoText.addActionListener(button_action_handler);
      saveText.addActionListener(button_action_handler);
      saveNoText.addActionListener(button_action_handler);
      quitNoText.addActionListener(button_action_handler);
      quitText.addActionListener(button_action_handler);
      minimizeText.addActionListener(button_action_handler);
      minimizeNoText.addActionListener(button_action_handler);
    }

    /**
     * Standalone demo: shows the panel in a test frame with null ui, container and controller,
     * then adds messages from a background thread forever.
     */
    public static void main(String[] args) throws IOException
    {
      Language.loadTranslations();
      JFrame frame = QuaneVikFrame.getTestFrame();

      AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
      
      Language.loadTranslations();
      System.out.println("CONFIRM_CLOSE_CUSTOMER = " + Language.get("CONFIRM_CLOSE_CUSTOMER"));

      File avatarFile = new File("avatar.png");
      byte[] avatar = null;
      // The avatar is optional; without avatar.png in the working directory, null is passed.
      if(avatarFile.exists())
      {
        avatar = FileUtil.readFile(avatarFile);
      }

           
      // With a null container and controller, minimize does nothing, and sending and typing
      // notices are skipped.
      final ServerChatPanel chatPanel = new ServerChatPanel(Language.DEFLANG, null, null, null, null, false, false);
      chatPanel.setAvatar(avatar, "localhost", "localhost");
      frame.getContentPane().add(chatPanel.getRootComponent());

      frame.setVisible(true);

      // Loops without end, sleeping about five seconds between iterations.
      new Thread()
      {
        @Override
        public void run()
        {
          String serverThirdPartyMessage = "Customer names can also be very long especially if they are default remote access service names with all the guff";
          String serverUserMessage = "This is a very long message. " +
              "The idea is that this is the sort of thing that you might see frequently when someone is unhappy.";

          chatPanel.addMessage(serverThirdPartyMessage, "server", serverUserMessage);

          int alternator = 0;
          boolean server = true;
          while(true)
          {
            alternator++;
            try
            {
              Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
            if(!server)
            {
              if(System.currentTimeMillis() % 5 == 0)
              {
                chatPanel.addMessage(serverThirdPartyMessage, "server",
                    "This is a very long message. The idea is that this is the sort of thing that you might see frequently when someone is unhappy.");
              }
              else
              {
                chatPanel.addMessage("localhost",
                    "localhost",
                    "Customer names can also be very long especially if they are default remote access service names with all the guff. " +
                        "Customer names can also be very long especially if they are default remote access service names with all the guff");
              }
            }
            else
            {
              // The counter's parity alternates between a host "server" message and a host
              // "localhost" message, so both results of isTechnicianMessage are shown.
              if(alternator % 2 == 0)
              {
                chatPanel.addMessage("Customer names can also be very long especially if they are default remote access service names with all the guff",
                    "server",
                    "This is a very long message. The idea is that this is the sort of thing that you might see frequently when someone is unhappy.");
              }
              else
              {
                chatPanel.addMessage("localhost",
                    "localhost",
                    "Customer names can also be very long especially if they are default remote access service names with all the guff. " +
                        "Customer names can also be very long especially if they are default remote access service names with all the guff");
              }
            }
            
            try
            {
              Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
            System.out.println("Update is typing...");
            String s = "w lkasjd lkajs ldjasl kdjlaks jdlaksj dlkajs ldkjasl kdjlaskj dlakjs ldkasj ldkals kdjlaksj ldkjas lkdjal ksjdlkajs ldkjals kdjla ksjooooot";
            // Cuts the sample text to 40 characters before adding the typing label.
            if(s.length()>40)
            {
              s = s.substring(0,40);
            }
            chatPanel.updateIsTyping(s + " " + Language.get("IS_TYPING"));
          }
        }
      }.start();
    }

    /**
     * Any host other than "server" counts as the technician; a null host_name throws a
     * NullPointerException here.
     */
    @Override
    protected boolean isTechnicianMessage(String user_name, String host_name)
    {
      return !host_name.equals("server");
    }

    /**
     * textVisible records which row is shown, so the row is swapped only when the width crosses
     * the threshold and not on every resize event.
     */
    class ResizeComponentListener extends ComponentAdapter
    {
      private boolean textVisible = true;

      @Override
      public void componentResized(ComponentEvent e)
      {
        // Get new size
        Component c = (Component) e.getSource();
        // Example: with a threshold of 316, shrinking to 300 switches to icons; widening back to
        // exactly 316 switches to labels, since an equal width counts as enough.
        if (requiredWidthForTextButtons > c.getWidth() && textVisible) 
        {
          textVisible = false;
          // The 1x1 holder takes one child, so the old row is removed before the new one is added;
          // revalidate and repaint then show the change.
          button_panel.removeAll();
          button_panel.add(button_panel_notext);
          button_panel.revalidate();
          button_panel.repaint();
        }
        else if ( requiredWidthForTextButtons <= c.getWidth() && !textVisible)
        {
          textVisible = true;
          button_panel.removeAll();
          button_panel.add(button_panel_text);
          button_panel.revalidate();
          button_panel.repaint();
        }
      }
    }
    
    @Override
    public void notifyKeyTyped()
    {
      // Sends the typing notice under this panel's display name.
      if(controller != null)
        controller.notifyThatUserIsTyping(displayName);
    }
    
    @Override
    public void saveTranscript()
    {
      // Gives the saver the root component and the superclass's chat document.
      TranscriptSaver.saveTranscript(getRootComponent(), super.getChatDocument());
    }
    
    /**
     * Does nothing on the server side.
     */
    @Override
    public void reconnect()
    {}

    /**
     * Called from the finished panel: the frame is hidden first when the container is a JFrame,
     * then the controller disconnects with true.
     */
    @Override
    public void finish()
    {
      if(rpc != null && rpc instanceof JFrame)
        ((JFrame)rpc).setVisible(false);
      controller.disconnect(true);
    }
    
  }
