package com.alnolia.otp.android.mirae.multiid.network.data;

/**
 * The gateway's answer to a customer-code lookup.
 */
public class CustomerCodeResponse {
    private String retCode;
    private String name;
    private String imgSrc;
    private String ip;
    private String port;
    private String svcType;
    private String pushserviceyn;
    private String pushUrl;

    public String getRetCode() { return retCode; }
    public String getName() { return name; }
    public String getImgSrc() { return imgSrc; }
    public String getIp() { return ip; }
    public String getPort() { return port; }
    public String getSvcType() { return svcType; }
    public String getPushserviceyn() { return pushserviceyn; }
    public String getPushUrl() { return pushUrl; }
}
