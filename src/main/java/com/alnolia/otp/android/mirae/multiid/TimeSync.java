/*
 * Keeps the offset between a time server's clock and the device clock, in milliseconds, in the
 * "PREF" preferences. syncServerTime asks the server through ApiClient only when the network is
 * available and reads the first eight response bytes as a big-endian long. It stores server minus
 * device time and records the day of the sync, reporting every outcome through onSuccess or
 * onFailure. OtpGenerateTask adds getServerTimeGap to the device clock before computing a code.
 */
package com.alnolia.otp.android.mirae.multiid;

import com.alnolia.otp.android.mirae.multiid.market.BuildConfig;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import api.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimeSync {

    private static final String PREF_NAME = "PREF";
    private static final String SERVER_TIME_GAP = "SERVER_TIME_GAP";

    /**
     * When no gap is stored yet, writes 0 and commits it, so the first call and later unsynced
     * calls return 0.
     */
    public static long getServerTimeGap(){

        SharedPreferences sharedPreferences = OTPApp.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (!sharedPreferences.contains(SERVER_TIME_GAP)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(SERVER_TIME_GAP, 0L);
            editor.commit();
        }

        return sharedPreferences.getLong(SERVER_TIME_GAP, 0L);
    }

    /**
     * Server time is subtracted from System.currentTimeMillis, so it is taken as epoch
     * milliseconds. A server value of 1000500 against a device value of 1000000 stores 500, and
     * codes then use a clock 500 ms ahead.
     */
    public void syncServerTime(final TimeSyncCallback callback) {
        if(MiraeOtpClient.isNetworkAvailable()){
            ApiClient.create(BuildConfig.TIME_URL).getServerTime()
                    .enqueue(new Callback<ResponseBody>() {

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            callback.onFailure();
                        }

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if(response.isSuccessful()) {
                                try {
                                    InputStream is = response.body().byteStream();
                                    byte[] buf = new byte[Long.SIZE / Byte.SIZE];
                                    // A single read fills up to eight bytes; entries it does not
                                    // reach stay 0.
                                    is.read(buf);
                                    ByteBuffer wrapped = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
                                    byte[] buf2 = new byte[Long.SIZE / Byte.SIZE];

                                    for(int i = 0; i < (Long.SIZE / Byte.SIZE); i++) {
                                        buf2[i] = 0;
                                    }

                                    for(int i = 0; i < (Long.SIZE / Byte.SIZE); i++) {
                                        buf2[7 - i] = buf[7 - i];
                                    }

                                    ByteBuffer buffer = ByteBuffer.wrap(buf2);
                                    // Big-endian makes the first received byte the most
                                    // significant of the long.
                                    buffer.order(ByteOrder.BIG_ENDIAN);
                                    long serverTime = buffer.getLong();
                                    long clientTime = System.currentTimeMillis();
                                    long serverTimeGap = serverTime - clientTime;

                                    SharedPreferences sharedPreferences = OTPApp.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putLong(SERVER_TIME_GAP, serverTimeGap);
                                    editor.commit();
                                    // every successful sync counts as today's (PushManager.isTimeSynced)
                                    OTPApp.getAppContext().getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).edit()
                                            .putString("TIME_SYNC_DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();

                                    callback.onSuccess();
                                }catch (Exception e){
                                    callback.onFailure();
                                }finally {
                                    // Runs after both the success and the exception path, so the
                                    // response body is released either way.
                                    response.body().close();
                                }
                            }else{
                                callback.onFailure();
                            }
                        }
                    });
        }else{
            callback.onFailure();
        }
    }

    public interface TimeSyncCallback {

        void onSuccess();

        void onFailure();
    }
}
