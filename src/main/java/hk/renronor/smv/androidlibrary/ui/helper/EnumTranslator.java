/*
 * Looks up a translated label for an enum class from runtime data, keyed by client and language.
 * If there is no translation, it falls back to a caller-supplied default, or to the enum class
 * name in the shorter overload.
 */
package hk.renronor.smv.androidlibrary.ui.helper;

import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;

public class EnumTranslator {
	public static String translate(IRuntimeDataCommonOutput runtimeData, String clientid, String enumClass, Language language) {
		return translate(runtimeData, clientid, enumClass, language, enumClass);
	}
	
	public static String translate(IRuntimeDataCommonOutput runtimeData, String clientid, String enumClass, Language language, String defaultTranslation) {
		String result = runtimeData.getEnumTranslate(clientid, enumClass, language);
		
		// Only null counts as missing; an empty string from the lookup is returned as it is.
		if (result != null)
			return result;
		else {
			return defaultTranslation;
		}
	}
}
