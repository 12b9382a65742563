package com.alnolia.otp.android.mirae.multiid;

import body.ImageResponseBody;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import api.ApiClient;
import call.ApiCall;
import call.ApiCallback;
import retrofit2.t_2;

public class TimeSync {

    private static final String PREF_NAME = "PREF";
    private static final String SERVER_TIME_GAP = "SERVER_TIME_GAP";

    public static long getServerTimeGap(){

        SharedPreferences sharedPreferences = OTPApp.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (!sharedPreferences.contains(SERVER_TIME_GAP)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(SERVER_TIME_GAP, 0L);
            editor.commit();
        }

        return sharedPreferences.getLong(SERVER_TIME_GAP, 0L);
    }

    public void syncServerTime(final TimeSyncCallback callback) {
        if(NetworkChecker.isConnected()){
            ApiClient.create("http://time.server.example/").getServerTime()
                    .enqueue(new ApiCallback<ImageResponseBody>() {

                        @Override
                        public void onFailure(ApiCall<ImageResponseBody> call, Throwable t) {
                            t.getMessage();
                            callback.onFailure();
                        }

                        @Override
                        public void onResponse(ApiCall<ImageResponseBody> call, t_2<ImageResponseBody> response) {
                            if(response.a()) {
                                try {
                                    InputStream is = response.b.byteStream();
                                    byte[] buf = new byte[Long.SIZE / Byte.SIZE];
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
                                    buffer.order(ByteOrder.BIG_ENDIAN);
                                    long serverTime = buffer.getLong();
                                    long clientTime = System.currentTimeMillis();
                                    long serverTimeGap = serverTime - clientTime;

                                    SharedPreferences sharedPreferences = OTPApp.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putLong(SERVER_TIME_GAP, serverTimeGap);
                                    editor.commit();

                                    String.format("serverTime[%d], clientTime[%d], gap[%d]", serverTime, clientTime, serverTimeGap);

                                    callback.onSuccess();
                                }catch (Exception e){
                                    callback.onFailure();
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
