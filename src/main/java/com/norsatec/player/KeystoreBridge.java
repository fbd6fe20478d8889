/*
 * Turns a validated name and a string from page script into a Base64 record, IV then ciphertext,
 * kept in preferences under that name. The matching key sits in the Keystore under a prefixed
 * alias. A save generates that key on first use, a read needs both the record and an already
 * existing key, and a delete drops the record before the key. Every public method checks the name
 * before touching either store.
 */
package com.norsatec.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Android Keystore bridge for secure storage from the WebView.
 * Values are AES-GCM encrypted with a per-key Keystore key and stored in
 * shared preferences; faults are logged by type and reported as false or null.
 */
public final class KeystoreBridge {
    private final SharedPreferences sharedPrefs;
    private final KeyStore keyStore;
    /**
     * Names longer than this are rejected by isValidKey.
     */
    private static final int MAX_KEY_LENGTH = 64;
    /**
     * Compared against String.length, so this caps UTF-16 units, not encoded bytes.
     */
    private static final int MAX_VALUE_LENGTH = 16384;
    private static final String TAG = "KeystoreBridge";
    private static final String PREFS_NAME = "norsatec_secure_prefs";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * Joined to the caller's name to form the alias, so the name pin uses alias
     * norsatec_secure_pin.
     */
    private static final String KEY_ALIAS_PREFIX = "norsatec_secure_";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Number of leading bytes keystoreGet reads back as the IV of a stored record.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Tag size in bits, the unit GCMParameterSpec expects.
     */
    private static final int GCM_TAG_LENGTH = 128;
    private static final kotlin.text.Regex KEY_PATTERN = new kotlin.text.Regex("^[A-Za-z0-9_.-]+$");
    public static final Companion Companion = new Companion();

    /**
     * The AndroidKeyStore provider is loaded with a null parameter, and preferences come from the
     * application context.
     */
    public KeystoreBridge(Context context) {
        try {
            KeyStore instance = KeyStore.getInstance(KEYSTORE_PROVIDER);
            instance.load(null);
            keyStore = instance;
            sharedPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (Throwable t) {
            // The generic rethrow lets checked exceptions from getInstance or load escape
            // unwrapped, so construction fails instead of leaving the final fields unset.
            throw rethrow(t);
        }
    }

    /**
     * Accepts 1 to 64 characters drawn from letters, digits, underscore, dot and hyphen. token_1
     * passes, while null, the empty string and a b fail.
     */
    private final boolean isValidKey(String key) {
        if (key != null) {
            int length = key.length();
            if (1 <= length && length <= MAX_KEY_LENGTH && KEY_PATTERN.matches(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the key already stored under the prefixed alias. Otherwise it generates a 256-bit
     * AES key, first asking for StrongBox backing.
     */
    private final SecretKey getOrCreateKey(String key) throws InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException {
        String alias = KEY_ALIAS_PREFIX + key;
        SecretKey existingKey = getExistingKey(key);
        if (existingKey != null) {
            return existingKey;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE_PROVIDER);
        try {
            // Any Exception here leads to the second attempt, not only a StrongBox fault; if the
            // second attempt also fails, its exception goes to the caller.
            generator.init(buildKeySpec(alias, true));
            return generator.generateKey();
        } catch (Exception e) {
            // Retry without the API 28 option if key generation with it fails.
            generator.init(buildKeySpec(alias, false));
            return generator.generateKey();
        }
    }

    /**
     * The key may only encrypt and decrypt with GCM and no padding, matching TRANSFORMATION. The
     * strongBox flag has no effect below API 28.
     */
    private static final KeyGenParameterSpec buildKeySpec(String alias, boolean strongBox) {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }
        return builder.build();
    }

    /**
     * Yields null both when the alias is absent and when it holds an entry that is not a secret
     * key, so callers treat the two alike.
     */
    private final SecretKey getExistingKey(String key) throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException {
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS_PREFIX + key, null);
        KeyStore.SecretKeyEntry secretEntry;
        if (entry instanceof KeyStore.SecretKeyEntry) {
            secretEntry = (KeyStore.SecretKeyEntry) entry;
        } else {
            secretEntry = null;
        }
        if (secretEntry != null) {
            return secretEntry.getSecretKey();
        }
        return null;
    }

    /**
     * Returns true whenever script can reach the bridge, without checking the Keystore.
     */
    @JavascriptInterface
    public final boolean isAvailable() {
        return true;
    }

    /**
     * An invalid name, a null value or a value over MAX_VALUE_LENGTH returns false before any key
     * or preference is touched.
     */
    @JavascriptInterface
    public final boolean keystoreSave(String key, String value) {
        if (isValidKey(key) && value != null && value.length() <= MAX_VALUE_LENGTH) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // No IV is passed, so the provider generates one, and getIV reads it back after
                // encryption.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(key));
                byte[] plain = value.getBytes(kotlin.text.Charsets.UTF_8);
                byte[] encrypted = cipher.doFinal(plain);
                byte[] iv = cipher.getIV();
                // Stored layout: IV followed by ciphertext and tag.
                int ivLength = iv.length;
                int encryptedLength = encrypted.length;
                // copyOf pads the IV out to the full length, and the ciphertext is then copied
                // after it. A 12-byte IV and 21 bytes of ciphertext give a 33-byte record.
                byte[] combined = Arrays.copyOf(iv, ivLength + encryptedLength);
                System.arraycopy(encrypted, 0, combined, ivLength, encryptedLength);
                String encoded = Base64.encodeToString(combined, Base64.NO_WRAP);
                // commit writes synchronously, and its result is returned, so false also covers a
                // failed preference write.
                return sharedPrefs.edit().putString(key, encoded).commit();
            } catch (Exception e) {
                Log.w(TAG, "save failed: ".concat(e.getClass().getSimpleName()));
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null for an invalid name, no stored record, a record no longer than the IV, a
     * missing key, or any decode or decrypt failure.
     */
    @JavascriptInterface
    public final String keystoreGet(String key) {
        if (isValidKey(key)) {
            String stored = sharedPrefs.getString(key, null);
            if (stored != null) {
                try {
                    byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
                    // A record of 12 bytes or fewer has no ciphertext after the IV and falls
                    // through to null.
                    if (combined.length > GCM_IV_LENGTH) {
                        byte[] iv = Arrays.copyOfRange(combined, 0, GCM_IV_LENGTH);
                        byte[] encrypted = Arrays.copyOfRange(combined, GCM_IV_LENGTH, combined.length);
                        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                        SecretKey existingKey = getExistingKey(key);
                        if (existingKey != null) {
                            // GCM checks the tag in doFinal, so an altered record or a different
                            // key throws and is reported as null.
                            cipher.init(Cipher.DECRYPT_MODE, existingKey, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
                            byte[] plain = cipher.doFinal(encrypted);
                            return new String(plain, kotlin.text.Charsets.UTF_8);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "get failed: ".concat(e.getClass().getSimpleName()));
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Deleting a name that was never stored still returns true.
     */
    @JavascriptInterface
    public final boolean keystoreDelete(String key) {
        if (!isValidKey(key)) {
            return false;
        }
        try {
            // The preference goes first, so if its commit fails the key is kept and the record
            // stays readable.
            if (!sharedPrefs.edit().remove(key).commit()) {
                return false;
            }
            String alias = KEY_ALIAS_PREFIX + key;
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "delete failed: ".concat(e.getClass().getSimpleName()));
            return false;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
    }
}
