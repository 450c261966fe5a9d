/*
 * A Swing applet that lays out five panels around a BorderLayout main panel and lets callers hide
 * or show each panel by region name. The constructor stores the instance in a static field. The
 * first getApplet call after that builds the layout. aflip records each added component's
 * container and layout constraint in two maps. flipPanel uses those maps to remove a component
 * and, when switching it on, re-add it with the same constraint before revalidating.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.utils.Debugger;

import java.util.HashMap;

import utils.swing.SafeLookAndFeel;

public class MainApplet
extends javax.swing.JApplet
implements GuiConstants, MainPanel
{	
	public boolean isFullScreenCapable(){ return false; }
	
	public javax.swing.JPanel main_panel() { return main_panel; }
	public javax.swing.JPanel north_panel() { return north_panel; }
	public javax.swing.JPanel east_panel() { return east_panel; }
	public javax.swing.JPanel south_panel() { return south_panel; }
	public javax.swing.JPanel west_panel() { return west_panel; }
	public javax.swing.JPanel centre_panel() { return centre_panel; }

	public javax.swing.JPanel main_panel=new javax.swing.JPanel();
	public javax.swing.JPanel north_panel=new javax.swing.JPanel();
	public javax.swing.JPanel east_panel=new javax.swing.JPanel();
	public javax.swing.JPanel south_panel=new javax.swing.JPanel();
	public javax.swing.JPanel west_panel=new javax.swing.JPanel();
	public javax.swing.JPanel centre_panel=new javax.swing.JPanel();

	HashMap flip_containers = new HashMap();
	HashMap flip_options = new HashMap();
	
	static MainApplet applet=null;
	private boolean graphics_initialised=false;
	
	/**
	 * Returns null until an instance has been constructed; graphics_initialised makes the layout
	 * get built only once.
	 */
	public static MainApplet getApplet()
	{
		if(applet!=null && !applet.graphics_initialised)
		{
			applet.graphics_initialised=true;
			applet.initGraphics();
		}
		return applet;
	}
	
	public MainApplet() 
 	{		
 		applet=this;
 	}
	
	private void initGraphics() 
 	{				
		getContentPane().add(main_panel);
		main_panel.setLayout(new java.awt.BorderLayout());						
			
		aflip(main_panel,"North",north_panel);
		aflip(main_panel,"East",east_panel);
		aflip(main_panel,"South",south_panel);
		aflip(main_panel,"West",west_panel);
		aflip(main_panel,"Center",centre_panel);
			
	}
	
	/**
	 * Any failure while setting the look and feel is printed and swallowed, so init carries on
	 * with the default look.
	 */
	public void init()
	{
		System.out.println("SimpleDesktop client applet initialising");
		
		try
		{
			String lfname=javax.swing.UIManager.getSystemLookAndFeelClassName();
			Class c=ClassLoader.getSystemClassLoader().loadClass(lfname);
			SafeLookAndFeel.setLookAndFeel((javax.swing.LookAndFeel)c.newInstance());
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * options is a BorderLayout constraint such as "North"; with null the item is added
	 * unconstrained and gets no flip_options entry.
	 */
	public void aflip(java.awt.Container box,String options,java.awt.Component item)
	{
		if(options==null)
		{
			box.add(item);
		}
		else
		{
			System.out.println("[MainApplet] adding panel with options "+options);
			box.add(options,item);
			flip_options.put(item,options);
		}
		
		flip_containers.put(item,box);	
	}
	
	/**
	 * Matching ignores case and accepts both "Centre" and "Center"; any other name only logs a
	 * warning.
	 */
	public void flipPanel(String s,boolean on)
	{
		if(s.equalsIgnoreCase("North"))
		{
			flipPanel(north_panel,on);	
		}
		else if(s.equalsIgnoreCase("East"))
		{
			flipPanel(east_panel,on);	
		}
		else if(s.equalsIgnoreCase("West"))
		{
			flipPanel(west_panel,on);	
		}
		else if(s.equalsIgnoreCase("South"))
		{
			flipPanel(south_panel,on);	
		}
		else if(s.equalsIgnoreCase("Centre") || s.equalsIgnoreCase("center"))
		{
			flipPanel(centre_panel,on);	
		}
		else 
		{
			Debugger.warning("Asked to flip unknown panel \""+s+"\"");	
		}
	}
	
	/**
	 * Components never passed to aflip have no recorded container, so they are left alone.
	 */
	public void flipPanel(javax.swing.JPanel item,boolean on)
	{
		java.awt.Container box=(java.awt.Container)flip_containers.get(item);
		String options=(String)flip_options.get(item);
		
		if(box==null)
		{
			Debugger.warning("Asked to flip unflippable component "+item);	
			return;
		}
		
		// Removing before re-adding means that switching on an already visible panel puts it back
		// in the same region.
		box.remove(item);
		if(on)
		{
			if(options==null)
			{
				box.add(item);
			}
			else
			{
				box.add(options,item);
			}
		}
	
		main_panel.revalidate();
		main_panel.repaint();
	}
}
