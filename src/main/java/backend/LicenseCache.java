/*
 * Sends one signed JSON request per call and turns the reply into an ApiResponse. The body is
 * params plus the key and this device's id, public key, model and current time. Those exact bytes
 * are signed with the device's private key and posted to /license/ plus the action. Any
 * IOException maps to Offline. A non-2xx code, unreadable JSON or a missing status maps to
 * Invalid, and anything else to Signed with the whole reply. An update object in an accepted reply
 * is saved to private preferences for readUpdateJson.
 */
package backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.Map;

import license.Invalid;
import license.Offline;
import license.Signed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence server at the API host. Each request carries the key, this device's id, public key
 * and model and the params, signed with the device key. The update data of the last reply that
 * carried one is kept for readUpdateJson().
 */
public final class LicenseCache {
    private static final String API_HOST = "https://api.updates.example";

    public final DeviceInfo device;

    public LicenseCache(DeviceInfo device) {
        this.device = device;
    }

    public ApiResponse request(String action, String key, Map<?, ?> params) throws InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, JSONException {
        // The fixed fields are put after params, so a param with the same name, such as "key", is
        // replaced. The signed bytes and the sent bytes are the same array, so they cannot differ.
        byte[] body = new JSONObject(params).put("key", key).put("deviceId", device.deviceId.get())
                .put("devicePublicKey", device.devicePublicKey()).put("model", DeviceInfo.deviceModel())
                .put("time", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(device.privateKey());
        signature.update(body);
        String reply;
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(API_HOST + "/license/" + action).openConnection();
            // A connect or read that passes these limits fails with an IOException and so returns
            // Offline.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // sign() runs once, over the bytes passed to update above.
            connection.setRequestProperty("X-Signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            code = connection.getResponseCode();
            // Codes of 400 and above come from the error stream, which may be null. The loop then
            // reads nothing and the reply stays empty. The loop ends when read returns -1 at end
            // of stream.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; in != null && (read = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, read);
                }
                reply = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return Offline.INSTANCE;
        }
        // Any code outside 200 to 299, including a redirect that was not followed, gives for
        // example Invalid("HTTP 404").
        if (code < 200 || code > 299) {
            return new Invalid("HTTP " + code);
        }
        JSONObject data;
        try {
            data = new JSONObject(reply);
        } catch (JSONException e) {
            return new Invalid("unreadable");
        }
        String status = data.optString("status");
        // optString returns an empty string for a missing status, so a reply of {} is rejected
        // here.
        if (status.isEmpty()) {
            return new Invalid("no status");
        }
        JSONObject update = data.optJSONObject("update");
        if (update != null) {
            // An update is stored only from replies that passed the checks above. A reply without
            // one leaves the previously stored value in place.
            prefs().edit().putString("update_json", update.toString()).apply();
        }
        return new Signed(status, data);
    }

    public String readUpdateJson() {
        // Null until some reply has carried an update.
        return prefs().getString("update_json", null);
    }

    private SharedPreferences prefs() {
        return device.context.getSharedPreferences("valore_license", Context.MODE_PRIVATE);
    }
}
