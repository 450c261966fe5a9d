package com.syrorio.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import dortanix.jwutils.JWSystem;

/**
 * A development log that every process of the program appends to (acculog.txt in the shared
 * logging folder), each line stamped with the time and the name of the process that wrote it.
 */
public class Acculog {

	private static String jvm = "JVM";
	private static final Object LOCK = new Object();

	/** Names this process in the lines it writes, such as "TechUI". */
	public static void setJVM(String name) {
		jvm = name;
	}

	public static void log(String text) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + jvm + "] " + text;
		System.out.println("[Acculog] " + line);
		synchronized (LOCK) {
			try {
				OutputStream out = new FileOutputStream(new File(JWSystem.getAllAppLoggingFolder(), "acculog.txt"), true);
				try {
					out.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
			} catch (IOException x) {
				System.out.println("[Acculog] Unable to write log: " + x);
			}
		}
	}
}
