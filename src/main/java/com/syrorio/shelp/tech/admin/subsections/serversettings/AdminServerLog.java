/*
 * A singleton admin subsection that shows the server's log in a read-only scrolling text area,
 * with Save and Refresh buttons below it. Refresh asks techClient for the log text and hands it to
 * setServerLog. setServerLog always writes to the text area on the Swing event thread: directly if
 * it is already on that thread, otherwise through a queued SetServerLog task. Save takes the text
 * currently shown and writes it to a chosen file as a zip archive holding one UTF-8 entry named
 * "server.log". loadFrom and saveTo are empty, so this panel neither reads nor changes
 * ServerConfig.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdminServerLog extends SubSection implements ActionListener
{
  /**
   * Created eagerly when the class loads; together with the private constructor, this makes
   * INSTANCE the only object of this class.
   */
  private static final AdminServerLog INSTANCE = new AdminServerLog();
  
  public static AdminServerLog getInstance()
  {
    return INSTANCE;
  }

  private JTextArea textArea;

  private JScrollPane pane; 

  private JButton saveLogButton;

  private JButton refreshLogButton; 

  private AdminServerLog()
  {
  }

  public boolean grabAllVerticalSpace()
  {
    return true;
  }

  protected void initUI()
  {
    // Reporting the minimum size as the preferred size stops a long log from enlarging the size
    // this panel asks for; the scroll pane shows the extra text instead.
    rootComponent = new ColorPropagatingPanel()
    {// THIS IS WHERE SUB SECTION COMPONENTS ARE PLACED
      public Dimension getPreferredSize()
      {
        return getMinimumSize();
      }
    };
    GridBagLayout gbl = new GridBagLayout();
    rootComponent.setLayout(gbl);

    textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setBackground(Color.WHITE);
    textArea.setBorder(SHBorderFactory.createEtchedBorder());
    pane = new JScrollPane(textArea);
    pane.setBorder(SHBorderFactory.createEmptyBorder());

    saveLogButton = new JButton();
    saveLogButton.setText(Language.get("SAVE"));
    saveLogButton.setToolTipText(Language.get("SAVE_LOG_TO_DISK"));
    saveLogButton.addActionListener(this);
    
    refreshLogButton = new JButton();
    refreshLogButton.setText(Language.get("REFRESH"));
    refreshLogButton.setToolTipText(Language.get("REFRESH_SERVER_LOG"));
    refreshLogButton.addActionListener(this);

    // Joins the two buttons into one segmented group, so they are drawn as a single strip.
    SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(
        new JButton[] { saveLogButton, refreshLogButton });

    GbPanel buttonsBar = new GbPanel();
    buttonsBar.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonsBar.add(saveLogButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
    buttonsBar.add(refreshLogButton, 1, 0, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0));

    SwingUtil.setSizesToWidest(new JButton[] { refreshLogButton, saveLogButton });

    // Row weights of 100 against 1 send almost all spare height to the log: with 202 spare pixels,
    // about 200 go to the scroll pane and 2 go to the button bar row.
    gbl.setConstraints(pane, new GridBagConstraints(0, 0, 1, 1, 1.0, 100.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // With fill NONE and anchor WEST, the button bar keeps its natural size and sits at the left,
    // however wide the panel is.
    gbl.setConstraints(buttonsBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    rootComponent.add(pane);
    rootComponent.add(buttonsBar);
  }

  /**
   * Can be called from any thread; each update reaches textArea on the event thread only, so the
   * Swing component and the first flag are never touched from two threads.
   */
  public void setServerLog(String serverLog)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      textArea.setText(serverLog);
      if(first)
      {
        first = false;
        textArea.setCaretPosition(0);
      }
      
    }
    else
      SwingUtilities.invokeLater(new SetServerLog(serverLog));
  }

  /**
   * Shared by both update paths and read only on the event thread; it becomes false after the
   * first text arrives, so only that first load moves the caret to the top.
   */
  private boolean first = true;
  
  /**
   * A non-static inner class, so run() uses the enclosing panel's textArea and first flag; it
   * carries the log text across to the event thread.
   */
  class SetServerLog implements Runnable
  {
    String text;
    
    public SetServerLog(String text)
    {
      this.text = text;
    }
    
    public void run()
    {
      textArea.setText(text);
      if(first)
      {
        first = false;
        textArea.setCaretPosition(0);
      }
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource().equals(saveLogButton))
    {
      // The text is read before the file chooser opens, so the file gets what was on screen when
      // Save was clicked.
      String text = textArea.getText();

      File selectedFile = SafeJFileChooser.saveFile(rootComponent,
          new String[] { "zip" }, "serverlog.zip");
      if (selectedFile != null)
      {
        // The test is case-sensitive and runs on the trimmed name: "log " becomes "log.zip", and
        // "LOG.ZIP" becomes "LOG.ZIP.zip".
        if (!selectedFile.getName().trim().endsWith(".zip"))
          selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName().trim() + ".zip");

        try
        {
          ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
              new FileOutputStream(selectedFile)));

          // The archive holds only this one entry; the chosen file name does not change the entry
          // name.
          out.putNextEntry(new ZipEntry("server.log"));
          // The text is encoded as UTF-8, whatever the platform's default charset is.
          out.write(text.getBytes("UTF8"));
          out.close();

          SHGlassOptionPane.showMessageDialog(
              SwingUtil.getRootPaneContainer(rootComponent),
              Language.get("LOG_SAVE_MSG"),
              Language.get("LOG_SAVE_TITLE"),
              ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"),
              Language.get("CLOSE"));
        }
        catch (Exception ex)
        {
          // The exception's message is added on a new line under the localised failure text.
          SHGlassOptionPane.showErrorDialog(
              SwingUtil.getRootPaneContainer(rootComponent),
              Language.get("LOG_SAVE_FAIL_MSG") + "\n" + ex.getMessage(),
              Language.get("LOG_SAVE_FAIL_TITLE"),
              ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
              Language.get("CLOSE"));
          ex.printStackTrace();
        }
      }

    }
    else if (e.getSource().equals(refreshLogButton))
    {
      try
      {
        // actionPerformed runs on the event thread, so setServerLog takes its direct path. If the
        // fetch fails, the stack trace is printed and the shown text stays as it was.
        setServerLog(techClient.fetchServerLog());
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }
  }

  public String getTitle()
  {
    return Language.get("ADMIN_SERVER_LOG_PANEL");
  }

  /**
   * Left empty: the log is not part of the server configuration.
   */
  public void loadFrom(ServerConfig config)
  {
  }

  public void saveTo(ServerConfig config)
  {
  }

  public boolean insertDefaultPadding()
  {
    return false;
  }
}
