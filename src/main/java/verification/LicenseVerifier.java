/*
 * Checks a signed licence envelope in two stages. First it verifies the ECDSA signature over the
 * UTF-8 bytes of the data string. Only if that holds does it parse the data into a LicensePayload
 * and match it to the device. The server key is derived once from a seed on secp256r1 and cached
 * for later calls. Every failure except a missing algorithm becomes a null result.
 */
package verification;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import license.LicensePayload;
import license.SignedEnvelope;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a licence: the licence server's ECDSA signature over the data, then that the payload
 * names this device's id and the SHA-256 of its public key.
 */
public final class LicenseVerifier {

    private static PublicKey serverKey;

    private LicenseVerifier() {
    }

    /**
     * Returns null when the signature, the payload or the device does not check out.
     */
    public static LicensePayload verify(SignedEnvelope envelope, String deviceId, String devicePublicKey)
            throws NoSuchAlgorithmException {
        try {
            byte[] data = envelope.data.getBytes(StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(serverKey());
            signature.update(data);
            // Bad Base64 in sig throws IllegalArgumentException, which the catch below turns into
            // null.
            if (!signature.verify(Base64.decode(envelope.sig, Base64.DEFAULT))) {
                return null;
            }
            JSONObject p = new JSONObject(envelope.data);
            // The first seven fields are required and throw JSONException when absent;
            // customerName, keyHint and trial fall back to defaults.
            LicensePayload payload = new LicensePayload(p.getLong("licenseId"), p.getString("deviceId"),
                    p.getString("devicePubKeyHash"), p.getLong("issuedAt"), p.getLong("expiresAt"), p.getLong("warnAt"),
                    p.getLong("serverTime"), p.optString("customerName"), p.optString("keyHint"), p.optBoolean("trial"));
            // The device must match twice: the id as given, and the payload's hash against the
            // lowercase hex SHA-256 of the public-key string, so a licence signed for one device
            // returns null on another.
            return payload.deviceId.equals(deviceId) && payload.devicePubKeyHash.equals(sha256Hex(devicePublicKey))
                    ? payload : null;
        } catch (NoSuchAlgorithmException e) {
            // Rethrown first because NoSuchAlgorithmException is itself a GeneralSecurityException
            // and would otherwise fall into the next catch.
            throw e;
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String sha256Hex(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // For a byte argument %x adds 256 to negative values, so each byte gives exactly two
            // lowercase digits (-1 gives ff) and the result is 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The server's P-256 public key: the first curve point whose x is a SHA-256 of the seed, so
     * nobody knows its private half and no licence verifies on this build.
     */
    private static synchronized PublicKey serverKey() throws GeneralSecurityException {
        if (serverKey == null) {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
            for (int i = 0; serverKey == null; i++) {
                byte[] seed = ("valore-license-server/" + i).getBytes(StandardCharsets.UTF_8);
                BigInteger x = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(seed)).mod(p);
                BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p);
                // The P-256 prime is 3 mod 4, so rhs raised to (p+1)/4 is a square root of rhs
                // whenever one exists; the check below rejects an x where none does, and the loop
                // moves to the next seed.
                BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
                if (y.multiply(y).mod(p).equals(rhs)) {
                    serverKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
                }
            }
        }
        return serverKey;
    }
}
