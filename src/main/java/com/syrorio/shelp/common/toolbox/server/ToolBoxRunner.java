package com.syrorio.shelp.common.toolbox.server;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.toolbox.ToolBoxStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import utils.ostools.OS;

/**
 * Runs toolbox items on this machine: their resources are fetched from the server's
 * toolbox-resource pages into a fresh folder, then the command or script is run there.
 */
public class ToolBoxRunner
{
	/**
	 * Receives each file of an item's resources, as a URL to fetch it from.
	 */
	public interface ResourceHandler
	{
		public void save(String itemID, String resourceID, String fileURL, long size, String resourceFilename) throws IOException;

		/** A file inside a folder resource; parentDir is its folder, starting with the resource's name. */
		public void save(String itemID, String resourceID, String fileURL, long size, String parentDir, String resourceFilename) throws IOException;

		/** Checked before each file; true stops the fetch. */
		public boolean cancel();
	}

	/** Told how a run progresses. */
	public interface StatusListener
	{
		public void statusChanged(ToolBoxStatus status);
	}

	/**
	 * A folder resource is listed by its catalogue: one "path\tsize" line per file.
	 */
	public static void fetchResources(ToolBoxItem item, String serverHostname, int serverPort, ResourceHandler handler) throws IOException
	{
		for (ToolBoxResource resource : item.getResources())
		{
			if (handler.cancel()) return;
			String url = resource.getResourceURL(serverHostname, serverPort, item.getID());
			if (!resource.isDirectory())
			{
				handler.save(item.getID(), resource.getID(), url, resource.getSize(), resource.getFilename());
				continue;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new URL(resource.getCatalogueURL(serverHostname, serverPort, item.getID())).openStream(), StandardCharsets.UTF_8));
			try
			{
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					int tab = line.lastIndexOf('\t');
					if (tab <= 0) continue;
					if (handler.cancel()) return;
					String path = line.substring(0, tab);
					int slash = path.lastIndexOf('/');
					String parentDir = resource.getFilename() + (slash == -1 ? "" : "/" + path.substring(0, slash));
					handler.save(item.getID(), resource.getID(), url + "/" + path, Long.parseLong(line.substring(tab + 1).trim()),
							parentDir, path.substring(slash + 1));
				}
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Fetches the item's resources into a new folder and runs the item there (or in its working
	 * directory, when it names one). Any failure before the process starts gives an error result.
	 */
	public static ToolBoxResult runToolBoxItem(ToolBoxItem item, String serverHostname, int serverPort, StatusListener listener)
	{
		try
		{
			status(listener, ToolBoxStatus.STATUS_COPY_RESOURCES);
			final File folder = Files.createTempDirectory("toolbox").toFile();
			fetchResources(item, serverHostname, serverPort, new ResourceHandler()
			{
				public void save(String itemID, String resourceID, String fileURL, long size, String resourceFilename) throws IOException
				{
					download(fileURL, new File(folder, resourceFilename));
				}

				public void save(String itemID, String resourceID, String fileURL, long size, String parentDir, String resourceFilename) throws IOException
				{
					download(fileURL, new File(new File(folder, parentDir), resourceFilename));
				}

				public boolean cancel()
				{
					return false;
				}
			});

			String command = item.getCommandLine();
			if (item.isScriptAction())
			{
				File script = new File(folder, "script." + item.getBestGuessExtensionForScript());
				Files.write(script.toPath(), item.getScript().getBytes(StandardCharsets.UTF_8));
				command = item.getScriptInterpretterCommand().replace("${SCRIPT}", "\"" + script.getAbsolutePath() + "\"");
			}
			File workDir = folder;
			if (item.getWorkingDirectory() != null && item.getWorkingDirectory().trim().length() > 0)
				workDir = new File(item.getWorkingDirectory().trim());

			status(listener, ToolBoxStatus.STATUS_LAUNCHING_PROCESS);
			ProcessBuilder builder = OS.isWindows() ? new ProcessBuilder("cmd.exe", "/c", command) : new ProcessBuilder("/bin/sh", "-c", command);
			Process process = builder.directory(workDir).start();
			process.getOutputStream().close();
			status(listener, ToolBoxStatus.STATUS_RUNNING);
			if (!item.waitForProcessToFinish())
				return new ToolBoxResult(0, null, null);

			ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
			errReader.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(process.getInputStream(), out);
			int code = process.waitFor();
			errReader.join();

			ToolBoxResult result = new ToolBoxResult(code, out.toString("UTF-8"), err.toString("UTF-8"));
			status(listener, item.isReturnCodeSuccess(code) ? ToolBoxStatus.STATUS_FINISHED_SUCCESS : ToolBoxStatus.STATUS_FINISHED_ERROR);
			return result;
		}
		catch (Exception x)
		{
			if (listener != null) listener.statusChanged(new ToolBoxStatus(String.valueOf(x.getMessage())));
			return ToolBoxResult.createErrorResult(x);
		}
	}

	private static void status(StatusListener listener, byte code)
	{
		if (listener != null) listener.statusChanged(new ToolBoxStatus(code));
	}

	private static void download(String url, File target) throws IOException
	{
		target.getParentFile().mkdirs();
		InputStream in = new URL(url).openStream();
		try
		{
			Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out)
	{
		byte[] buf = new byte[8192];
		try
		{
			for (int n = in.read(buf); n != -1; n = in.read(buf))
				out.write(buf, 0, n);
		}
		catch (IOException x)
		{
			// the process closed its output
		}
	}
}
