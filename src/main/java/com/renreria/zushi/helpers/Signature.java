package com.renreria.zushi.helpers;

import android.util.Base64;

import com.renreria.zushi.api.HttpRequest;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request's canonical text (see Utilities.createSignature) with HMAC-SHA256, keyed by the
 * app key, in Base64.
 */
public class Signature {

    private static final String ALGORITHM = "HmacSHA256";

    public static String calculateHMAC(String data) throws Exception {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(String.valueOf(HttpRequest.appKey).getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
