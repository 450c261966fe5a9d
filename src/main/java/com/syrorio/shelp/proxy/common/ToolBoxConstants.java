/*
 * Resolves where toolbox item resources live under configuration/toolbox-resources and copies an
 * item's resources to a server file system. syncResources first sums the upload size. It then
 * mirrors each resource's local source to its target path through FSMirror and, for a directory,
 * writes and uploads a catalogue listing every non-hidden file with its length. The optional UI
 * gets start and end calls around the whole run. The optional progress listener gets the total
 * size and is polled for cancellation between resources.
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
	 * Passes a null UI and listener, so no progress is reported and cancellation is never checked.
	 */
	public static void syncResourcesHeadless(AbstractTechFS serverFS, ToolBoxItem item) {
		syncResources(serverFS, null, item, null);
	}

	public static void syncResources(TechClient techClient, ToolBoxUIInterface toolBoxUI, ToolBoxItem item, FSMirror.ProgressListener listener) {
		// Wraps the tech client in a TechClientFS and hands it to the general overload.
		TechClientFS techFS = new TechClientFS(techClient, "SG_Server");
		syncResources(techFS, toolBoxUI, item, listener);
	}

	/**
	 * An error before the catalogue step prints a stack trace and aborts the whole sync, while a
	 * catalogue error is printed and the loop goes on. The finally block makes endSynchronisation
	 * run even on cancel or failure.
	 */
	public static void syncResources(AbstractTechFS serverFS, ToolBoxUIInterface toolBoxUI, ToolBoxItem item, FSMirror.ProgressListener listener) {
		if (toolBoxUI != null) {
			toolBoxUI.startSynchronisation(item);
		}

		try {
			ArrayList<ToolBoxResource> requiredResources = item.getResources();

			// calculate total file size of upload

			long totalFileSizeForAllResources = 0;

			// A directory counts its recursive size on disk. A plain file counts the resource's
			// own size, which is the same value later passed to the mirror together with its
			// offset.
			for (ToolBoxResource requiredResource : requiredResources) {
				File sourceFile = requiredResource.getSourceFile();

				if (requiredResource.isDirectory()) {
					totalFileSizeForAllResources += FileUtil.recursiveSize(sourceFile);
				} else {
					totalFileSizeForAllResources += requiredResource.getSize();
				}
			}

			if(listener != null) {
				listener.totalSize(totalFileSizeForAllResources);
			}

			// upload

			LocalFS localFS = new LocalFS();
			FSMirror mirrorer = new FSMirror(FSMirror.IGNORE_HIDDEN_FILES, listener);

			for (ToolBoxResource requiredResource : requiredResources) {
				// A return here still reaches the finally block, so the UI is always told that
				// synchronisation ended.
				if(listener != null && listener.cancelled()) {
					return;
				}

				File sourceFile = requiredResource.getSourceFile();

				// A missing source is skipped silently and does not reduce the total already
				// reported to the listener.
				if (!sourceFile.exists()) {
					continue;
				}

				long offset = requiredResource.getOffset();
				long size = requiredResource.getSize();

				GFile sourceGFile = LocalFS.getFile(sourceFile);

				File targetFile = ToolBoxConstants.getResourceFile(item.getID(), requiredResource.getID());

				// The target entry takes its time, directory flag and hidden flag from the source.
				// Its length comes from whatever local file sits at the target path, which is 0 if
				// none exists.
				GFile targetGFile = new GFile(targetFile.getPath(), targetFile.getName(), sourceFile.lastModified(), targetFile.length(), sourceFile.isDirectory(), sourceFile.isHidden());

				mirrorer.mirror(localFS, sourceGFile, offset, size, serverFS, targetGFile);

				if(listener != null && listener.cancelled()) {
					return;
				}

				if (sourceFile.isDirectory()) {
					// make a catalogue file of all of the files in this directory

					File catalogueFile = new File(sourceFile, requiredResource.getID() + ".catalogue");

					try {
                        StringBuffer buffer = new StringBuffer();

						File[] sourceFiles = sourceFile.listFiles();
						if(sourceFiles != null) {
							for (File f : sourceFiles) {
								addFilesToList(f, "", buffer);
							}
						}

                        try {
                            FileUtil.writeFileAsStringUTF8(catalogueFile, buffer.toString());

                            // upload catalogue file

                            GFile catalogueGFile;
                            // The separator follows the server's file system because the catalogue
                            // path is built by joining strings onto the target path.
                            if (serverFS.isWindowsFS()) {
                                catalogueGFile = new GFile(targetGFile.path() + "\\" + catalogueFile.getName(), catalogueFile.getName(), catalogueFile.lastModified(), catalogueFile.length(), catalogueFile.isDirectory(), catalogueFile.isHidden());
                            } else {
                                catalogueGFile = new GFile(targetGFile.path() + "/" + catalogueFile.getName(), catalogueFile.getName(), catalogueFile.lastModified(), catalogueFile.length(), catalogueFile.isDirectory(), catalogueFile.isHidden());
                            }

                            FSUtils.upload(serverFS, catalogueFile, catalogueGFile);
                        } finally {
                            catalogueFile.delete();
                        }
					} catch(Throwable t) {
                        t.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		} finally {
			if (toolBoxUI != null) {
				toolBoxUI.endSynchronisation(item);
			}
		}
	}

	/**
	 * Each line is the relative path, a tab and the byte length. The top folder's name is left out
	 * because the caller passes each child with an empty prefix; for example, a 12-byte sub/a.txt
	 * gives "sub/a.txt\t12". Hidden files are skipped, but hidden folders are still walked.
	 */
	private static void addFilesToList(File currentFileOrFolder, String pathToFolder, StringBuffer buffer) {
		if(currentFileOrFolder.isDirectory()) {
			File[] files = currentFileOrFolder.listFiles();
			if(files != null) {
				for(File f : files) {
					addFilesToList(f, pathToFolder + currentFileOrFolder.getName() + "/", buffer);
				}
			}
		} else if(!currentFileOrFolder.isHidden()) {
			buffer.append(pathToFolder + currentFileOrFolder.getName() + "\t" + currentFileOrFolder.length() + "\n");
		}
    }
}
