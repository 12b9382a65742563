package policy;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnolia.otp.android.mirae.multiid.market.BuildConfig;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.network.data.Policy;
import com.google.gson.Gson;

import api.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Device policy from the MGW gateway: client.init() fetches it and stores it in the app prefs;
 * loadPolicy() gives back the stored one (null when none was stored yet).
 */
public class DeviceInitializer {

    private static final String PREF_NAME = "mirae_fido_otp";
    private static final String KEY_POLICY = "POLICY";

    public final PolicyClient client = new PolicyClient();

    public Policy loadPolicy() {
        String json = prefs().getString(KEY_POLICY, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, Policy.class);
    }

    static SharedPreferences prefs() {
        return OTPApp.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static class PolicyClient {

        public void init() {
            ApiClient.create(BuildConfig.MGW_URL).getPolicy().enqueue(new Callback<Policy>() {
                @Override
                public void onResponse(Call<Policy> call, Response<Policy> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        prefs().edit().putString(KEY_POLICY, new Gson().toJson(response.body())).commit();
                    }
                }

                @Override
                public void onFailure(Call<Policy> call, Throwable t) {
                }
            });
        }
    }
}
