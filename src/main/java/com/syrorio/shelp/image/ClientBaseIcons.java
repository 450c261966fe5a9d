package com.syrorio.shelp.image;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.LRSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * The icon specs every client program shares. The *_INTERNAL specs carry no size and are the
 * bases the sized icons here and in the interfaces extending this one are made from.
 */
public interface ClientBaseIcons {
	ImageSpec SH_LOGO_INTERNAL = new ImageSpec("images/svg/logos/quanevik-blue.svg");
	ImageSpec SCREEN_INTERNAL = new ImageSpec("images/svg/technology/screen.svg");
	ImageSpec PRESENTATION_INTERNAL = new ImageSpec("images/svg/general/bullhorn.svg");
	ImageSpec ADD_INTERNAL = new ImageSpec("images/svg/general/add.svg");
	ImageSpec REMOVE_INTERNAL = new ImageSpec("images/svg/general/remove.svg");
	ImageSpec CANCEL_INTERNAL = new ImageSpec("images/svg/general/cancel.svg");
	ImageSpec CROSS_INTERNAL = CANCEL_INTERNAL;
	ImageSpec OK_INTERNAL = new ImageSpec("images/svg/general/ok.svg");
	ImageSpec LOCK_INTERNAL = new ImageSpec("images/svg/general/lock.svg");
	ImageSpec WARNING_INTERNAL = new ImageSpec("images/svg/dialogs/warning.svg");
	ImageSpec ERROR_INTERNAL = new ImageSpec("images/svg/dialogs/error.svg");
	ImageSpec GOOD_INTERNAL = new ImageSpec("images/svg/dialogs/ok.svg");
	ImageSpec QUESTION_INTERNAL = new ImageSpec("images/svg/dialogs/question.svg");
	ImageSpec TECHNICIAN_INTERNAL = new ImageSpec("images/svg/users/technician.svg");
	ImageSpec REFRESH_INTERNAL = new ImageSpec("images/svg/arrows/refresh.svg");
	ImageSpec LOGIN_LOGIN_INTERNAL = new ImageSpec("images/svg/arrows/right-moving.svg");
	ImageSpec CHAT_INTERNAL = new ImageSpec("images/svg/chat/chat.svg");
	ImageSpec SPANNER_INTERNAL = new ImageSpec("images/svg/general/spanner-dark.svg");
	ImageSpec MAGNIFYING_GLASS_INTERNAL = new ImageSpec("images/svg/general/magnifying-glass.svg");
	ImageSpec RUNNER_INTERNAL = new ImageSpec("images/svg/users/runner.svg");

	// Operating system logos, sized by the caller
	ImageSpec WINDOWS_NOSIZE = new ImageSpec("images/svg/os/windows-10.svg");
	ImageSpec WINDOWS_SERVER_NOSIZE = new ImageSpec("images/svg/os/windows.svg");
	ImageSpec MACOS_NOSIZE = new ImageSpec("images/svg/os/mac.svg");
	ImageSpec LINUX_NOSIZE = new ImageSpec("images/svg/os/linux.svg");
	ImageSpec IOS_NOSIZE = new ImageSpec("images/svg/os/ios.svg");
	ImageSpec ANDROID_NOSIZE = new ImageSpec("images/svg/os/android.svg");

	TransformedImage OK = new ImageSpec(OK_INTERNAL, 16);
	TransformedImage TICK_SMALL = new ImageSpec(OK_INTERNAL, 16);
	TransformedImage REMOVE = new ImageSpec(REMOVE_INTERNAL, 16);
	TransformedImage LOGIN_LOGIN = new ImageSpec(LOGIN_LOGIN_INTERNAL, 16);
	TransformedImage WARNING_SMALL = new ImageSpec(WARNING_INTERNAL, 16);
	TransformedImage WARNING_DIALOG_SMALL = new ImageSpec(WARNING_INTERNAL, 16);
	TransformedImage WARNING_DIALOG = new ImageSpec(WARNING_INTERNAL, 48);
	TransformedImage ERROR_DIALOG_SMALL = new ImageSpec(ERROR_INTERNAL, 16);
	TransformedImage ERROR_DIALOG = new ImageSpec(ERROR_INTERNAL, 48);
	TransformedImage AVATAR_DEFAULT = new ImageSpec(TECHNICIAN_INTERNAL, 48);
	TransformedImage SH_BLUE_256 = new ImageSpec(SH_LOGO_INTERNAL, 256);
	TransformedImage TAGS = new ImageSpec("images/svg/glyph/tag.svg", 16);
	TransformedImage GLYPH_SOUND = new ImageSpec("images/svg/av/sound.svg");
	TransformedImage GLYPH_BLANK = new ImageSpec("images/svg/glyph/settings/blank-screen.svg");

	/**
	 * The logo mark and the logo text side by side at the given height, gap pixels apart. The
	 * text is sized by its height ("h" before the number).
	 */
	static TransformedImage getLogoOfHeight(int height, int gap) {
		return new LRSpec(new ImageSpec(SH_LOGO_INTERNAL, height), new ImageSpec("images/svg/logos/quanevik-text.svg,h" + height), gap);
	}
}
