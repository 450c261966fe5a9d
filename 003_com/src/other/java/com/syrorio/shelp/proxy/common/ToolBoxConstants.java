/*
 * Finds and uploads the resource files of toolbox items. Each resource is read from its local
 * source file and mirrored to configuration/toolbox-resources/<itemID>/<resourceID> on a target
 * file system, either a given AbstractTechFS or one wrapped around a TechClient. syncResources
 * first sums the sizes for the progress listener and then mirrors the resources one by one. For a
 * directory resource it also uploads a tab-separated catalogue of the files inside. When a UI is
 * given it gets start and end calls around the whole run, even when the run fails or is cancelled.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.common.toolbox.ToolBoxUIInterface;
import com.syrorio.shelp.mdupload.fs.AbstractTechFS;
import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.FSUtils;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.io.File;
import java.util.ArrayList;

import utils.files.FileUtil;

public class ToolBoxConstants {

	private static final File RESOURCES_FOLDER = new File("configuration/toolbox-resources");
	
	public static File getToolBoxItemFolder(String itemID) {
		return new File(RESOURCES_FOLDER, itemID);
	}
	
	public static File getResourceFile(String itemID, String resourceID) {
		File itemFolder = getToolBoxItemFolder(itemID);
		File resourceFile = new File(itemFolder, resourceID);
		
		return resourceFile;
	}
	
	public static File getResourcesFile(File toolboxFolder, ToolBoxResource resource) {
		return new File(toolboxFolder, resource.getID());
	}
	
	/**
	 * Passes no UI and no listener, so progress is not reported and cancellation is never checked.
	 */
	public static void syncResourcesHeadless(AbstractTechFS serverFS, ToolBoxItem item) {
		syncResources(serverFS, null, item, null);
	}
	
	public static void syncResources(TechClient techClient, ToolBoxUIInterface toolBoxUI, ToolBoxItem item, FSMirror.ProgressListener listener) {
		// Wraps the client as the target file system and delegates to the main overload.
		TechClientFS techFS = new TechClientFS(techClient, "SG_Server");
		
		syncResources(techFS, toolBoxUI, item, listener);
	}
	
	public static void syncResources(AbstractTechFS serverFS, ToolBoxUIInterface toolBoxUI, ToolBoxItem item, FSMirror.ProgressListener listener) {
		if (toolBoxUI != null)
			toolBoxUI.startSynchronisation(item);
		
		try {
			ArrayList<ToolBoxResource> requiredResources = item.getResources();
			long totalFileSizeForAllResources = 0;
			
			//calculate the total size of the files that we are going to transfer
			for(ToolBoxResource requiredResource : requiredResources) {
				File sourceFile = requiredResource.getSourceFile();
				
				// A directory's size comes from walking its source tree. A file uses the
				// resource's declared size, the same size that bounds the slice mirrored below.
				if(requiredResource.isDirectory())
					totalFileSizeForAllResources += FileUtil.recursiveSize(sourceFile);
				else
					totalFileSizeForAllResources += requiredResource.getSize();
			}
			
			if(listener != null)
				listener.totalSize(totalFileSizeForAllResources);
			
			LocalFS localFS = new LocalFS();
			FSMirror mirrorer = new FSMirror(FSMirror.IGNORE_HIDDEN_FILES, listener);

			for(ToolBoxResource requiredResource : requiredResources) {
				// Returning here still runs the outer finally, so endSynchronisation is called on
				// cancel too.
				if(listener != null && listener.cancelled())
					return;

				File sourceFile = requiredResource.getSourceFile();

				// A missing source is skipped without a message, although its size is already in
				// the total sent to the listener.
				if(!sourceFile.exists()) {
					continue;
				}

				long offset = requiredResource.getOffset();
				long size = requiredResource.getSize();

				GFile sourceGFile = LocalFS.getFile(sourceFile);

				File targetFile = getResourceFile(item.getID(), requiredResource.getID());
				// The timestamp and the directory and hidden flags come from the source. The
				// length comes from the local path under configuration/toolbox-resources, and
				// File.length gives 0 when nothing exists there.
				GFile targetGFile = new GFile(targetFile.getPath(), targetFile.getName(), sourceFile.lastModified(), targetFile.length(), sourceFile.isDirectory(), sourceFile.isHidden());

				// A directory is mirrored as a whole tree. A file is mirrored only for its offset
				// and size range.
				if (sourceFile.isDirectory())
					mirrorer.mirror(localFS, sourceGFile, serverFS, targetGFile);
				else
					mirrorer.mirror(localFS, sourceGFile, offset, size, serverFS, targetGFile);

				if(listener != null && listener.cancelled())
					return;

				//list the contents of folders
				if(sourceFile.isDirectory()) {
					// The catalogue is written into the source folder after the mirror, so it is
					// not part of the mirrored copy. The inner finally deletes it even if the
					// upload throws.
					File catalogueFile = new File(sourceFile, requiredResource.getID() + ".catalogue");
					// Catalogue errors are printed and swallowed, so the remaining resources still
					// sync.
					try {
						StringBuffer buffer = new StringBuffer();

						File[] sourceFiles = sourceFile.listFiles();

						if(sourceFiles != null)
							for(File f : sourceFiles)
								addFilesToList(f, "", buffer);

						try {
							FileUtil.writeFileAsStringUTF8(catalogueFile, buffer.toString());
							GFile catalogueGFile;
							// The separator follows the target file system's path style, so the
							// catalogue lands inside the mirrored folder.
							if (serverFS.isWindowsFS())
								catalogueGFile = new GFile(targetGFile.path() + "\\" + catalogueFile.getName(), catalogueFile.getName(), catalogueFile.lastModified(), catalogueFile.length(), catalogueFile.isDirectory(), catalogueFile.isHidden());
							else
								catalogueGFile = new GFile(targetGFile.path() + "/" + catalogueFile.getName(), catalogueFile.getName(), catalogueFile.lastModified(), catalogueFile.length(), catalogueFile.isDirectory(), catalogueFile.isHidden());

							FSUtils.upload(serverFS, catalogueFile, catalogueGFile);
						} finally {
							catalogueFile.delete();
						}
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			if (toolBoxUI != null)
				toolBoxUI.endSynchronisation(item);
		}
	}

	/**
	 * Appends one "relative/path<TAB>length" line per non-hidden file, recursing into subfolders.
	 * Hidden folders are still descended into. For example, a 12-byte b.txt inside child folder a
	 * gives "a/b.txt\t12".
	 */
	private static void addFilesToList(File currentFileOrFolder, String pathToFolder, StringBuffer buffer) {
		if(currentFileOrFolder.isDirectory()) {
			File[] files = currentFileOrFolder.listFiles();
			if(files != null) {
				for(File f : files)
					addFilesToList(f, pathToFolder + currentFileOrFolder.getName() + "/", buffer);
			}
		} else {
			if(!currentFileOrFolder.isHidden())
				buffer.append(pathToFolder + currentFileOrFolder.getName() + "\t" + currentFileOrFolder.length() + "\n");
		}
	}

}
