package com.melritia.libuic8.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Test {
    /**
     * Returns the HMAC-SHA1 of value under key as 40 lowercase hex characters. Both strings are
     * converted to bytes with the platform default charset, and any failure is rethrown unchecked.
     */
    public static String hmacSha1(String value, String key) {
        try {
            // Get an hmac_sha1 key from the raw key bytes
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey =  new SecretKeySpec(keyBytes, "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            // Convert raw bytes to Hex
            byte[] hexBytes = new Hex().encode(rawHmac);

            //  Covert array of Hex bytes to a String
            return new String(hexBytes, "UTF-8");
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }


public static void main(String []args){
    String str = hmacSha1("Auditor", "YOUR_HMAC_KEY");
    System.out.println("hmacSha1:"+str);
}
}
