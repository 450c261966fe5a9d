/*
 * Applies tool settings that arrive as messages on the server side. Each setting goes to a
 * settings singleton, to AsyncServer, or to the server instance. Type 2 messages are fire tools
 * carrying an int id and a string value. ONOFF_TOOL_TYPE messages carry an int id and a boolean. A
 * numlock message that arrives before a server instance exists is queued, and it is replayed once
 * setServerInstance is called. In demo mode every message is ignored.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.common.CaptureMode;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.sdesktop.server.controller.settings.AeroDisabler;
import com.syrorio.sdesktop.server.controller.settings.CaptureAudio;
import com.syrorio.sdesktop.server.controller.settings.CaptureModeSetter;
import com.syrorio.sdesktop.server.controller.settings.ColorRLE;
import com.syrorio.sdesktop.server.controller.settings.ControlBlocker;
import com.syrorio.sdesktop.server.controller.settings.GraphicsDriverDisabler;
import com.syrorio.sdesktop.server.controller.settings.RemotePrinter;
import com.syrorio.sdesktop.server.controller.settings.ScreenBlanker;
import com.syrorio.sdesktop.server.controller.settings.ScreenCache;
import com.syrorio.sdesktop.server.controller.settings.WallpaperDisabler;
import com.syrorio.sdesktop.util.ScreenDataBatch;

import java.util.ArrayList;

import valriza.message.Message;

import utils.ostools.OS;
import utils.ostools.win32.OSWin;

public class ToolServer implements ToolsInterface {

	/**
	 * Holds numlock messages deferred by processToolMessage while serverInstance is null;
	 * setServerInstance drains it and then sets it to null.
	 */
	private ArrayList<Message> toolsToProcessWhenServerInstaceAvailable = new ArrayList<Message>();

	private SDesktopServerInstance serverInstance;

	/**
	 * When true, processToolMessage returns at once, so no tool setting is applied at all.
	 */
	private boolean isDemo;

	public ToolServer(boolean isDemo) {
		this.isDemo = isDemo;
	}

	/**
	 * The instance is assigned before the queue is drained, so replayed numlock messages take the
	 * apply branch instead of being queued again. remove(0) replays them in arrival order, each
	 * with isPostProcess true, which only changes the log text.
	 */
	public void setServerInstance(SDesktopServerInstance serverInstance) {
		System.out.println("[ToolServer] Post processing " + toolsToProcessWhenServerInstaceAvailable.size() + " messages.");
		this.serverInstance = serverInstance;
		while (toolsToProcessWhenServerInstaceAvailable.size() > 0) {
			System.out.println("[ToolServer] Post processing items to go: " + toolsToProcessWhenServerInstaceAvailable.size());
			Message m = toolsToProcessWhenServerInstaceAvailable.remove(0);
			processToolMessage(m, true);
		}

		toolsToProcessWhenServerInstaceAvailable = null;
		System.out.println("[ToolServer] Done post processing messages.");
	}

	public void processToolMessage(Message toolMessage, boolean isPostProcess) {
		if (isDemo) {
			return;
		}
		
		// Fire tools are type 2: field 0 is the tool id and field 1 a string value.
		if (toolMessage.getType() == 2) {
			if (isPostProcess)
				System.out.println("[ToolServer] Post-Processing fire tool state: " + toolMessage);
			else
				System.out.println("[ToolServer] Processing fire tool state: " + toolMessage);

			int toolID = toolMessage.getAsInt(0);
			String value = toolMessage.getAsString(1);

			switch (toolID) {

			case 15728660:
				// The value is read as a decimal capture-mode index, so a non-numeric string
				// throws NumberFormatException out of this method.
				CaptureMode mode = CaptureMode.fromIndex(Integer.parseInt(value));
				setPreferredCaptureMode(mode);
 				break;

			case 15728661:
			case 15728665:
				// Ignored on this side
				break;

			default:
				System.out.println("[ToolServer] WARNING.... Unknown fire tool: " + toolID);
			}

			if (isPostProcess)
				System.out.println("[ToolServer] Done processing fire tool state for " + toolMessage);

		} else if (toolMessage.getType() == ONOFF_TOOL_TYPE) {
			if (isPostProcess)
				System.out.println("[ToolServer] Post-Processing on/off tool state: " + toolMessage);
			else
				System.out.println("[ToolServer] Processing on/off tool state: " + toolMessage);

			// On/off tools read field 0 as the id and field 1 as the on flag; ids not matched
			// below are skipped without a warning, unlike unknown fire tools.
			int toolID = toolMessage.getAsInt(0);
			boolean turnOn = toolMessage.getAsBoolean(1);

			switch (toolID) {

			case BLANK_WALLPAPER_ID:
				setBackgroundImageState(turnOn);
				break;

			case USE_OLD_STYLE_GRABS_ID:
				if (!isDemo) {
					setLegacyCapture(turnOn);
				}
				break;

			case PREVENT_CONTROL_ID:
				setBlockControlState(turnOn);
				break;

			case DISABLE_NUMLOCK:

				// Numlock needs the input server from serverInstance, so before one is set the
				// whole message is kept to be replayed later.
				if (serverInstance == null) {
					// Deferred until a server instance is set
					toolsToProcessWhenServerInstaceAvailable.add(toolMessage);

				} else {
					setAlterNumLock(turnOn);
				}
				break;

			case DISABLE_GRAPHICS_DRIVER:
				setGraphicsDriverDisabled(turnOn);
				break;

			case BLANK_DESKTOP_ID:
				// Only the blank-desktop tool reads extra fields: title at position 2 and message
				// at position 3.
				String title = toolMessage.getAsString(2);
				String msg = toolMessage.getAsString(3);
				setBlankScreenState(turnOn, title, msg);
				break;

			case DISABLE_AERO_ID:
				setAeroEffectsState(turnOn);
				break;

			case CAPTURE_AUDIO_ID:
				setCaptureAudio(turnOn);
				break;

			case LOCK_DESKTOP_ID:
				setLockDesktop(turnOn);
				break;

			case 15728662:
				setRemotePrint(turnOn);
				break;

			case 15728663:
				setUseScreenCache(turnOn);
				break;

			case 15728664:
				setUseRLE(turnOn);
				break;

			case 251658548:
				setLogoutDesktop(turnOn);
				break;

			}
			
			if (isPostProcess)
				System.out.println("[ToolServer] Done processing on/off tool state for " + toolMessage);

		} else {
			System.out.println("[ToolServer] Warning! Unknown tool type: " + toolMessage);
		}
	}

	@Override
	public void setBackgroundImageState(boolean turningOn) {
		System.out.println("[ToolServer] Wallpaper tool is " + turningOn);
		WallpaperDisabler.INSTANCE.setEnabled(turningOn);
	}

	@Override
	public void setLockDesktop(boolean turningOn) {
		System.out.println("[ToolServer] Lock tool is " + turningOn);
		// Times the AsyncServer call and logs the elapsed milliseconds.
		long start = System.currentTimeMillis();
		AsyncServer.setLockDesktopOnDisconnect(turningOn);
		System.out.println("[ToolServer] Finished setting lock tool (" + (System.currentTimeMillis() - start) + "ms)");
	}

	public void setLogoutDesktop(boolean turningOn) {
		System.out.println("[ToolServer] Logout tool is " + turningOn);
		long start = System.currentTimeMillis();
		AsyncServer.setLogoutDesktopOnDisconnect(turningOn);
		System.out.println("[ToolServer] Finished setting logout tool (" + (System.currentTimeMillis() - start) + "ms)");
	}

	@Override
	public void setBlockControlState(boolean turningOn) {
		System.out.println("[ToolServer] Block control tool is " + turningOn);
		ControlBlocker.INSTANCE.setBlockControl(turningOn);
	}

	@Override
	public void setAlterNumLock(boolean turningOn) {
		System.out.println("[ToolServer] Alter numlock tool is " + turningOn);
		long start = System.currentTimeMillis();
		// Requires serverInstance to be set; processToolMessage guarantees this by queuing the
		// message until it is.
		serverInstance.getInputServer().setAlterNumLock(turningOn);
		System.out.println("[ToolServer] Finished setting numlock tool (" + (System.currentTimeMillis() - start) + "ms)");
	}

	@Override
	public void setGraphicsDriverDisabled(boolean turningOn) {
		System.out.println("[ToolServer] Disabling hardware driver tool is " + turningOn);
		GraphicsDriverDisabler.INSTANCE.setEnabled(turningOn);
	}

	@Override
	public void setBlankScreenState(boolean turningOn, String title, String message) {
		System.out.println("[ToolServer] Blank screen tool is " + turningOn + " (" + title + "," + message + ")");
		// The text is set before enabling, so the blanker has the new title and message when it
		// turns on.
		ScreenBlanker.INSTANCE.setMessage(title, message);
		ScreenBlanker.INSTANCE.setEnabled(turningOn);
	}

	@Override
	public void setCaptureAudio(boolean capture) {
		System.out.println("[ToolServer] Capture audio tool is " + capture);
		CaptureAudio.INSTANCE.setEnabled(capture);
	}

	@Override
	public void setMonitorOffState(boolean turningOn) {
		System.out.println("[ToolServer] Monitor off tool is " + turningOn);
		// Only acts when turning on under Linux, forcing the display off through DPMS with xset;
		// turning off and other platforms only log.
		if (turningOn && OS.isLinux())
			utils.ostools.RunCommandGetOutput.runCommand("xset", "dpms", "force", "off");
	}

	@Override
	public void setUseHardwareAcceleration(boolean use) {
		System.out.println("[ToolServer] Hardware acceleration is " + use);
		// With no server instance yet, the request is logged and dropped rather than queued.
		if (serverInstance != null)
			serverInstance.setUseHardwareAcceleratedScreenGrab(use);
	}

	@Override
	public boolean isTechnicianSide() {
		// Always false, marking this as the non-technician end of the tool interface.
		return false;
	}

	public void setPreferredCaptureMode(CaptureMode mode) {
		System.out.println("[ToolServer] Setting preferred capture mode: " + mode);
		CaptureModeSetter.INSTANCE.setCaptureMode(mode);
	}

	public void setUseScreenCache(boolean turningOn) {
		System.out.println("[ToolServer] Setting use screen cache: " + turningOn);
		ScreenCache.INSTANCE.setCacheEnabled(turningOn);
	}

	public void showDebugWindows() {
		System.out.println("[ToolServer] Showing debug windows..."); 
		CentralDebugging.getInstance().launchDebuggingUI();
	}

	public void setRemotePrint(boolean turningOn) {
		System.out.println("[ToolServer] Configuring Remote Print...");
		RemotePrinter.INSTANCE.setEnabled(turningOn);
	}

	public void setCompression(Integer compression) {
		System.out.println("[ToolServer] Setting compression: " + compression);
		// A null value leaves the shared static level unchanged; a non-null value changes it for
		// every ScreenDataBatch.
		if (compression != null)
			ScreenDataBatch.DEFLATER_COMPRESSION_EFFORT_LEVEL = compression;
	}

	public void setCompressionType(Byte compression) {
		System.out.println("[ToolServer] Setting compression type: " + compression);
		// The byte is mapped to a compression type, and the result is stored in a shared static
		// field.
		if (compression != null)
			ScreenDataBatch.desiredCompression = ScreenDataBatch.CompressionType.getCompressionType(compression);
	}

	public void setLegacyCapture(boolean turningOn) {
		System.out.println("[ToolServer] Setting legacy capture: " + turningOn);
		// Only Windows forces legacy capture; on other systems the call just logs.
		if (OS.isWindows())
			CaptureModeSetter.INSTANCE.forceLegacy(turningOn);
	}

	public void setUseRLE(boolean turningOn) {
		System.out.println("[ToolServer] Setting use rle: " + turningOn);
		ColorRLE.INSTANCE.setUseRLE(turningOn);
	}

	@Override
	public void setAeroEffectsState(boolean turningOn) {
		// On Windows 7 or above, a request to enable Aero while the screen is blanked is refused
		// and only logged. Disabling Aero always goes through.
		if (OSWin.isWindows7OrAbove() && ScreenBlanker.INSTANCE.isBlanked() && turningOn) {
			// We can't turn on aero effects when the screen is blanked.
			System.out.println("[ToolServer] Aero effects are set to " + turningOn + " but screen is blanked.");
			return;
		}

		System.out.println("[ToolServer] Aero effects are set to " + turningOn);

		AeroDisabler.INSTANCE.setEnabled(turningOn);
	}

}
