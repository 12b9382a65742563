package com.alnolia.otp.android.mirae.multiid.network.data;

/**
 * The push server's answer to a push result; the app reads only that one came back.
 */
public class PushResponse {
    private String returnCode;
    private String msg;
}
