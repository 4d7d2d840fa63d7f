package com.google.a.d;

import java.util.Arrays;

public final class a_2 {
    // digit value per ASCII character, -1 for characters that are no digit
    private static final byte[] a;

    static {
        int letter = 0;
        a = new byte[128];
        Arrays.fill(a, (byte) -1);
        for (int i = 0; i <= 9; i++) {
            a[i + 48] = (byte) i;
        }
        while (letter < 26) {
            byte b = (byte) (letter + 10);
            a[letter + 65] = b;
            a[letter + 97] = b;
            letter++;
        }
    }

    public static int a(long v) {
        if (v > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (v < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) v;
    }
}
