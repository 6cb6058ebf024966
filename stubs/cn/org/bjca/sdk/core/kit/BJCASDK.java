// Stand-in for the BJCA e-signature SDK (cn.org.bjca.sdk.core), which no registry serves. The real
// SDK talks to a certificate authority and shows its own screens; this one keeps the certificate on
// the device and does what can be done here for real, with only the members this project calls.
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import cn.org.bjca.sdk.core.bean.ActionbarBean;
import cn.org.bjca.sdk.core.bean.FingerSignState;
import cn.org.bjca.sdk.core.values.EnvType;

/**
 * The certificate (an RSA key pair with its record), the stamp, the pin exemption, automatic
 * signing and the fingerprint state are kept in the app's SharedPreferences "bjca_sdk". The server
 * address of each environment comes from the system property "bjca.server.public" or
 * "bjca.server.integrate".
 */
public class BJCASDK {
    public static final String STATUS_SUCCESS = "0";
    public static final String STATUS_NO_CLIENT_ID = "1001";
    public static final String STATUS_BAD_PARAMETER = "1002";
    public static final String STATUS_NO_CERT = "1003";
    public static final String STATUS_FAILED = "1004";

    private static final String VERSION = "2.0.0-standin";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final long CERT_VALIDITY_MILLIS = 365 * DAY_MILLIS;

    private static BJCASDK sInstance;

    private EnvType mEnvType;
    private ActionbarBean mActionbarBean;

    public static synchronized BJCASDK getInstance() {
        if (sInstance == null) {
            sInstance = new BJCASDK();
        }
        return sInstance;
    }

    public String setServerUrl(EnvType envType) {
        mEnvType = envType;
        String name = envType.name().toLowerCase();
        return System.getProperty("bjca.server." + name, "http://localhost/bjca/" + name);
    }

    public EnvType getServerEnvType() {
        return mEnvType;
    }

    public void changeActionBar(ActionbarBean actionbarBean) {
        mActionbarBean = actionbarBean;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("bjca_sdk", Context.MODE_PRIVATE);
    }

