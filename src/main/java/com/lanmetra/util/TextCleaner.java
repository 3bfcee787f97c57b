package com.lanmetra.util;

/** Makes text safe to hand to an XML parser. */
public class TextCleaner {

    /**
     * The text without the characters XML 1.0 does not allow (control characters other than tab,
     * line feed and carriage return, unpaired surrogates, U+FFFE and U+FFFF), trimmed of
     * surrounding white space when trim is set. Null stays null.
     */
    public static String clean(String text, boolean trim) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A valid surrogate pair is kept whole, since code points above U+FFFF are allowed. A
            // half without its partner fails the next test and is dropped.
            if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                out.append(c).append(text.charAt(++i));
            } else if (c == '\t' || c == '\n' || c == '\r'
                    || (c >= 0x20 && c <= 0xFFFD && !Character.isSurrogate(c))) {
                out.append(c);
            }
        }
        // Trimming runs after the removal, so white space left at an end by a dropped character is
        // trimmed too.
        return trim ? out.toString().trim() : out.toString();
    }
}
