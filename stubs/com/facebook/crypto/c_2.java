// Stand-in for Facebook Conceal's Entity (under the name the callers use): the name that each
// ciphertext is bound to.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class c_2 {

    private final String name;

    public c_2(String name) {
        this.name = name;
    }

    byte[] bytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}
