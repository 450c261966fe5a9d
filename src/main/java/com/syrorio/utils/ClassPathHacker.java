package com.syrorio.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Makes the classes of a jar loadable after start-up.
 */
public class ClassPathHacker {

	/**
	 * Adds the jar to the system class loader where that loader accepts URLs (Java 8); otherwise
	 * the current thread's context class loader becomes one that also searches the jar.
	 */
	public static void addFile(File f) throws IOException {
		URL url = f.toURI().toURL();
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		if (sys instanceof URLClassLoader) {
			try {
				Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				m.setAccessible(true);
				m.invoke(sys, url);
				return;
			} catch (Exception x) {
				throw new IOException("Unable to add " + f + " to the class path", x);
			}
		}
		Thread t = Thread.currentThread();
		ClassLoader parent = t.getContextClassLoader() != null ? t.getContextClassLoader() : sys;
		t.setContextClassLoader(new URLClassLoader(new URL[] { url }, parent));
	}
}
