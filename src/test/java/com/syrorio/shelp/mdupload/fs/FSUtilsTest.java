package com.syrorio.shelp.mdupload.fs;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file sync's upload of a local file over the copy on the other side (FSSync uploads with FSUtils): the copy ends
 * up the same as the local file, also when the local file became shorter.
 */
public class FSUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadingAShortenedFileOverItsOlderCopyLeavesNoOldBytes() throws Exception {
		File local = tmp.newFile("notes.txt");
		File copy = new File(tmp.newFolder(), "notes.txt");
		Files.write(copy.toPath(), "first draft, long".getBytes(StandardCharsets.UTF_8));
		Files.write(local.toPath(), "final".getBytes(StandardCharsets.UTF_8));

		FSUtils.upload(new LocalFS(), local, LocalFS.getFile(copy));

		assertEquals("final", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
	}
}
