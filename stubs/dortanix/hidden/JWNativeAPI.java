package dortanix.hidden;

/**
 * Stand-in for the launcher's Windows native API (keyboard hook, registry, session). Its native
 * library is not on this machine, so there is no instance, as on a machine without it.
 */
public abstract class JWNativeAPI {

	/** Told about keys the keyboard hook catches */
	public interface KeybookHookCallback {
		boolean keyPressed(int keyCode);

		void keyEvent(int keyCode, boolean down);
	}

	/** @return null: the native library is not loaded */
	public static JWNativeAPI getInstance() {
		return null;
	}

	public abstract String getKeyboardLayoutName();

	public abstract String regGet(String root, String key, String value);

	public abstract String[] regGetChildren(String root, String key);

	public abstract String getMySessionUserSid();

	public abstract void installKeyboardHookAndBlockThread(KeybookHookCallback callback);

	public abstract void setKeyboardHookEnabled(boolean enabled);

	public abstract void uninstallHook();

	public abstract void setUIHasFocus(boolean focus);
}
