/*
 * Verifies a store purchase by checking an RSA signature over the UTF-8 bytes of the purchase data
 * with the app's public key.
 */
package com.calvozo.twistedate;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks in-app purchase data against its signature with the app's public key (SHA1withRSA, the
 * key base64-encoded X.509).
 */
public class Purchases {
    /**
     * The app's public key from the store console. None is shipped with this build, so no purchase
     * verifies.
     */
    private static final String PUBLIC_KEY = "";

    public static boolean verifyPurchase(String data, String signature) {
        // Null or empty data, signature or key return false before any crypto work.
        if (data == null || data.isEmpty() || signature == null || signature.isEmpty() || PUBLIC_KEY.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded on every call; a malformed key or signature throws and the catch
            // turns it into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
