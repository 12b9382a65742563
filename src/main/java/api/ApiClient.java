package api;

import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;
import com.alnolia.otp.android.mirae.multiid.network.data.Policy;
import com.alnolia.otp.android.mirae.multiid.network.data.PushResponse;
import com.alnolia.otp.android.mirae.multiid.network.data.SendTokenIdResponse;

import android.os.Handler;
import android.os.Looper;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The HTTP services the app calls: the MGW gateway (customer lookup, images, device policy), the push
 * server (token registration, push answers) and the time server.
 */
public interface ApiClient {

    static ApiClient create(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks on the main thread, as Retrofit does by itself only on a Dalvik VM
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiClient.class);
    }

    @GET("customer")
    Call<CustomerCodeResponse> requestCustomerCode(@Query("code") String customerCode, @Query("salt") String salt,
            @Query("signature") String signature);

    @GET
    Call<ResponseBody> downloadImage(@Url String imgSrc);

    @GET("policy")
    Call<Policy> getPolicy();

    @GET("time")
    Call<ResponseBody> getServerTime();

    @FormUrlEncoded
    @POST
    Call<SendTokenIdResponse> sendTokenId(@Url String url, @Field("serviceId") String serviceId,
            @Field("tokenId") String tokenId, @Field("format") String format, @Field("clientId") String clientId,
            @Field("osType") String osType);

    @FormUrlEncoded
    @POST
    Call<PushResponse> sendPushResult(@Url String url, @Field("tid") String tid, @Field("userId") String userId,
            @Field("otp") String otp, @Field("apikey") String apikey, @Field("format") String format,
            @Field("resultCode") String resultCode);
}
