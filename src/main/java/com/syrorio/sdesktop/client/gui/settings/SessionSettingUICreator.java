/*
 * Chooses and prepares the widget for a session setting by testing its type in a fixed order, and
 * returns null for types it does not know. On/off, recording and audio settings get toggle-style
 * buttons set to the setting's current state. Capture mode and compression level get drop-downs
 * preset to the current value. The debug and ZStd settings get one-shot fire buttons.
 * AbstractOnOffSetting is tested first, so any setting of that type gets an on/off button even if
 * it would also match a later branch.
 */
package com.syrorio.sdesktop.client.gui.settings;

import com.syrorio.sdesktop.client.settings.AudioSessionSetting;
import com.syrorio.sdesktop.client.settings.CaptureModeSessionSetting;
import com.syrorio.sdesktop.client.settings.CompressionLevelSetting;
import com.syrorio.sdesktop.client.settings.RecordSessionSetting;
import com.syrorio.sdesktop.client.settings.ShowDebugSessionSetting;
import com.syrorio.sdesktop.client.settings.ZStdSetting;
import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.sdesktop.client.settings.api.SessionSettingUI;
import com.syrorio.sdesktop.common.CaptureMode;

import javax.swing.event.ChangeListener;

import utils.ostools.win32.OSWin;

public class SessionSettingUICreator {
	public static SessionSettingUI createUIFor(final SessionSetting setting, final ChangeListener listener){
		if(setting instanceof AbstractOnOffSetting){
			final AbstractOnOffSetting onOffSetting = (AbstractOnOffSetting)setting;			
			final OnOffSettingButton buttonUI = new OnOffSettingButton(setting, listener);
			if(onOffSetting.getCurrentState()){
				buttonUI.setOn();
			}else{
				buttonUI.setOff();
			}
			return buttonUI;
		}else if(setting instanceof CaptureModeSessionSetting){
			final CaptureModeSessionSetting captureModeSessionSetting = (CaptureModeSessionSetting)setting;
			final CaptureMode[] options;
			// The capture modes offered depend on the remote Windows version. Windows 8 or above
			// gets five. Windows 7 gets four, without D3D. Older versions get three: DEFAULT,
			// CAPTUREBLT and BITBLT.
			if(captureModeSessionSetting.remoteOS.isWindowsInstance()){
				final OSWin win = (OSWin)captureModeSessionSetting.remoteOS;
				if(win.is8OrAbove()){
					options = new CaptureMode[] { CaptureMode.DEFAULT, CaptureMode.WINDOWS_D3D, CaptureMode.WINDOWS_MAG, CaptureMode.WINDOWS_CAPTUREBLT, CaptureMode.WINDOWS_BITBLT };
				}else if(win.is7OrAbove()){
					options = new CaptureMode[] { CaptureMode.DEFAULT, CaptureMode.WINDOWS_MAG, CaptureMode.WINDOWS_CAPTUREBLT, CaptureMode.WINDOWS_BITBLT };
				}else{
					options = new CaptureMode[] { CaptureMode.DEFAULT, CaptureMode.WINDOWS_CAPTUREBLT, CaptureMode.WINDOWS_BITBLT };
				}
			}else if(captureModeSessionSetting.remoteOS.isLinuxInstance()){
				options = new CaptureMode[] { CaptureMode.DEFAULT };
			}else{
				options = new CaptureMode[] { CaptureMode.DEFAULT };
			}
			final DropDownSettingButton<CaptureMode> buttonUI = new DropDownSettingButton<CaptureMode>(captureModeSessionSetting, listener, options);
			buttonUI.setValue(captureModeSessionSetting.getCurrentValue());
			return buttonUI;
		}else if(setting instanceof RecordSessionSetting){
			final RecordSessionSetting recordSessionSetting = (RecordSessionSetting)setting;
			final RecordSettingButton buttonUI = new RecordSettingButton(recordSessionSetting, listener);
			// The constructor has already queued setPaused. invokeLater runs tasks in order, so
			// the state applied here is the one that shows.
			if(!recordSessionSetting.isRecording()){
				buttonUI.setPaused();
			}else{
				buttonUI.setRecording();
			}
			return buttonUI;
		}else if(setting instanceof AudioSessionSetting){

			final AudioSessionSetting audioSessionSetting = (AudioSessionSetting)setting;
			final AudioSettingButton buttonUI = new AudioSettingButton(audioSessionSetting, listener);
			// AudioSettingButton uses the recording method names: isPlaying true leads to
			// setRecording.
			if(!audioSessionSetting.isPlaying()){
				buttonUI.setPaused();
			}else{
				buttonUI.setRecording();
			}
			return buttonUI;
		}else if(setting instanceof CompressionLevelSetting){
			final CompressionLevelSetting fireSetting = (CompressionLevelSetting)setting;
			// Nineteen levels: every step from 0 to 15, then 20, 25 and 30.
			final Integer[] options = new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 25, 30 };
			final DropDownSettingButton<Integer> buttonUI = new DropDownSettingButton<Integer>(fireSetting, listener, options);
			buttonUI.setValue(fireSetting.getCurrentValue());
			return buttonUI;
		}else if(setting instanceof ShowDebugSessionSetting){
			final ShowDebugSessionSetting fireSetting = (ShowDebugSessionSetting)setting;
			// Each click stores 0 as the value, then fires the action, telling the listener when it
			// took effect.
			final FireSettingButton<Integer> buttonUI = new FireSettingButton<Integer>(fireSetting, listener){
				@Override
				protected void buttonPressed() {
					setValue(0);
					fireToolActioned();
				}
			};
			return buttonUI;
		}else if(setting instanceof ZStdSetting){
			final ZStdSetting fireSetting = (ZStdSetting)setting;
			// This has the same one-shot behaviour as the debug button above.
			final FireSettingButton<Integer> buttonUI = new FireSettingButton<Integer>(fireSetting, listener){
				@Override
				protected void buttonPressed() {
					setValue(0);
					fireToolActioned();
				}
			};
			return buttonUI;
		}else{
			// Callers must handle the null returned for any setting type not tested above.
			System.out.println("[SessionSettingUICreator] Unable to create UI for " + setting);
			return null;
		}
	}
}
