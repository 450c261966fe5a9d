/*
 * Finds, in each DMG file read through a SubstitutionStreamer, the first run of bytes equal to a
 * given marker and records that byte range under the file's lower-cased name. loadAllChildDMGs
 * walks a folder tree and calls createEntryForDMG for each .dmg name, and getBrandingForDMG looks
 * the range up later by name. The first successful match also decodes the marker bytes as an image
 * into the static originalSplashImage, which all instances share.
 */
package com.syrorio.shelp.proxy;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import dortanix.compression.splitcompressor.SubstitutionStreamer;

public class DMGBrandingRepository 
{
	/**
	 * Holds the marker's half-open byte range [startLocation, endLocation) in one DMG;
	 * totalByteSize equals the marker length.
	 */
	class DMGBranding
	{
		String filename;
		long startLocation;
		long endLocation;
		long totalByteSize;
	}

	/**
	 * Keys are lower-cased file names only, so a later DMG with the same name in another folder
	 * replaces the earlier entry.
	 */
	private HashMap<String,DMGBranding> dmgNameToBranding = new HashMap<String, DMGBranding>();

	public void createEntryForDMG(SubstitutionStreamer packStreamer, File dmgFile,byte[] dataToReplace) throws IOException
	{
		if (!dmgFile.exists())
			return;
		
		BufferedInputStream bin = new BufferedInputStream(packStreamer.getInputStreamFor(dmgFile, 0L));
		int dataToReplaceIndex = 0;
		long start = 0;
		long end = -1;
		try
		{
			for (int byteRead = bin.read(), i=0 ; byteRead != -1 ; byteRead = bin.read(), i++)
			{
				// Java bytes are signed, so negative values get 256 added to match read()'s 0–255
				// result; for example, -1 becomes 255.
				int targetByte = dataToReplace[dataToReplaceIndex];
				if (targetByte < 0) targetByte += 256;
				if (byteRead == targetByte)
				{
					// start marks the first byte of the current partial match; any mismatch resets
					// the match index to 0.
					if (dataToReplaceIndex == 0)
						start = i;
					dataToReplaceIndex++;
					if (dataToReplaceIndex == dataToReplace.length) {
						// end is exclusive: a 4-byte marker starting at offset 10 gives end 14.
						end = i+1;
						break;
					}
				} else
					dataToReplaceIndex = 0;
			}
		}
		catch (Throwable t)
		{
			// A read error is only printed; if no full match was reached, end stays -1 and no
			// entry is stored.
			t.printStackTrace();
		}
		finally
		{
			bin.close();
		}
		
		if (end != -1)
		{
			DMGBranding branding = new DMGBranding();
			branding.filename = dmgFile.getName();
			branding.startLocation = start;
			branding.endLocation = end;
			branding.totalByteSize = end-start;
			
			// Decoded once, from the marker bytes rather than from the DMG.
			if (originalSplashImage == null)
			{
				ByteArrayInputStream imageStream = new ByteArrayInputStream(dataToReplace);
				originalSplashImage = ImageIO.read( imageStream );
			}
			
			dmgNameToBranding.put(dmgFile.getName().toLowerCase(), branding);
		}
		else
		{
			System.out.println("[DMGBrandingRepository] Unable to find legitimate marker range for "+dmgFile.getName());
		}
	}

	public DMGBranding getBrandingForDMG(File dmg) {
		return dmgNameToBranding.get(dmg.getName().toLowerCase());
	}
	
	public static BufferedImage originalSplashImage = null;

	public void loadAllChildDMGs(SubstitutionStreamer packStreamer, File parentFolder, byte[] dataToReplace) throws IOException {
		File[] files = parentFolder.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// The name test runs before isDirectory, so a directory named like a .dmg is passed to
			// createEntryForDMG instead of being descended into.
			if (file.getName().toLowerCase().endsWith(".dmg"))
			{
				createEntryForDMG(packStreamer, file,dataToReplace);
			}
			else if (file.isDirectory())
			{
				loadAllChildDMGs(packStreamer, file,dataToReplace);
			}
		}
	}
}
