/*
 * Holds the branding options: splash and favicon images, the application name, how the support and
 * remote-work executables are named, header colors and a preview flag. toMessage and fromMessage
 * exchange these as a Message in one fixed order. loadFromProperties overrides the defaults from a
 * properties file, and saveToPropertiesFile writes the same keys back.
 */
package com.syrorio.shelp.tech.admin;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import valriza.message.Message;

import utils.files.FileUtil;
import utils.swing.customlaf.SHStyle;

public class BrandingSettings {
	
	public byte[] splashImagePNG = null;
	public byte[] splashImagePNG2x = null;
	public byte[] favico = null;
	public String favicoextension = null;
	
	/**
	 * loadFromProperties also falls back to this name when the key is missing or its value is
	 * empty.
	 */
	public String appName = "QuaneVik";
	
	public String supportExeFormat = "Remote Support";
	public boolean supportExeKeepOS = true;
	public boolean supportExeKeepType = true;
	
	public Color supportAppHeaderColor = Color.white;
	
	public Color webHeaderColor = SHStyle.WEBPAGE_HEADER;
	public boolean showPreviewImages = true;

	
	public String rwExeFormat = "Remote Work";
	public boolean rwExeKeepOS = true;
	public boolean rwExeKeepType = true;
	
	
	/**
	 * Set only by loadFromProperties and not carried by toMessage, so a config rebuilt by
	 * fromMessage always has false here.
	 */
	public boolean allowHostedResaleBranding = false;
	
	
	/**
	 * fromMessage reads these values back in this exact order. Both colors are sent as their ARGB
	 * ints.
	 */
	public Message toMessage(){
		Message m = new Message();
		m.append(splashImagePNG);
		m.append(splashImagePNG2x);
		m.append(favico);
		m.append(favicoextension);
		
		m.append(appName);
		
		m.append(supportExeFormat);
		m.append(supportExeKeepOS);
		m.append(supportExeKeepType);
		
		m.append(supportAppHeaderColor.getRGB());
		m.append(webHeaderColor.getRGB());
		
		m.append(rwExeFormat);
		m.append(rwExeKeepOS);
		m.append(rwExeKeepType);
		
		m.append(showPreviewImages);
		return m;
	}
	
	
	public static BrandingSettings fromMessage(Message m){
		BrandingSettings settings = new BrandingSettings();
		settings.splashImagePNG  = m.getNextByteArray();
		settings.splashImagePNG2x  = m.getNextByteArray();
		settings.favico = m.getNextByteArray();
		settings.favicoextension = m.getNextString();
		
		settings.appName = m.getNextString();
		
		settings.supportExeFormat = m.getNextString();
		settings.supportExeKeepOS = m.getNextBoolean();
		settings.supportExeKeepType = m.getNextBoolean();
		
		// new Color(int) ignores the alpha bits, so a received color is always opaque.
		settings.supportAppHeaderColor = new Color(m.getNextInt());
		settings.webHeaderColor = new Color(m.getNextInt());
		
		settings.rwExeFormat = m.getNextString();
		settings.rwExeKeepOS = m.getNextBoolean();
		settings.rwExeKeepType = m.getNextBoolean();
		
		settings.showPreviewImages = m.getNextBoolean();
		
		return settings;
	}
	
	
	/**
	 * A null or missing file leaves every field unchanged. Keys absent from the file keep the
	 * current exe names but reset the other options to their defaults.
	 */
	public void loadFromProperties(File propertiesFile){
		if(propertiesFile != null && propertiesFile.exists()){
			try{
				Properties props = new Properties();
				props.load(new ByteArrayInputStream(FileUtil.readFile(propertiesFile)));
				
				// The exe name is trimmed, and a blank value resets the default, so "  " gives
				// "Remote Support". A missing key keeps whatever name was already set.
				String supportExeName = getAsString(props, "SUPPORT_EXE_NAME", null);
				if(supportExeName != null){
					supportExeName = supportExeName.trim();
					if(supportExeName.length() == 0){
						this.supportExeFormat = "Remote Support";
					}else{
						this.supportExeFormat = supportExeName;
					}
				}
				this.supportExeKeepOS = getAsBoolean(props, "SUPPORT_EXE_NAME_KEEP_OS", true);
				this.supportExeKeepType = getAsBoolean(props, "SUPPORT_EXE_NAME_KEEP_TYPE", true);
				
				
				String rwExeName = getAsString(props, "RW_EXE_NAME", null);
				if(rwExeName != null){
					rwExeName = rwExeName.trim();
					if(rwExeName.length() == 0){
						this.rwExeFormat = "Remote Work";
					}else{
						this.rwExeFormat = rwExeName;
					}
				}
				this.rwExeKeepOS = getAsBoolean(props, "RW_EXE_NAME_KEEP_OS", true);
				this.rwExeKeepType = getAsBoolean(props, "RW_EXE_NAME_KEEP_TYPE", true);
				
				// The application name is not trimmed, so only an empty value falls back to the
				// default; "  " is kept as it is.
				this.appName = getAsString(props, "APPLICATION_NAME", "QuaneVik");
				if(this.appName.length() == 0){
					this.appName = "QuaneVik";
				}
				this.webHeaderColor = getAsColor(props, "COLOR_WEB_HEADER" , SHStyle.WEBPAGE_HEADER);
				this.supportAppHeaderColor = getAsColor(props, "COLOR_APP_HEADER" , Color.WHITE);
				
				this.showPreviewImages = getAsBoolean(props, "SHOW_PREVIEW_IMAGES", true);
				
				this.allowHostedResaleBranding = getAsBoolean(props, "HOSTED_RESALE_BRANDING", false);
				
			}catch(Throwable t){
				// An error partway through is only printed; fields already assigned keep their new
				// values and the rest keep their old ones.
				t.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Color.decode takes forms such as "#FF8000" or "0xFF8000". A missing key (null) or malformed
	 * text throws, and the default is returned.
	 */
	private static Color getAsColor(Properties props, String key, Color def){
		try{
			return Color.decode((String)props.get(key));
		}catch(Throwable t){
			return def;
		}
	}
	
	
	/**
	 * Only "yes" or "true", in any case, give true; a missing or empty value gives the default,
	 * and any other text such as "1" gives false.
	 */
	private static boolean getAsBoolean(Properties props, String key, boolean def){
		try{
			String value = props.getProperty(key);
			if(value == null || value.length() == 0) return def;
			if(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) return true;
			return false;
		}catch(Throwable e){
			return def;
		}
	}
	
	
	private static String getAsString(Properties props, String key, String def){
		try{
			String value = props.getProperty(key);
			if(value == null) return def;
			return value;
		}catch(Throwable e){
			return def;
		}
	}
	
	
	/**
	 * Writes the options under the keys loadFromProperties reads; the images are stored as files
	 * of their own.
	 */
	public void saveToPropertiesFile(File propertiesFile) throws IOException{
		// Booleans are written as "true"/"false", which getAsBoolean reads back; the exe names are
		// written untrimmed.
		Properties props = new Properties();
		props.setProperty("APPLICATION_NAME", appName);
		props.setProperty("SUPPORT_EXE_NAME", supportExeFormat);
		props.setProperty("SUPPORT_EXE_NAME_KEEP_OS", "" + supportExeKeepOS);
		props.setProperty("SUPPORT_EXE_NAME_KEEP_TYPE", "" + supportExeKeepType);
		props.setProperty("RW_EXE_NAME", rwExeFormat);
		props.setProperty("RW_EXE_NAME_KEEP_OS", "" + rwExeKeepOS);
		props.setProperty("RW_EXE_NAME_KEEP_TYPE", "" + rwExeKeepType);
		// Masking drops the alpha bits and %06X pads to six hex digits, so white becomes
		// "#FFFFFF", a form getAsColor can decode.
		props.setProperty("COLOR_WEB_HEADER", String.format("#%06X", webHeaderColor.getRGB() & 0xFFFFFF));
		props.setProperty("COLOR_APP_HEADER", String.format("#%06X", supportAppHeaderColor.getRGB() & 0xFFFFFF));
		props.setProperty("SHOW_PREVIEW_IMAGES", "" + showPreviewImages);
		props.setProperty("HOSTED_RESALE_BRANDING", "" + allowHostedResaleBranding);
		// Creates any missing parent folders before opening the file; try-with-resources closes
		// the stream even if store throws.
		propertiesFile.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
			props.store(out, null);
		}
	}
	
	
	public boolean hostedResaleBranding(){
		return this.allowHostedResaleBranding;
	}

}
