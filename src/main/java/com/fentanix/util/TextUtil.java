package com.fentanix.util;

/**
 * Languages and code pages offered by the dialogs.
 */
public class TextUtil {

	/**
	 * Each item is the language code, a space and the English name. The dialogs keep the text
	 * before the first space as the code, and match a stored code as a prefix of the items, so a
	 * plain code ("de") comes before its regional forms ("de-AT").
	 */
	private static final String[] LANGUAGES = {
			"af Afrikaans",
			"ar Arabic",
			"be Belarusian",
			"bg Bulgarian",
			"bs Bosnian",
			"ca Catalan",
			"cs Czech",
			"cy Welsh",
			"da Danish",
			"de German",
			"de-AT German (Austria)",
			"de-CH German (Switzerland)",
			"de-DE German (Germany)",
			"el Greek",
			"en English",
			"en-AU English (Australia)",
			"en-CA English (Canada)",
			"en-GB English (United Kingdom)",
			"en-IE English (Ireland)",
			"en-US English (United States)",
			"eo Esperanto",
			"es Spanish",
			"es-AR Spanish (Argentina)",
			"es-ES Spanish (Spain)",
			"es-MX Spanish (Mexico)",
			"et Estonian",
			"eu Basque",
			"fa Persian",
			"fi Finnish",
			"fr French",
			"fr-BE French (Belgium)",
			"fr-CA French (Canada)",
			"fr-CH French (Switzerland)",
			"fr-FR French (France)",
			"ga Irish",
			"gl Galician",
			"he Hebrew",
			"hi Hindi",
			"hr Croatian",
			"hu Hungarian",
			"hy Armenian",
			"id Indonesian",
			"is Icelandic",
			"it Italian",
			"it-CH Italian (Switzerland)",
			"it-IT Italian (Italy)",
			"ja Japanese",
			"ka Georgian",
			"kk Kazakh",
			"ko Korean",
			"lt Lithuanian",
			"lv Latvian",
			"mk Macedonian",
			"ms Malay",
			"mt Maltese",
			"nb Norwegian Bokmal",
			"nl Dutch",
			"nl-BE Dutch (Belgium)",
			"nl-NL Dutch (Netherlands)",
			"nn Norwegian Nynorsk",
			"no Norwegian",
			"pl Polish",
			"pt Portuguese",
			"pt-BR Portuguese (Brazil)",
			"pt-PT Portuguese (Portugal)",
			"ro Romanian",
			"ru Russian",
			"sk Slovak",
			"sl Slovenian",
			"sq Albanian",
			"sr Serbian",
			"sv Swedish",
			"sw Swahili",
			"th Thai",
			"tr Turkish",
			"uk Ukrainian",
			"ur Urdu",
			"vi Vietnamese",
			"zh Chinese",
			"zh-CN Chinese (China)",
			"zh-HK Chinese (Hong Kong)",
			"zh-TW Chinese (Taiwan)" };

	/**
	 * Java charset names. The Unicode forms come first; the last item is the one FileEncodeConverter
	 * selects for a file with neither a BOM nor a Unicode declaration, so it is the common Western
	 * 8-bit code page.
	 */
	private static final String[] PAGE_CODES = {
			"UTF-8",
			"UTF-16",
			"UTF-16BE",
			"UTF-16LE",
			"UTF-32",
			"UTF-32BE",
			"UTF-32LE",
			"US-ASCII",
			"ISO-8859-1",
			"ISO-8859-2",
			"ISO-8859-4",
			"ISO-8859-5",
			"ISO-8859-7",
			"ISO-8859-9",
			"ISO-8859-13",
			"ISO-8859-15",
			"KOI8-R",
			"Big5",
			"GB2312",
			"GBK",
			"GB18030",
			"EUC-JP",
			"ISO-2022-JP",
			"Shift_JIS",
			"EUC-KR",
			"TIS-620",
			"windows-1250",
			"windows-1251",
			"windows-1253",
			"windows-1254",
			"windows-1255",
			"windows-1256",
			"windows-1257",
			"windows-1258",
			"windows-1252" };

	/**
	 * @return the languages as "code name", e.g. "de German"
	 */
	public static String[] getLanguageNames() {
		// A copy is returned, so a caller that changes the array leaves the list seen by later
		// callers as it is.
		return LANGUAGES.clone();
	}

	/**
	 * @return the Java charset names offered as code pages
	 */
	public static String[] getPageCodes() {
		// A copy, for the same reason as in getLanguageNames.
		return PAGE_CODES.clone();
	}

	/**
	 * @return the item of getLanguageNames() for the code (exact, case-sensitive match), "" for an
	 *         unknown code
	 */
	public static String getLanguageName(String code) {
		for (int i = 0; i < LANGUAGES.length; i++) {
			// The space appended to the code keeps "de" from matching "de-AT German (Austria)";
			// the first matching item is returned. A null code becomes "null " and matches
			// nothing.
			if (LANGUAGES[i].startsWith(code + " ")) return LANGUAGES[i];
		}
		return "";
	}

	/**
	 * @return the code of a language item, that is its text before the first space; a text without
	 *         a space is returned as it is
	 */
	public static String getLanguageCode(String name) {
		// Only the first space counts: "de-AT German (Austria)" gives "de-AT".
		int i = name.indexOf(' ');
		if (i < 0) return name;
		return name.substring(0, i);
	}
}
