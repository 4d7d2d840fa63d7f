/*
 * Builds a table once, when the class loads, that maps ASCII characters to digit values for bases
 * up to 36, and offers a long-to-int cast that clamps out-of-range values.
 */
package com.google.a.d;

import java.util.Arrays;

public final class a_2 {
    // digit value per ASCII character, -1 for characters that are no digit
    private static final byte[] asciiDigits;

    static {
        int letter = 0;
        asciiDigits = new byte[128];
        Arrays.fill(asciiDigits, (byte) -1);
        // '0' is code 48, so '0'..'9' map to 0..9; letters start at 10 from 'A' (65) and 'a' (97),
        // so 'z' maps to 35.
        for (int i = 0; i <= 9; i++) {
            asciiDigits[i + 48] = (byte) i;
        }
        while (letter < 26) {
            byte digit = (byte) (letter + 10);
            asciiDigits[letter + 65] = digit;
            asciiDigits[letter + 97] = digit;
            letter++;
        }
    }

    /**
     * For example, 3000000000L returns Integer.MAX_VALUE, while -5L returns -5.
     */
    public static int saturatedCast(long v) {
        if (v > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (v < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) v;
    }
}
