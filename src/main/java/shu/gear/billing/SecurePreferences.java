/*
 * put and getString share one stored layout: the IV bytes followed by the ciphertext,
 * Base64-encoded without line breaks. toKey gives both the same entry name for a given name, and
 * crypt does the cipher work for all three.
 */
package shu.gear.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String preferences kept AES-encrypted in a SharedPreferences file. Values get a random IV;
 * keys, when encrypted, get a fixed one so that the same key always maps to the same entry.
 */
public class SecurePreferences {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Equals the AES block size, the IV length CBC needs.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    /**
     * Values written with one preferenceName and secureKey can be read back only with the same
     * pair, since the AES key is derived from secureKey.
     */
    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 of the secret gives a 256-bit AES key
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(secureKey.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            // A missing SHA-256 provider is rethrown unchecked, so the constructor declares no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    public void put(String name, String value) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each put means the same value stored twice gives different text.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, value.getBytes(StandardCharsets.UTF_8));
        // copyOf returns the IV padded with zeros to the full length, and the ciphertext then
        // fills it from index 16. For example, a 5-byte value pads to one 16-byte block, giving 32
        // stored bytes.
        byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        // apply updates memory at once and writes the file in the background.
        preferences.edit()
                .putString(toKey(name), Base64.encodeToString(stored, Base64.NO_WRAP))
                .apply();
    }

    /** Returns the decrypted value, or null when nothing is stored under the name. */
    public String getString(String name) {
        String stored = preferences.getString(toKey(name), null);
        if (stored == null) {
            return null;
        }
        // Relies on put's layout: the first 16 bytes are the IV, the rest is ciphertext.
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        byte[] iv = Arrays.copyOf(bytes, IV_LENGTH);
        byte[] encrypted = Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length);
        return new String(crypt(Cipher.DECRYPT_MODE, iv, encrypted), StandardCharsets.UTF_8);
    }

    private String toKey(String name) {
        if (!encryptKeys) {
            return name;
        }
        // A fixed IV gives the same ciphertext for the same name every time, which lets put and
        // getString find one entry.
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, new byte[IV_LENGTH], name.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * A new Cipher per call; any GeneralSecurityException, a failed decryption included, becomes
     * IllegalStateException.
     */
    private byte[] crypt(int mode, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
