package com.renlera.powerdrive;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Wraps a key under an AES-GCM key held in the Android Keystore. The wrapped form is the IV
// followed by the ciphertext.
public final class KeyWrap {
    private static final String ALIAS = "powerdrive-library";
    private static final int IV_LENGTH = 12;

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key is created on first use and reused afterwards; if it is removed, anything
        // wrapped earlier can no longer be unwrapped.
        SecretKey existing = (SecretKey) ks.getKey(ALIAS, null);
        if (existing != null) return existing;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }

    public static byte[] wrap(byte[] rawKey) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the Keystore picks one, so it is read back after encryption.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] ct = c.doFinal(rawKey);
        byte[] iv = c.getIV();
        // A 32-byte key wraps to 12 IV + 32 ciphertext + 16 tag bytes = 60 bytes.
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return out;
    }

    public static byte[] unwrap(byte[] stored) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // unwrap assumes the first IV_LENGTH bytes are the IV and that a 128-bit tag follows the
        // ciphertext; shorter input throws.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 0, IV_LENGTH));
        // A changed byte or a different Keystore key makes doFinal throw instead of returning a
        // key.
        return c.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
    }
}
