package com.syrorio.shelp.proxy;

import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxRegistryAPI;
import com.syrorio.shelp.proxy.config.TechUser;

import java.io.File;
import java.util.HashMap;

import utils.files.FileUtil;

/**
 * The technicians' personal toolboxes, kept in memory and saved as one XML file per technician
 * ID in configuration/toolbox.
 */
public class ToolBoxRegistry implements ToolBoxRegistryAPI {

	/** The registry the running server made. */
	public static ToolBoxRegistry INSTANCE;

	private static final File FOLDER = new File("configuration/toolbox");

	private final HashMap<Integer, ToolBox> toolBoxes = new HashMap<Integer, ToolBox>();

	public ToolBoxRegistry() {
		INSTANCE = this;
	}

	private static File fileFor(TechUser user) {
		return new File(FOLDER, user.getUserID() + ".xml");
	}

	/**
	 * Returns the technician's toolbox, read from disk the first time; a technician with none gets
	 * an empty one.
	 */
	public synchronized ToolBox getToolBoxFor(TechUser user) {
		if (user == null) {
			return null;
		}
		ToolBox toolBox = toolBoxes.get(user.getUserID());
		if (toolBox == null) {
			File file = fileFor(user);
			try {
				toolBox = file.exists() ? ToolBox.loadFromXML(FileUtil.readFileAsStringUTF8(file)) : new ToolBox();
			} catch (Exception e) {
				System.out.println("[ToolBoxRegistry] Unable to read " + file + " (" + e + ")");
				return new ToolBox();
			}
			registerToolBoxResources(toolBox);
			toolBoxes.put(user.getUserID(), toolBox);
		}
		return toolBox;
	}

	public synchronized void setToolBoxFor(TechUser user, ToolBox toolBox) {
		toolBoxes.put(user.getUserID(), toolBox);
		registerToolBoxResources(toolBox);
		save(user.getUserID(), toolBox);
	}

	public void registerToolBoxResources(ToolBox toolBox) {
		for (ToolBoxItem item : toolBox.getAllItems()) {
			if (item.getID() != null) {
				ToolBoxResourceRepository.registerNewToolBoxItem(item.getID());
			}
		}
	}

	public synchronized void saveImmediately() {
		for (Integer id : toolBoxes.keySet()) {
			save(id, toolBoxes.get(id));
		}
	}

	private void save(int userID, ToolBox toolBox) {
		try {
			FOLDER.mkdirs();
			FileUtil.writeFileAsStringUTF8(new File(FOLDER, userID + ".xml"), toolBox.toXML());
		} catch (Exception e) {
			System.out.println("[ToolBoxRegistry] Unable to save toolbox " + userID + " (" + e + ")");
		}
	}
}
