package com.alnolia.otp.android.mirae.multiid.exception;

/**
 * Exception signaling that a user has attempted to use a rooted device
 */
public class RootingException extends Exception {
}
