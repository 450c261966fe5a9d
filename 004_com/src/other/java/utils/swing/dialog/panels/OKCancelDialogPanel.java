package utils.swing.dialog.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Implements a dialog with just OK and Cancel buttons -
 * useful for things like OK/Cancel question boxes and dialogs
 * that display some information. For OK-only dialogs use the null value
 * for cancel.<P>
 * Doesn't do anything much but provides a simple wrapper for the basic job.
 */

public class OKCancelDialogPanel extends AbstractDialogPanel implements ActionListener
	{
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Stays false unless OK is pressed, so a dialog closed any other way reads as cancelled.
	 */
	private boolean isOK = false;

	/**
	 * OK-only dialog. With a null okText no button is made, and setOkButtonText and setOkEnabled
	 * then throw NullPointerException.
	 */
	public OKCancelDialogPanel(String okText)
		{
		super();
		if (okText != null)
			okButton = addRightButton(okText, true, this);
		addListeners();
		}

	/**
	 * OK is added before Cancel, and right buttons are prepended, so Cancel shows to the left of
	 * OK.
	 */
	public OKCancelDialogPanel(String okText, String cancelText)
		{
		super();
		if (okText != null)
			okButton = addRightButton(okText, true, this);
		if (cancelText != null)
			cancelButton = addRightButton(cancelText, false, this);
		addListeners();
		}

	private void addListeners()
		{
		if (okButton != null)
			okButton.addActionListener(this);
		if (cancelButton != null)
			cancelButton.addActionListener(this);
		}

	public void setOkButtonText(String text)
		{
		okButton.setText(text);
		}

	/**
	 * Do actions based on implicit buttons.
	 */
	public void actionPerformed(ActionEvent e)
		{
		if (e.getSource() instanceof JButton)
			buttonPressed((JButton)e.getSource());
		}

	/*=============================================================*
	* Initial focus
	*==============================================================*/
	public JComponent getInitialFocusComponent()
		{
		// Null when the panel has no OK button.
		return okButton;
		}

	/*=============================================================*
	* Handles buttons requests
	*==============================================================*/
	/**
	 * Respond to button presses in the dialog panel.
	 */
	private void buttonPressed(final JButton e)
		{
		if (e == okButton)
			okPressed();
		else if (e == cancelButton)
			cancelPressed();
		}

	/*=============================================================*
	* State access
	*==============================================================*/
	public boolean isOK()
		{
		return isOK;
		}

	/*=============================================================*
	* Defines actions for buttons
	*==============================================================*/
	public void cancelPressed()
		{
		finish(false, cancelButton);
		}

	/**
	 * The result is stored before the dialog closes, so code run on close already sees it.
	 */
	private void finish(boolean isOK, JComponent source)
		{
		this.isOK = isOK;
		if (dialogHandler != null)
			dialogHandler.closeDialog(source);
		}

	public void okPressed()
		{
		finish(true, okButton);
		}

	public void setOkEnabled(boolean okEnabled)
		{
		this.okButton.setEnabled(okEnabled);
		this.okButton.repaint();
		}
	}
