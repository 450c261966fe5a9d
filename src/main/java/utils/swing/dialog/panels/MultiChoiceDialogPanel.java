package utils.swing.dialog.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;

import utils.swing.SwingUtil;

public class MultiChoiceDialogPanel extends AbstractDialogPanel implements ActionListener
{

    private final ArrayList<JButton> buttons=new ArrayList<>();
    private int choice=-1;

    public MultiChoiceDialogPanel(String[] options)
    {
        for (int i=0;i<options.length;i++)
        {
            // Option 0 becomes the default (blue) button. Because right buttons are prepended, it
            // ends up at the far right.
            JButton jButton=addRightButton(options[i],i==0,this);
            buttons.add(jButton);

            jButton.addActionListener(this);
        }

        int min=-1;
        int max=-1;

        for (JButton button : buttons)
        {
            int w=button.getPreferredSize().width;
            if (min==-1)
            {
                min=w;
                max=w;
            }
            else
            {
                min=Math.min(w,min);
                max=Math.max(w,max);
            }
        }

        // Only make the buttons the same size if there aren't too many of them and if nearly all are the same width
        // Otherwise a longer button could stretch the width of all the other buttons infinitely (and come off the edge of the dialog)
        if (buttons.size()<3 && max-min < 0.8*min)
        {
            // Only one or two buttons qualify. Widths 80 and 100 differ by 20, which is under
            // 0.8×80 = 64, so both become 100. With no options, min stays -1 and the test fails.
            SwingUtil.setSizesToWidest(buttons.toArray(new JButton[0]));
        }
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() instanceof JButton)
        {
            buttonPressed((JButton)e.getSource());
        }
    }

    private void buttonPressed(JButton e)
    {
        // Stays -1 if the source is not an option button. The index follows the options array, not
        // the order on screen.
        choice=-1;
        for (int i=0; i<buttons.size(); i++)
        {
            if (buttons.get(i)==e) choice=i;
        }

        finish(e);
    }


    /**
     * @return 0 is first button (most likely),  1 is second, etc
     */
    public int getChoice()
    {
        return choice;
    }


    private void finish(final JComponent source)
    {
        if (dialogHandler!=null) dialogHandler.closeDialog(source);
    }

}
