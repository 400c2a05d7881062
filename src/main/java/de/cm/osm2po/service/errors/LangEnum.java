package de.cm.osm2po.service.errors;

/**
 * Languages of the error texts in errors.i18n, picked by the primary subtag of Accept-Language.
 */
public enum LangEnum {

    Default("en"),
    English("en"),
    German("de");

    private final String lang;

    LangEnum(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    /**
     * Returns the language of a code like "de", Default for null or an unknown code.
     */
    public static LangEnum findByCode(String code) {
        if (code != null) {
            // Case and surrounding blanks are ignored, so " DE" finds German.
            code = code.trim().toLowerCase();
            for (LangEnum l : values()) {
                // Default is skipped because it shares "en" with English; "en" therefore resolves
                // to English, and only unknown codes give Default.
                if (l != Default && l.lang.equals(code)) {
                    return l;
                }
            }
        }
        return Default;
    }
}
