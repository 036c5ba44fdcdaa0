package com.evrivo.core;

/**
 * The languages of the dictionaries, by their ISO 639-1 codes.
 */
public enum Language {
    English("en"), German("de"), French("fr"), Spanish("es"), Italian("it"), Chinese("zh"), Korean("ko"), Japanese("ja"),
    /**
     * Other is also what fromCode falls back to; a null code equals no constant's code and so
     * gives Other.
     */
    Other("");

    public final String code;

    Language(String code) {
        this.code = code;
    }

    /** @return Other for a code none of the others has */
    public static Language fromCode(String code) {
        // Walks the constants in declaration order and returns the first whose code equals the
        // given one.
        for (Language language : values()) {
            if (language.code.equals(code)) {
                return language;
            }
        }
        return Other;
    }
}
