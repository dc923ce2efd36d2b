/*
 * Wraps the bundled veepkeys native library, whose functions return key bytes, IVs, a PBKDF2
 * password and a client token; it also decodes that password into characters.
 */
package com.bridario.utils;

import kotlin.text.Charsets;

public final class NativeKeyProvider {
    public static final NativeKeyProvider INSTANCE = new NativeKeyProvider();

    public static final native byte[] getAesIv();

    public static final native byte[] getAesKey();

    public static final native byte[] getGcmIv();

    public static final native byte[] getPbkdf2PasswordBytes();

    public static final native byte[] getXteaKeyMain();

    public static final native byte[] getXteaKeySettings();

    public static final native byte[] getXteaKeyJson();

    public static final native String getFacebookClientToken();

    static {
        // Runs once at class initialization, so every native getter depends on this load
        // succeeding first.
        System.loadLibrary("veepkeys");
    }

    public final char[] getPbkdf2PasswordChars() {
        // The characters depend on Charsets.UTF_8.
        String password = new String(getPbkdf2PasswordBytes(), Charsets.UTF_8);
        return password.toCharArray();
    }
}
