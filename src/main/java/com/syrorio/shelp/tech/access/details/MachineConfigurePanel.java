package com.syrorio.shelp.tech.access.details;

import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.SimpleGatewayServiceConfigure;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;

/**
 * Configures the Simple Gateway service of a remote machine: its configuration is fetched over
 * the server, edited in the service configuration panel and stored back when the technician is
 * done. A machine protected by a password asks for it first.
 */
public class MachineConfigurePanel implements ActionListener
{
	private final JPanel rootComponent = new JPanel(new BorderLayout());
	private final Machine machine;
	private final AccessPanelListener accessPanelListener;
	private final ServiceConfigureListener serviceListener;

	private JPasswordField passwordField = new JPasswordField(20);
	private JButton passwordButton = new JButton(Language.get("OK"));
	private String password;
	private SimpleGatewayServiceConfigure configure;
	private boolean configuring = true;

	public MachineConfigurePanel(Machine machine, AccessPanelListener accessPanelListener, ServiceConfigureListener serviceListener)
	{
		this.machine = machine;
		this.accessPanelListener = accessPanelListener;
		this.serviceListener = serviceListener;
		passwordButton.addActionListener(this);
		showMessage(Language.get("LOADING"));
		fetchConfig();
	}

	public JPanel getRootComponent()
	{
		return rootComponent;
	}

	public boolean isConfiguring(Machine m)
	{
		return configuring && machine.equals(m);
	}

	/**
	 * With saveResult the edited configuration is stored on the machine, in the background.
	 */
	public void stopConfiguring(boolean saveResult)
	{
		if (!configuring)
			return;
		configuring = false;
		if (saveResult && configure != null)
		{
			final SimpleGatewayConfig config = configure.createConfigFromSettings();
			new Thread("MachineConfigureSave")
			{
				public void run()
				{
					try
					{
						getTechClient().storeServiceConfigViaSecMsg(machine.getMachineID(), password, config);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								JOptionPane.showMessageDialog(rootComponent, Language.get("SERVICE_UI_ERROR_CONNECT"));
							}
						});
					}
				}
			}.start();
		}
	}

	private TechClient getTechClient()
	{
		return accessPanelListener.getTechClient();
	}

	private void fetchConfig()
	{
		new Thread("MachineConfigureLoad")
		{
			public void run()
			{
				try
				{
					final SimpleGatewayConfig config = getTechClient().getServiceConfigViaSecMsg(machine.getMachineID(), password);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							showConfig(config);
						}
					});
				}
				catch (TechClient.PasswordRequiredException e)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							showPasswordRequest();
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							showMessage(Language.get("SERVICE_UI_ERROR_CONNECT"));
						}
					});
				}
			}
		}.start();
	}

	private void showConfig(SimpleGatewayConfig config)
	{
		if (!configuring)
			return;
		configure = new SimpleGatewayServiceConfigure(SwingUtil.getRootPaneContainer(rootComponent), config, serviceListener, true);
		configure.setTechClient(getTechClient());
		setContents(configure);
	}

	private void showPasswordRequest()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add(new JLabel(Language.get("UPDATE_SERVICE_MACHINE_PASSWORD")));
		panel.add(passwordField);
		panel.add(passwordButton);
		setContents(panel);
	}

	private void showMessage(String message)
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add(new JLabel(message));
		setContents(panel);
	}

	private void setContents(JPanel panel)
	{
		rootComponent.removeAll();
		rootComponent.add(panel, BorderLayout.CENTER);
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == passwordButton)
		{
			password = new String(passwordField.getPassword());
			showMessage(Language.get("LOADING"));
			fetchConfig();
		}
	}
}
