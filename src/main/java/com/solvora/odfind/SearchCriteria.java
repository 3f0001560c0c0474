package com.solvora.odfind;

import java.util.regex.Pattern;

/**
 * What a document must contain: all of the words, or a match of the regular expression.
 */
public class SearchCriteria {

    /**
     * regex is null when the words are taken literally.
     */
    public SearchCriteria (final String[] words,
                           final Pattern regex,
                           final boolean ignoreCase) {
        this.words = words;
        this.regex = regex;
        this.ignoreCase = ignoreCase;
    }

    public Pattern getRegex() {
        return regex;
    }

    public String[] getWords() {
        return words;
    }

    public boolean ignoreCase() {
        return ignoreCase;
    }

    @Override
    public String toString() {
        return (regex != null
                ? "Regular expression: " + regex.pattern()
                : "Words: " + String.join(" ", words))
            + (ignoreCase ? " (ignoring case)" : "");
    }

    private final String[] words;
    private final Pattern regex;
    private final boolean ignoreCase;
}
