/*
 * Shows a glass-pane "please wait" panel with a spinning icon and the given message, displaying it
 * as soon as it is constructed. A cancel button appears only when a listener is supplied; pressing
 * it records the cancellation, tells the inherited dialog handler and calls the listener.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.images.ImageLoader;

public class PleaseWaitDialog extends AbstractDialogPanel implements ActionListener
{

  private final AbstractGlassDialog dialog;
  private boolean cancelled;
  private final PleaseWaitCancelListener cancelListener;

  public static interface PleaseWaitCancelListener
  {
    public void cancelled();
  }

  public PleaseWaitDialog(RootPaneContainer rootPane,String title, String pleaseWaitMessage)
  {
    this(rootPane, title, pleaseWaitMessage, null);
  }

  public PleaseWaitDialog(RootPaneContainer rootPaneContainer, String title, String pleaseWaitMessage, final PleaseWaitCancelListener pwcl)
  {
    cancelListener = pwcl;
    InfiniteCircularProgressIcon ici = SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_48);
    // The icon is told which component to update and started at once, so it animates for as long
    // as the dialog is shown.
    ici.setUpdateComponent(getRootComponent());
    ici.switchOn();
    setIcon(ici);

    setPreferredWidth(400);

    FixedWidthLabel l = new FixedWidthLabel("<html>"+pleaseWaitMessage);
    setContent(l);
    // The three-argument constructor passes null, so its dialogs have no cancel button.
    if (pwcl != null)
    {
      JButton cancelButton = addRightButton(Language.get("CANCEL"), true, this);
      cancelButton.setIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
    }
    
    // 400 here matches the panel's preferred width set above.
    dialog = new AbstractGlassDialog(rootPaneContainer, 400,this);
    dialog.setTitle(title);
    dialog.showDialog(false);
  }


  public void hideDialog()
  {
    dialog.setVisible(false);
  }

  public void actionPerformed(ActionEvent e)
  {
    // The flag is set before the listener runs and is never reset, so wasCancelled stays true for
    // the dialog's lifetime.
    cancelled = true;
    dialogHandler.cancelPressed();
    if (cancelListener != null)
    {
      cancelListener.cancelled();
    }
  }

  public void setVisible(boolean visible)
  {
    dialog.setVisible(visible);
  }

  public boolean wasCancelled()
  {
    return cancelled;
  }
}
