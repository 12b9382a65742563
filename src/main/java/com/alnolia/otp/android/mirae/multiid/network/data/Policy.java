package com.alnolia.otp.android.mirae.multiid.network.data;

import java.util.ArrayList;

/**
 * The device policy the gateway hands out: when enabled and newer than the stored number, the listed
 * customers' names and images are refreshed.
 */
public class Policy {
    private String enable;
    private int number;
    private ArrayList<String> refreshCustomerCode;

    public String getEnable() { return enable; }
    public int getNumber() { return number; }
    public ArrayList<String> getRefreshCustomerCode() { return refreshCustomerCode; }

    @Override
    public String toString() {
        return "enable=" + enable + ", number=" + number + ", refreshCustomerCode=" + refreshCustomerCode;
    }
}
