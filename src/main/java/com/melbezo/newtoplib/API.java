package com.melbezo.newtoplib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Request body of the category API: its fields go into the JSON that is sent Base64-encoded.
 */
public class API {

    public String package_name = "com.melbezo.newtoplib";

    public static String toBase64(String input) {
        return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
