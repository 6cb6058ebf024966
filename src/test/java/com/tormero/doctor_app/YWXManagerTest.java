/*
 * Walks YWXManager through one certificate's life in a fixed order. Download fails before a server
 * url is set and succeeds against the integrate environment. After that, user info, signing, QR
 * signing, pin exemption, auto-sign, finger-sign state and the stamp all work on that certificate,
 * until clearCert removes it. Each listener stores its parsed JSON result in sLast, so every
 * assertion reads the latest result, and the steps only hold in this order. Signatures are checked
 * with the RSA public key from the certificate's user info.
 */
package com.tormero.doctor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.tormero.ywx.YWXManager;

import cn.org.bjca.sdk.core.bean.FingerSignState;
import cn.org.bjca.sdk.core.values.EnvType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class YWXManagerTest {

    /**
     * A one-element array lets the listener lambda store the latest result. It is static, so it is
     * shared by everything in this class.
     */
    private static JSONObject[] sLast = new JSONObject[1];

    private static cn.org.bjca.sdk.core.kit.YWXListener listener() {
        // A result string that is not valid JSON fails the test through AssertionError instead of
        // being swallowed.
        return result -> {
            try {
                sLast[0] = new JSONObject(result);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    private static String status() {
        // optString returns an empty string when the latest result has no status field.
        return sLast[0].optString("status");
    }

    @Test
    public void certificateSigningPinExemptionAndAutoSign() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YWXManager ywx = YWXManager.getInstance();
        ywx.certDown(activity, "123456", listener());
        assertEquals("1001", status());
        assertFalse(ywx.existsCert(activity));

        // setServerUrl with environment 1 is expected to return this property's value, after which
        // getServerUrl reports INTEGRATE and a download succeeds.
        System.setProperty("bjca.server.integrate", "http://127.0.0.1:9/integrate");
        assertEquals("http://127.0.0.1:9/integrate", ywx.setServerUrl("client-7", 1));
        assertEquals(EnvType.INTEGRATE, ywx.getServerUrl());
        ywx.certDown(activity, "123456", listener());
        assertEquals("0", status());
        assertTrue(ywx.existsCert(activity));
        ywx.getUserInfo(activity, listener());
        JSONObject cert = sLast[0].getJSONObject("data");
        assertEquals("client-7", cert.getString("clientId"));
        // The openId in the user info must match getOpenId for the same activity.
        assertEquals(cert.getString("openId"), ywx.getOpenId(activity));

        // Two hashes give two signatures in the same order. Each one must verify as SHA256withRSA
        // over the hash string's UTF-8 bytes, using the X.509 public key decoded from Base64.
        ywx.sign(activity, Arrays.asList("hash-a", "hash-b"), listener());
        JSONArray signatures = sLast[0].getJSONObject("data").getJSONArray("signatures");
        assertEquals(2, signatures.length());
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(cert.getString("publicKey"), Base64.NO_WRAP)));
        String[] hashes = {"hash-a", "hash-b"};
        for (int i = 0; i < hashes.length; i++) {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(hashes[i].getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.decode(signatures.getString(i), Base64.NO_WRAP)));
        }
        // An empty hash list, an empty QR string and an openId that is not the certificate's own
        // all give status 1002.
        ywx.sign(activity, Collections.emptyList(), listener());
        assertEquals("1002", status());
        // A QR text carrying a single hash yields exactly one signature.
        ywx.qrDispose(activity, "bjca://sign?hash=h1", listener());
        assertEquals(1, sLast[0].getJSONObject("data").getJSONArray("signatures").length());
        ywx.qrDispose(activity, "", listener());
        assertEquals("1002", status());

        assertFalse(ywx.isPinExempt(activity));
        // keepPin makes the pin exempt; clearPin returns true and removes the exemption.
        ywx.keepPin(activity, 7, listener());
        assertTrue(ywx.isPinExempt(activity));
        assertTrue(ywx.clearPin(activity));
        assertFalse(ywx.isPinExempt(activity));

        ywx.signForSignAuto(activity, "someone-else", listener());
        assertEquals("1002", status());
        // Auto-sign turns on only for the certificate's own openId, and stopSignAuto with that id
        // turns it off again.
        ywx.signForSignAuto(activity, ywx.getOpenId(activity), listener());
        ywx.signAutoInfo(activity, listener());
        assertTrue(sLast[0].getJSONObject("data").getBoolean("signAuto"));
        ywx.stopSignAuto(activity, ywx.getOpenId(activity), listener());
        ywx.signAutoInfo(activity, listener());
        assertFalse(sLast[0].getJSONObject("data").getBoolean("signAuto"));

        ywx.alterFingerSignState(activity, FingerSignState.OPEN, listener());
        assertEquals(FingerSignState.OPEN, ywx.getFingerSignState(activity));
        ywx.drawStamp(activity, listener());
        assertTrue(ywx.getStampPic(activity).startsWith("iVBORw0KGgo"));

        // clearCert returns JSON with status 0. Afterwards no certificate exists, the openId is
        // empty, and signing gives status 1003.
        assertEquals("0", new JSONObject(ywx.clearCert(activity)).getString("status"));
        assertFalse(ywx.existsCert(activity));
        assertEquals("", ywx.getOpenId(activity));
        ywx.sign(activity, Collections.singletonList("hash-a"), listener());
        assertEquals("1003", status());
    }
}
