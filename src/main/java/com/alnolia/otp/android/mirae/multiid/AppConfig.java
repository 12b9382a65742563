package com.alnolia.otp.android.mirae.multiid;

/** Values the customer-code lookup hands on: where images are stored and the OTP server's address. */
public class AppConfig {

	public static String imageDir;

	public static String serverIp;

	public static int serverPort;
}
