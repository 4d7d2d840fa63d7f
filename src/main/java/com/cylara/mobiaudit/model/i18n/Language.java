/*
 * Value type pairing a text source with a language code. Two instances are equal when both source
 * and code match, and hashCode follows the same two fields, so a Language can key maps and sets.
 */
package com.cylara.mobiaudit.model.i18n;

/**
 * A language code and where its texts come from: the app's assets or a downloaded file.
 */
public class Language {

    public enum Source {
        LOCAL, REMOTE
    }

    private final Source source;
    private final String code;

    public Language(Source source, String code) {
        this.source = source;
        this.code = code;
    }

    public Source getSource() {
        return source;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Language)) {
            return false;
        }
        Language other = (Language) o;
        // Both fields must be non-null: a null code or source throws here or in hashCode.
        return source == other.source && code.equals(other.code);
    }

    @Override
    public int hashCode() {
        return source.hashCode() * 31 + code.hashCode();
    }

    @Override
    public String toString() {
        // Prints the source name, a colon and the code, for example LOCAL:de.
        return source + ":" + code;
    }
}
