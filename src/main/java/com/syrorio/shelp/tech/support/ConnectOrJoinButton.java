/*
 * Button that switches between connect, join, joining and denied states, keeping a fixed width and
 * a denied flag that the click handler reads.
 */
package com.syrorio.shelp.tech.support;

import com.syrorio.shelp.common.Language;

import java.awt.Dimension;

import javax.swing.JButton;

import utils.swing.customlaf.SHButtonUI;

public class ConnectOrJoinButton extends JButton
{
	private int maxWidth = 0;
	private boolean isDenied;

	/**
	 * Sets each caption in turn and records the widest preferred width, so the button doesn't
	 * resize when its text changes.
	 */
	public ConnectOrJoinButton()
	{
		for (String option: new String[]{Language.get("CONNECT"), Language.get("JOIN_SESSION"), Language.get("JOIN_DENIED"), Language.get("JOIN_STARTED")})
		{
			setText(option);
			maxWidth = Math.max(maxWidth, getPreferredSize().width);
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.width = Math.max(d.width, maxWidth);
		return d;
	}

	public void setConnect()
	{
		SHButtonUI.makeButtonNormal(this);
		this.isDenied = false;
		setText(Language.get("CONNECT"));
		repaint();
	}

	public void setJoin()
	{
		SHButtonUI.makeButtonNormal(this);
		setEnabled(true);
		this.isDenied = false;
		setText(Language.get("JOIN_SESSION"));
		repaint();
	}

	/**
	 * Leaves isDenied as it was and disables the button until setJoin or setDenied runs.
	 */
	public void setJoining()
	{
		SHButtonUI.makeButtonNormal(this);
		setEnabled(false);
		setText(Language.get("JOIN_STARTED"));
		repaint();
	}

	public void setDenied()
	{
		SHButtonUI.makeButtonRed(this);
		setEnabled(true);
		this.isDenied = true;
		setText(Language.get("JOIN_DENIED"));
		repaint();
	}

	public boolean isDenied()
	{
		return isDenied;
	}
}
