package utils.swing.dialog.panels;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;

/**
 * A dialog that shows a custom message with an OK button and a "delay" button. The OK button counts down and is
 * pressed automatically when the delay has passed; the delay button stops the countdown and cancels the dialog.
 *
 */
public class DelayedDialogPanel extends OKCancelDialogPanel
{
    private final long delayTime;
    private final RootPaneContainer rootPane;
    private final String okText;
    private AbstractGlassDialog dialog;
    private final String titleText;

    private AutoAcceptThread autoAcceptThread=null;
    private final Object AUTO_ACCEPT_LOCK=new Object();

    public DelayedDialogPanel(RootPaneContainer rootPane, long delayTime, String okText, String delayText, String message, String title, Icon icon)
    {
        // The OK button shows the whole seconds left: "OK" with 10000 ms reads "OK (10)".
        super(okText+" ("+ delayTime/1000+")");

        addLeftButton(delayText,false,e ->
        {
            synchronized(AUTO_ACCEPT_LOCK)
            {
                // Stop the countdown before cancelling, so it cannot accept the dialog afterwards.
                if (autoAcceptThread!=null) autoAcceptThread.die();
            }
            cancelPressed();
        });

        this.okText=okText;
        updateOKButtonText(delayTime);
        this.rootPane=rootPane;
        setIcon(icon);
        FixedWidthLabel label=new FixedWidthLabel("<html>"+message);
        setContent(label);
        this.delayTime=delayTime;
        this.titleText=title;
    }



    public void showDialog()
    {
        dialog=new AbstractGlassDialog(rootPane, 450,this);
        dialog.setTitle(titleText);

        synchronized(AUTO_ACCEPT_LOCK)
        {
            if (autoAcceptThread!=null) autoAcceptThread.die(); // only terminate one in case there are multiple
            // The thread starts in its own constructor, before the dialog is made visible.
            autoAcceptThread=new AutoAcceptThread(delayTime);
        }
        dialog.setVisible(true);
    }


    /**
     * Automatically closes dialog after a certain interval
     */
    private class AutoAcceptThread extends Thread
    {
        private final long autoSwitchMS;
        private boolean die=false;

        AutoAcceptThread(long autoSwitchMS)
        {
            this.autoSwitchMS=autoSwitchMS;
            start();
        }

        public void die()
        {
            synchronized(AUTO_ACCEPT_LOCK)
            {
                die=true;
            }
        }

        public void run()
        {
            System.out.println("[DelayedTimeoutDialog] Auto switch timeout is "+autoSwitchMS+". Now sleeping...");

            int seconds=(int)(autoSwitchMS/1000);

            // With 10500 ms this waits ten times for one second, counting the label down from 10
            // to 1. Under 1000 ms it skips the loop completely.
            while(!die && seconds>0)
            {
                updateOKButtonText(seconds*1000L);
                synchronized(AUTO_ACCEPT_LOCK)
                {
                    try
                    {
                        AUTO_ACCEPT_LOCK.wait(1000); // bump it every second
                    }
                    catch (InterruptedException e)
                    {}
                    seconds--;
                }
            }

            // Because this runs under the lock, die() either finishes before the check or waits
            // until okPressed has returned.
            synchronized(AUTO_ACCEPT_LOCK)
            {
                if (die || !dialog.isVisible()) return; // we exited the loop because the die flag was set - means we
                                                        // should simply exit.

                System.out.println("[DelayedTimeoutDialog] Automatically switching now since timeout exceeded");
                DelayedDialogPanel.this.okPressed();
            }
        }
    }

    private void updateOKButtonText(long delayMS)
    {
        // A negative delay shows 0 instead of a negative count.
        if (delayMS<0) delayMS=0;
        setOkButtonText(okText+" ("+ delayMS/1000+")");
    }
}
