package com.renlera.powerdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyWrapTest {
    /**
     * Refilled with random bytes before each test, so a pass never rests on fixed key contents.
     */
    private final byte[] key = new byte[32];

    @Before
    public void keystore() throws Exception {
        // As the phone's system does before the app runs; the Keystore starts without KeyWrap's key.
        Security.addProvider(new AndroidKeyStore());
        deleteKeystoreKey();
        new SecureRandom().nextBytes(key);
    }

    private static void deleteKeystoreKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry("powerdrive-library");
    }

    @Test
    public void wrapsToIvCiphertextAndTagAndUnwrapsBack() throws Exception {
        byte[] wrapped = KeyWrap.wrap(key);
        // 12-byte IV, 32 bytes of ciphertext for the 32-byte key, then a 16-byte tag, 60 bytes in
        // all.
        assertEquals(12 + 32 + 16, wrapped.length);
        assertArrayEquals(key, KeyWrap.unwrap(wrapped));
    }

    @Test
    public void keystoreKeyIsMadeOnceAndReused() throws Exception {
        byte[] first = KeyWrap.wrap(key);
        // A second wrap must not replace the Keystore key, or the first result would no longer
        // unwrap.
        KeyWrap.wrap(new byte[32]);
        assertArrayEquals(key, KeyWrap.unwrap(first));
    }

    @Test
    public void unwrapThrowsRatherThanReturnAWrongKey() throws Exception {
        byte[] wrapped = KeyWrap.wrap(key);
        byte[] changed = wrapped.clone();
        // Byte 20 lies in the ciphertext, bytes 12 to 43, and one changed bit must make unwrap
        // throw.
        changed[20] ^= 1;
        assertThrows(Exception.class, () -> KeyWrap.unwrap(changed));
        // 11 bytes is shorter than the 12-byte IV alone.
        assertThrows(Exception.class, () -> KeyWrap.unwrap(new byte[11]));
        // Once the Keystore key is gone, unwrap must throw rather than make a new key and return
        // other bytes.
        deleteKeystoreKey();
        assertThrows(Exception.class, () -> KeyWrap.unwrap(wrapped));
    }
}