    private static String result(String status, String message, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("message", message);
            if (data != null) {
                json.put("data", data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static JSONObject cert(Context context) {
        String cert = store(context).getString("cert", null);
        try {
            return cert == null ? null : new JSONObject(cert);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Answers the listener with an error and returns null when the client id or the certificate
     * is missing; else returns the certificate record.
     */
    private static JSONObject requireCert(Context context, String clientId, YWXListener listener) {
        if (TextUtils.isEmpty(clientId)) {
            listener.callback(result(STATUS_NO_CLIENT_ID, "client id is missing", null));
            return null;
        }
        JSONObject cert = cert(context);
        if (cert == null || !clientId.equals(cert.optString("clientId"))) {
            listener.callback(result(STATUS_NO_CERT, "no certificate for this client", null));
            return null;
        }
        return cert;
    }

    private static String sha256Hex(byte[] data, int length) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a new key pair and certificate record for the client and stores them.
     */
    private static JSONObject issue(Context context, String clientId, String pinHash) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] publicKey = keyPair.getPublic().getEncoded();
        long now = System.currentTimeMillis();
        JSONObject cert = new JSONObject();
        cert.put("clientId", clientId);
        cert.put("certSn", UUID.randomUUID().toString().replace("-", ""));
        cert.put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
        cert.put("algorithm", "SHA256withRSA");
        cert.put("notBefore", now);
        cert.put("notAfter", now + CERT_VALIDITY_MILLIS);
        cert.put("openId", sha256Hex(publicKey, 32));
        store(context).edit()
                .putString("cert", cert.toString())
                .putString("privateKey", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP))
                .putString("pinHash", pinHash)
                .remove("signAuto")
                .apply();
        return cert;
    }

    public void certDown(Activity activity, String clientId, String pin, YWXListener listener) {
        if (TextUtils.isEmpty(clientId)) {
            listener.callback(result(STATUS_NO_CLIENT_ID, "client id is missing", null));
            return;
        }
        if (TextUtils.isEmpty(pin)) {
            listener.callback(result(STATUS_BAD_PARAMETER, "pin is missing", null));
            return;
        }
        try {
            JSONObject cert = issue(activity, clientId, sha256Hex(pin.getBytes(StandardCharsets.UTF_8), 64));
            listener.callback(result(STATUS_SUCCESS, "certificate downloaded", cert));
        } catch (Exception e) {
            listener.callback(result(STATUS_FAILED, String.valueOf(e), null));
        }
    }

    public void certUpdate(Activity activity, String clientId, YWXListener listener) {
        JSONObject old = requireCert(activity, clientId, listener);
        if (old == null) {
            return;
        }
        try {
            JSONObject cert = issue(activity, clientId, store(activity).getString("pinHash", null));
            listener.callback(result(STATUS_SUCCESS, "certificate renewed", cert));
        } catch (Exception e) {
            listener.callback(result(STATUS_FAILED, String.valueOf(e), null));
        }
    }

    public void certResetPin(Activity activity, String clientId, YWXListener listener) {
        JSONObject cert = requireCert(activity, clientId, listener);
        if (cert != null) {
            listener.callback(result(STATUS_SUCCESS, "pin reset", cert));
        }
    }

    public void showCertActivity(Activity activity, String clientId, YWXListener listener) {
        JSONObject cert = requireCert(activity, clientId, listener);
        if (cert != null) {
            listener.callback(result(STATUS_SUCCESS, "certificate", cert));
        }
    }

    public String clearCert(Context context) {
        store(context).edit().clear().apply();
        return result(STATUS_SUCCESS, "certificate cleared", null);
    }

    public boolean existsCert(Context context) {
        return cert(context) != null;
    }

    public void getUserInfo(Context context, String clientId, YWXListener listener) {
        JSONObject cert = requireCert(context, clientId, listener);
        if (cert != null) {
            listener.callback(result(STATUS_SUCCESS, "user info", cert));
        }
    }

    public String getOpenId(Context context) {
        JSONObject cert = cert(context);
        return cert == null ? "" : cert.optString("openId");
    }

    public String getStampPic(Context context) {
        return existsCert(context) ? store(context).getString("stamp", "") : "";
    }

    /**
     * Makes the stamp: a plain red square, as a PNG in Base64.
     */
    public void drawStamp(Activity activity, String clientId, YWXListener listener) {
        if (requireCert(activity, clientId, listener) == null) {
            return;
        }
        try {
            String stamp = Base64.encodeToString(solidPng(64, 0xd3, 0x2f, 0x2f), Base64.NO_WRAP);
            store(activity).edit().putString("stamp", stamp).apply();
            listener.callback(result(STATUS_SUCCESS, "stamp made", stamp));
        } catch (IOException e) {
            listener.callback(result(STATUS_FAILED, String.valueOf(e), null));
        }
    }

    private static byte[] solidPng(int size, int red, int green, int blue) throws IOException {
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (size * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) red;
                raw[at + 1] = (byte) green;
                raw[at + 2] = (byte) blue;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(size);
        headerData.writeInt(size);
        headerData.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * One SHA256withRSA signature (Base64) of each hash's UTF-8 bytes, in order.
     */
    public void sign(Activity activity, String clientId, List<String> hashes, YWXListener listener) {
        JSONObject cert = requireCert(activity, clientId, listener);
        if (cert == null) {
            return;
        }
        if (hashes == null || hashes.isEmpty()) {
            listener.callback(result(STATUS_BAD_PARAMETER, "nothing to sign", null));
            return;
        }
        try {
            byte[] key = Base64.decode(store(activity).getString("privateKey", ""), Base64.NO_WRAP);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
            JSONArray signatures = new JSONArray();
            for (String hash : hashes) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(privateKey);
                signature.update(hash.getBytes(StandardCharsets.UTF_8));
                signatures.put(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
            }
            JSONObject data = new JSONObject();
            data.put("certSn", cert.optString("certSn"));
            data.put("signatures", signatures);
            listener.callback(result(STATUS_SUCCESS, "signed", data));
        } catch (Exception e) {
            listener.callback(result(STATUS_FAILED, String.valueOf(e), null));
        }
    }

    /**
     * The scanned url is a sign request: its "hash" query parameters are signed.
     */
    public void qrDispose(Activity activity, String clientId, String url, YWXListener listener) {
        List<String> hashes = null;
        try {
            hashes = TextUtils.isEmpty(url) ? null : Uri.parse(url).getQueryParameters("hash");
        } catch (UnsupportedOperationException e) {
            hashes = null;
        }
        if (hashes == null || hashes.isEmpty()) {
            listener.callback(result(STATUS_BAD_PARAMETER, "not a sign request: " + url, null));
            return;
        }
        sign(activity, clientId, hashes, listener);
    }

    public void keepPin(Activity activity, String clientId, int days, YWXListener listener) {
        if (requireCert(activity, clientId, listener) == null) {
            return;
        }
        if (days <= 0) {
            listener.callback(result(STATUS_BAD_PARAMETER, "days must be positive", null));
            return;
        }
        store(activity).edit().putLong("pinExemptUntil", System.currentTimeMillis() + days * DAY_MILLIS).apply();
        listener.callback(result(STATUS_SUCCESS, "pin exempt for " + days + " days", null));
    }

    public boolean isPinExempt(Context context) {
        return existsCert(context) && System.currentTimeMillis() < store(context).getLong("pinExemptUntil", 0);
    }

    public boolean clearPin(Context context) {
        store(context).edit().remove("pinExemptUntil").apply();
        return true;
    }

    private static boolean checkOpenId(JSONObject cert, String openId, YWXListener listener) {
        if (!cert.optString("openId").equals(openId)) {
            listener.callback(result(STATUS_BAD_PARAMETER, "open id does not match the certificate", null));
            return false;
        }
        return true;
    }

    public void signForSignAuto(Activity activity, String clientId, String openId, YWXListener listener) {
        JSONObject cert = requireCert(activity, clientId, listener);
        if (cert != null && checkOpenId(cert, openId, listener)) {
            store(activity).edit().putString("signAuto", openId).apply();
            listener.callback(result(STATUS_SUCCESS, "automatic signing granted", null));
        }
    }

    public void signAutoInfo(Activity activity, String clientId, YWXListener listener) {
        JSONObject cert = requireCert(activity, clientId, listener);
        if (cert == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("signAuto", store(activity).getString("signAuto", null) != null);
            data.put("openId", cert.optString("openId"));
            listener.callback(result(STATUS_SUCCESS, "automatic signing", data));
        } catch (JSONException e) {
            listener.callback(result(STATUS_FAILED, String.valueOf(e), null));
        }
    }

    public void stopSignAuto(Activity activity, String clientId, String openId, YWXListener listener) {
        JSONObject cert = requireCert(activity, clientId, listener);
        if (cert != null && checkOpenId(cert, openId, listener)) {
            store(activity).edit().remove("signAuto").apply();
            listener.callback(result(STATUS_SUCCESS, "automatic signing stopped", null));
        }
    }

    public void alterFingerSignState(Context context, FingerSignState state, YWXListener listener) {
        if (!existsCert(context)) {
            listener.callback(result(STATUS_NO_CERT, "no certificate", null));
            return;
        }
        store(context).edit().putString("fingerSignState", state.name()).apply();
        listener.callback(result(STATUS_SUCCESS, "finger sign " + state, null));
    }

    public FingerSignState getFingerSignState(Context context) {
        return FingerSignState.valueOf(store(context).getString("fingerSignState", FingerSignState.CLOSE.name()));
    }

    public String getVersion() {
        return VERSION;
    }
}
