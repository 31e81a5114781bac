/*
 * Identifies this install and signs for it. deviceId lazily reads a random UUID from private
 * preferences, creating and saving one on first use, so it stays the same until the app's data is
 * cleared. keyStore opens AndroidKeyStore and, on first use, generates an EC pair for signing with
 * SHA-256. devicePublicKey and privateKey both go through keyStore, so the pair exists before
 * either is read.
 */
package backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import common.LazyValue;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

/**
 * This device: a stable id kept in the "valore_device" preferences, and a device key pair in
 * AndroidKeyStore that signs requests and that licences are bound to.
 */
public final class DeviceInfo {
    /**
     * The alias under which the pair lives in AndroidKeyStore; a different alias would mean a new
     * pair and a new public key.
     */
    private static final String KEY_ALIAS = "valore_device_key";

    public final Context context;
    public final LazyValue deviceId;

    public DeviceInfo(Context context) {
        this.context = context;
        this.deviceId = new LazyValue(() -> {
            // The LazyValue runs this once. apply writes in the background, but later get calls
            // return the cached id anyway.
            SharedPreferences prefs = context.getSharedPreferences("valore_device", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).apply();
            }
            return id;
        });
    }

    /**
     * Manufacturer and model joined by one space; for example, maker M and model X2 give "M X2".
     */
    public static String deviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The device public key, X.509-encoded in Base64.
     */
    public String devicePublicKey() throws InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // AndroidKeyStore keeps a certificate for the generated pair, and the public key is taken
        // from it. NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(keyStore().getCertificate(KEY_ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    public PrivateKey privateKey() throws InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        // Keystore entries here have no password, hence the null.
        return (PrivateKey) keyStore().getKey(KEY_ALIAS, null);
    }

    /**
     * Makes the EC key pair on first use; synchronized so that two threads make only one.
     */
    private static synchronized KeyStore keyStore() throws InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            // AndroidKeyStore needs load(null) before use. Its checked IO and certificate errors
            // are rethrown as KeyStoreException, so callers handle one exception type.
            keyStore.load(null);
        } catch (IOException | CertificateException e) {
            throw new KeyStoreException(e);
        }
        // The alias persists across runs, so after the first call this branch is skipped and the
        // same pair is reused.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        return keyStore;
    }
}
