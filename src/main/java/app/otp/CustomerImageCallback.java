/*
 * Handles the image download that follows a successful customer-code lookup, which arrives here as
 * the stored lookup response. Once the image is decoded and saved, the lookup's server address and
 * details are copied into AppConfig and the activity. The service type then picks the next screen,
 * and the entered code, name and image file name are passed as extras. A missing body or a failed
 * save shows the download-error message.
 */
package app.otp;

import okhttp3.ResponseBody;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnolia.otp.android.mirae.multiid.AppConfig;
import com.alnolia.otp.android.mirae.multiid.CustomerCodeinputActivity;
import com.alnolia.otp.android.mirae.multiid.IdinputActivity;
import com.alnolia.otp.android.mirae.multiid.QrCodeActivity;
import com.alnolia.otp.android.mirae.multiid.SelectTypeActivity;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;

public class CustomerImageCallback implements retrofit2.Callback<ResponseBody> {
    public final CustomerCodeinputActivity activity;
    public final CustomerCodeResponse response;

    public CustomerImageCallback(CustomerCodeinputActivity activity, CustomerCodeResponse response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
        // Loading is hidden first, so every outcome below, success or error, leaves the spinner
        // gone.
        activity.dismissLoading();

        if (response.isSuccessful()) {

            ResponseBody resBody = response.body();
            if (resBody != null) {
                // this.response is the earlier lookup result, not the retrofit response parameter
                // that has the same name.
                String imgSrc = this.response.getImgSrc();
                Bitmap bitmap = BitmapFactory.decodeStream(resBody.byteStream());
                // The decode has already read the stream, so the body is closed before saving.
                resBody.close();
                String imageName = activity.imageNameFor(imgSrc);
                // The path is AppConfig.imageDir joined to the activity's name for the image
                // source: dir "/x" and name "a.png" give "/x/a.png".
                boolean isSaved = image.BitmapLoader.saveBitmap(AppConfig.imageDir + "/" + imageName, bitmap);
                if (isSaved) {
                    // 초기화
                    AppConfig.serverIp = this.response.getIp();
                    // parseInt throws NumberFormatException if the port text is not a decimal
                    // integer, and nothing here catches it.
                    AppConfig.serverPort = Integer.parseInt(this.response.getPort());

                    // The lookup's name, image file name, service type and push flag are kept on the
                    // screen.
                    activity.customerName = this.response.getName();
                    activity.imageName = imageName;
                    activity.svcType = this.response.getSvcType();
                    activity.pushServiceYn = this.response.getPushserviceyn();

                    // pushUrl is refreshed only when the flag is exactly "Y"; otherwise it keeps
                    // any earlier value, but it is not put into the extras below.
                    if ("Y".equals(activity.pushServiceYn))
                        activity.pushUrl = this.response.getPushUrl();

                    // With no service type, the values set above remain and no screen opens.
                    if (activity.svcType == null)
                        return;

                    else if (activity.svcType.equals("Q")) {
                        // Type Q opens the QR screen; arg1 marks a first login and arg2 carries
                        // the entered code.
                        Intent i = new Intent(activity, QrCodeActivity.class);
                        i.putExtra("arg1", "firstLogin");
                        i.putExtra("arg2", activity.codeInput.getText().toString());
                        i.putExtra("arg3", activity.customerName);
                        i.putExtra("arg4", activity.imageName);

                        if ("Y".equals(activity.pushServiceYn))
                            i.putExtra("PUSH_URL", activity.pushUrl);

                        activity.startActivity(i);
                    } else if (activity.svcType.equals("G")) {
                        // Type G opens id input, whose ActivationTask later reads arg2 and
                        // PUSH_URL back from these extras.
                        Intent i = new Intent(activity, IdinputActivity.class);
                        i.putExtra("arg1", "firstLogin");
                        i.putExtra("arg2", activity.codeInput.getText().toString());
                        i.putExtra("arg3", activity.customerName);
                        i.putExtra("arg4", activity.imageName);

                        if ("Y".equals(activity.pushServiceYn))
                            i.putExtra("PUSH_URL", activity.pushUrl);

                        activity.startActivity(i);
                    } else if (activity.svcType.equals("B")) {
                        Intent i = new Intent(activity, SelectTypeActivity.class);
                        i.putExtra("arg1", "firstLogin");
                        i.putExtra("arg2", activity.codeInput.getText().toString());
                        i.putExtra("arg3", activity.customerName);
                        i.putExtra("arg4", activity.imageName);
                        // Only type B adds arg5, a second copy of the entered code.
                        i.putExtra("arg5", activity.codeInput.getText().toString());

                        if ("Y".equals(activity.pushServiceYn))
                            i.putExtra("PUSH_URL", activity.pushUrl);

                        activity.startActivity(i);
                    }
                    // Reached for Q, G, B and any other non-null type alike, so svcType is cleared
                    // even when no screen opened.
                    activity.svcType = null;
                    return;
                }
            }
            // Reached when the body is null or the bitmap could not be saved.
            activity.showMessage(activity.getString(R.string.msg_err_img_download));

        } else {
            // Any non-2xx HTTP status ends here.
            activity.showMessage(activity.getString(R.string.msg_err_img_download));
        }
    }

    @Override
    public void onFailure(
            retrofit2.Call<ResponseBody> call,
            Throwable t) {
        activity.dismissLoading();
        // Covers transport and conversion errors; a null message is printed as "null" by string
        // concatenation.
        activity.showMessage("CI : " + t.getMessage());
    }
}
