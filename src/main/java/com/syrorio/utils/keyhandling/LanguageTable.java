package com.syrorio.utils.keyhandling;

import java.util.HashMap;
import java.util.Locale;

/**
 * Windows language IDs (LCIDs) of common keyboard languages, named through java.util.Locale in
 * English.
 */
public class LanguageTable {
	private static final String[] TABLE = {
		"0401", "ar-SA", "0402", "bg-BG", "0403", "ca-ES", "0404", "zh-TW", "0405", "cs-CZ", "0406", "da-DK",
		"0407", "de-DE", "0408", "el-GR", "0409", "en-US", "040A", "es-ES", "040B", "fi-FI", "040C", "fr-FR",
		"040D", "he-IL", "040E", "hu-HU", "040F", "is-IS", "0410", "it-IT", "0411", "ja-JP", "0412", "ko-KR",
		"0413", "nl-NL", "0414", "nb-NO", "0415", "pl-PL", "0416", "pt-BR", "0418", "ro-RO", "0419", "ru-RU",
		"041A", "hr-HR", "041B", "sk-SK", "041D", "sv-SE", "041E", "th-TH", "041F", "tr-TR", "0422", "uk-UA",
		"0424", "sl-SI", "0425", "et-EE", "0426", "lv-LV", "0427", "lt-LT", "042A", "vi-VN", "0439", "hi-IN",
		"0804", "zh-CN", "0807", "de-CH", "0809", "en-GB", "080A", "es-MX", "080C", "fr-BE", "0810", "it-CH",
		"0813", "nl-BE", "0816", "pt-PT", "0C07", "de-AT", "0C09", "en-AU", "0C0C", "fr-CA", "1009", "en-CA",
		"100C", "fr-CH", "1409", "en-NZ", "1809", "en-IE" };
	private static HashMap<String, String> tags;

	/** The language for an ID such as "0x0409", or null if it is not in the table. */
	public static synchronized Language getLanguageByID(String id) {
		if (tags == null) {
			tags = new HashMap<String, String>();
			for (int i = 0; i < TABLE.length; i += 2) tags.put(TABLE[i], TABLE[i + 1]);
		}
		String key = id.toUpperCase(Locale.ROOT).replace("0X", "");
		String tag = tags.get(key);
		if (tag == null) return null;
		Locale l = Locale.forLanguageTag(tag);
		return new Language(id, l.getDisplayLanguage(Locale.ENGLISH), l.getDisplayCountry(Locale.ENGLISH));
	}
}
