/*
 * Background job queued for each data push; it does no work and reports success at once, so any
 * follow-up processing belongs in doWork.
 */
package com.alnolia.otp.android.mirae.multiid.fcm;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AnyOtpWork extends Worker{
    public AnyOtpWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        return new Result.Success();
    }
}
