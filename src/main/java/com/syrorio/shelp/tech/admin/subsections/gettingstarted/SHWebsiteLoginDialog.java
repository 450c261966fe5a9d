/*
 * Modal login dialog that collects a username and password and passes them to a caller-supplied
 * LoginWorker on a background thread. OK stays disabled until both fields have text. A non-null
 * result is shown in an error label and the dialog grows to fit it, while a null result closes the
 * dialog through the parent's OK handling.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class SHWebsiteLoginDialog extends OKCancelDialogPanel
{
	public interface LoginWorker
	{
		String login(String username, String password); //Returns null if successful or an error message
	}
	
	private final LoginWorker worker;
	private JTextField usernameField;
	private JTextField passwordField;
	private JLabel errorLabel;
	private AbstractGlassDialog dialog;
	private FixedWidthGbPanel fixedWidthComponent;
	
	/**
	 * Building the UI also shows the dialog, so worker must be assigned before initUI runs.
	 */
	public SHWebsiteLoginDialog(RootPaneContainer rpc, LoginWorker worker)
	{
		super(Language.get("LOGIN"), Language.get("CANCEL"));
		this.worker = worker;
		initUI(rpc);
	}
	
	private void initUI(RootPaneContainer rpc)
	{
		fixedWidthComponent = new FixedWidthGbPanel(new ScaledInsets(5,10,5,0));
		JLabel desc = new JWrapLabel("<html>"+Language.get("SH_RW_LOGIN_DESC"));
		usernameField = TextField.getTextFieldForType(0, Language.get("USERNAME"));
		passwordField = TextField.getTextFieldForType(7, Language.get("PASSWORD"));
		JLabel logoLabel = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.SH_LOGO_DIALOG));
		// It starts as a single space and hidden, so it takes no room until an error is shown.
		errorLabel = new JLabel(" ");
		errorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
		
		int Y = 0;
		
		// The logo spans all four text rows in column 0.
		fixedWidthComponent.add(logoLabel,0,0,1,4,0,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,5,5,10));
		fixedWidthComponent.add(desc,1,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		fixedWidthComponent.add(errorLabel,1,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,10,0,0));
		fixedWidthComponent.add(usernameField,1,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(10,10,5,0));
		fixedWidthComponent.add(passwordField,1,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		
		usernameField.addKeyListener(this);
		passwordField.addKeyListener(this);
		errorLabel.setVisible(false);
		setOkEnabled(false);
		
		setContent(fixedWidthComponent);
		
		dialog = new AbstractGlassDialog(rpc,500,this);
		dialog.setTitle(Language.get("PASSWORD_DIALOG_TITLE"));
		dialog.setModal(true);
		dialog.showDialog();
	}
	
	@Override
	public void okPressed()
	{
		// OK is greyed out while the login runs; LoginThread re-enables it once the worker
		// returns.
		setOkEnabled(false);
		new LoginThread();
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		// Escape cancels regardless of what the fields hold. Other keys re-check that both fields
		// are non-empty, and Enter submits only when they are.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			cancelPressed();
			return;
		}
		
		boolean valid = usernameField.getText().length() > 0 && passwordField.getText().length() > 0;
		setOkEnabled( valid );
		if (valid && e.getKeyCode() == KeyEvent.VK_ENTER)
			okPressed();
	}
	
	private class LoginThread extends Thread
	{
		public LoginThread()
		{
			start();
		}
		
		@Override
		public void run()
		{
			String error;
			try
			{
				error = worker.login(usernameField.getText(), passwordField.getText());
				if (error != null)
				{
					// Measures the panel's preferred height before and after showing the error,
					// then adds the difference to rootComponent's preferred height so the dialog
					// grows just enough for the message.
					int diff = fixedWidthComponent.getPreferredSize().height;
					errorLabel.setVisible(true);
					errorLabel.setText(error);
					fixedWidthComponent.invalidate();
					diff = fixedWidthComponent.getPreferredSize().height - diff;
					
					//Increase size:
					Dimension d = rootComponent.getPreferredSize();
					d.height += diff;
					rootComponent.setPreferredSize(d);
					
					dialog.initialiseDialogSize();
					dialog.repaint();
				}
			}
			finally
			{
				// This runs even if the worker throws, so OK is re-enabled; in that case the
				// exception ends run before success is reached.
				setOkEnabled(true);
			}
			
			// Only a null result closes the dialog, via the superclass OK action rather than this
			// class's okPressed, which would start another login.
			if (error == null)
				success();
		}
	}
	
	private void success()
	{
		super.okPressed();
	}
}
