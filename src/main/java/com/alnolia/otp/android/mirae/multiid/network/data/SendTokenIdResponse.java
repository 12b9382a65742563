package com.alnolia.otp.android.mirae.multiid.network.data;

/**
 * The push server's answer to a token registration: returnCode "0000" on success, else msg says why.
 */
public class SendTokenIdResponse {
    private String returnCode;
    private String msg;

    public String getReturnCode() { return returnCode; }
    public String getMsg() { return msg; }
}
