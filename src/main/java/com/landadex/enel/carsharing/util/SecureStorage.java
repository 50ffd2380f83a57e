/*
 * Every instance reads and writes the same private file, so encrypted and plain instances share
 * its entries, including the stored "encryptionKey". put and get pass values through crypt in
 * opposite modes, and crypt reads or creates that key itself, so no setup call is needed first.
 */
package com.landadex.enel.carsharing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Values kept in a private preferences file of their own, AES-encrypted when asked to be, with a
 * key made on first use.
 */
public class SecureStorage {
    private SharedPreferences preferences;
    private boolean encrypted;

    public SecureStorage(Context context, boolean encrypted) {
        this.preferences = context.getSharedPreferences("secureStorage", Context.MODE_PRIVATE);
        this.encrypted = encrypted;
    }

    public void put(String key, String value) {
        try {
            // A null value is stored as it is; if encryption throws, nothing is committed and the
            // old value stays.
            preferences.edit().putString(key, encrypted && value != null ? crypt(Cipher.ENCRYPT_MODE, value) : value).commit();
        } catch (Exception e) {
            Logger.error("SecureStorage", String.valueOf(e));
        }
    }

    /** The stored value, or null when there is none or it cannot be read. */
    public String get(String key) {
        String value = preferences.getString(key, null);
        try {
            return encrypted && value != null ? crypt(Cipher.DECRYPT_MODE, value) : value;
        } catch (Exception e) {
            Logger.error("SecureStorage", String.valueOf(e));
            return null;
        }
    }

    private String crypt(int mode, String text) throws Exception {
        String key = preferences.getString("encryptionKey", null);
        // The first crypt call makes 32 random bytes and commits them as Base64, so later calls
        // and other instances reuse them.
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            preferences.edit().putString("encryptionKey", key).commit();
        }
        byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Bytes 0–15 of the stored key become the AES key and bytes 16–31 the IV.
        cipher.init(mode, new SecretKeySpec(keyBytes, 0, 16, "AES"), new IvParameterSpec(keyBytes, 16, 16));
        // The ciphertext is kept as Base64 without line breaks so it fits in a preferences string;
        // decryption undoes the Base64 before running the cipher.
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }
}
