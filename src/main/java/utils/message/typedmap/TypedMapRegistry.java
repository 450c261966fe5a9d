/*
 * Keeps one TypedMap persisted in a file. The constructor loads the compressed map from the file
 * if it can and then attaches a listener, so every later change asks the batching timed lock to
 * run a save. Saving writes the whole map, compressed, through an atomic file output stream.
 */
package utils.message.typedmap;

import java.io.File;
import java.io.FileNotFoundException;

import valriza.message.Message;
import utils.message.MessageUtils;

import utils.files.AtomicFileOutputStream;
import utils.progtools.BatchingTimedThreadLock;

/**
 * A useful class for registering a TypedMap with some persistence
 */
public class TypedMapRegistry {

	private final String registryName;
	private final BatchingTimedThreadLock btl;
	private final File file;

	TypedMap map;

	/**
	 * saveFrequencyMs goes only to the BatchingTimedThreadLock, which decides when triggered saves
	 * actually run.
	 */
	public TypedMapRegistry(String registryName, File file, long saveFrequencyMs) {
		this.file = file;
		this.registryName = registryName;

		this.btl = new BatchingTimedThreadLock("TypedMapRegistry", saveFrequencyMs);

		map = new TypedMap();

		try {
			// The file is readied for reading before the load, the counterpart of writing it with
			// AtomicFileOutputStream.
			AtomicFileOutputStream.prepareForReading(file);
			Message message = MessageUtils.readMessage(file);
			map = TypedMap.fromCompressedMessage(message);
			System.out.println("[" + registryName + "] Loaded");
		} catch (FileNotFoundException x) {
			System.out.println("[" + registryName + "] Created from new");
		} catch (Exception x) {
			System.out.println("[" + registryName + "] Was unable to load: " + x);
			x.printStackTrace();
		}

		// The listener is attached only after loading, so loading itself never triggers a save.
		map.setMessageMapListener(() -> btl.triggerRun(this::performSave));
	}

	public TypedMap map() {
		return map;
	}

	void performSave() {
		// Errors here are printed and dropped, so a failed save leaves the map in memory unchanged
		// and waits for the next change.
		try (AtomicFileOutputStream afos = new AtomicFileOutputStream(file)) {
			MessageUtils.writeMessage(afos, map.toCompressedMessage());
		} catch (Exception x) {
			System.out.println("[" + registryName + "] Save failed: " + x);
		}
	}

}
