package com.syrorio.shelp.common.properties;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** A technician's settings sent to the server (only the changed ones) when saved */
public class AbstractPropertiesTest {

	@Test(timeout = 30000)
	public void settingWhoseUploadFailedIsSentWithTheNextSave() throws Exception {
		LinkedBlockingQueue<Properties> merges = new LinkedBlockingQueue<Properties>();
		AtomicReference<Thread> failed = new AtomicReference<Thread>();
		AbstractProperties props = new AbstractProperties() {
			protected String getPrefix() {
				return "techui";
			}
		};
		props.makeWritable();
		props.setRemoteStore(new AbstractProperties.PropertiesSaver() {
			public void mergeTechProperties(String propertiesURI, byte[] data) throws Exception {
				if (failed.compareAndSet(null, Thread.currentThread())) {
					throw new Exception("connection lost");
				}
				Properties merged = new Properties();
				merged.load(new GZIPInputStream(new ByteArrayInputStream(data)));
				merges.add(merged);
			}

			public void setTechProperties(String propertiesURI, byte[] data) throws Exception {
			}
		});
		props.setPropAndSave("zoom", "150");
		// the first upload fails
		while (failed.get() == null) {
			Thread.sleep(10);
		}
		failed.get().join();
		props.setPropAndSave("udp", "true");
		Properties sent = merges.poll(10, TimeUnit.SECONDS);
		assertEquals("150", sent.getProperty("techui_zoom"));
		assertEquals("true", sent.getProperty("techui_udp"));
	}
}
