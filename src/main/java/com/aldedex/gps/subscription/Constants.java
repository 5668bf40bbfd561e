package com.aldedex.gps.subscription;

public class Constants {
    /**
     * Public key string for the billing setup; it is a fixed compile-time constant.
     */
    public final static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    // Request code that the activity will pass to the IAB library when
    // calling purchase flow. It can be anything of your choosing; it will
    // be passed along
    // with the purchase result.
    public final static int REQUEST_CODE_PURCHASE = 1001;
}
