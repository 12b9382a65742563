package com.alnolia.otp.android.mirae.multiid;

import app.fingerprint.FingerprintAuthFragment;

/**
 * The fingerprint dialog's host: through outer.activity it reaches the VerifyActivity that opened
 * the dialog (its ACTION, PIN fallback and result).
 */
public class PinVerifyHostImpl implements FingerprintAuthFragment.FingerprintAuthCallback {
    public final VerifyActivity.FingerprintKeyManager outer;

    public PinVerifyHostImpl(VerifyActivity.FingerprintKeyManager outer) {
        this.outer = outer;
    }
}
