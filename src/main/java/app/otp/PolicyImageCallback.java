/*
 * Retrofit callback for downloading one image in a batch of policy images. On success it decodes
 * the body into a Bitmap and saves it in OtpDataManager.filesDir as a PNG. The PNG name comes from
 * the first four characters of the last path segment of the response's image source. Each save
 * adds one to the activity's shared policyCount. Once the count equals size, policyNumber is
 * committed to the app's private preferences. So the number is stored only after size successful
 * saves have been counted across the batch's callbacks.
 */
package app.otp;

import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnolia.otp.android.mirae.multiid.OTPGenerateActivity;
import com.alnolia.otp.android.mirae.multiid.OtpDataManager;
import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;

import util.ImageNameUtil;
import image.BitmapLoader;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PolicyImageCallback implements Callback<ResponseBody> {

    private final OTPGenerateActivity activity;
    private final CustomerCodeResponse response;
    private final int size;
    private final int policyNumber;

    public PolicyImageCallback(OTPGenerateActivity activity, CustomerCodeResponse response, int size, int policyNumber) {
        this.activity = activity;
        this.response = response;
        this.size = size;
        this.policyNumber = policyNumber;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
        // Progress is dismissed before any check, so an error response or empty body still clears
        // it.
        activity.dismissProgress();

        if (!res.isSuccessful() || res.body() == null) return;

        String imgSrc = response.getImgSrc();
        Bitmap bitmap = BitmapFactory.decodeStream(res.body().byteStream());

        String[] parts = imgSrc.split("/");
        // For an image source ending in "/abcd1234.jpg" the name is built from "abcd". A last
        // segment shorter than four characters makes substring throw.
        String fileName = ImageNameUtil.withExtension(parts[parts.length - 1].substring(0, 4), ".png");

        String directory = OtpDataManager.filesDir + "/";
        boolean isSaved = BitmapLoader.saveBitmap(directory + fileName, bitmap);

        // A failed save leaves policyCount unchanged, so this response cannot complete the batch.
        if (isSaved) {
            activity.policyCount++;

            if (activity.policyCount == size) {
                SharedPreferences.Editor editor = activity.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).edit();
                editor.putInt("POLICY_NUMBER", policyNumber);
                // commit writes synchronously before the callback returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.dismissProgress();
    }
}
