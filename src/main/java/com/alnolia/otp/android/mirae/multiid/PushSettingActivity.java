/*
 * Push-notification settings screen. Each time it resumes it checks whether the app may post
 * notifications and shows a prompt layout only when it may not. The prompt's button opens the
 * system app-details page; API 24 and up are checked through NotificationManager, and older
 * platforms through a reflective app-op query. A second row signs and sends a customer-code
 * request for the default user's customer code and hands the reply to PushSettingCallback together
 * with this activity.
 */
package com.alnolia.otp.android.mirae.multiid;

import com.alnolia.otp.android.mirae.multiid.market.BuildConfig;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;

import api.ApiClient;
import util.HexUtil;
import util.PinHasher;
import compat.NotificationChecker;
import retrofit2.Call;
import app.otp.LoadingDialog;
import app.otp.PushSettingCallback;
import app.otp.TokenInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushSettingActivity extends BaseActivity implements android.view.View.OnClickListener {
	public static final int DEFAULT_FLAG = 0;
	
	public TextView titleView;
	public LinearLayout notiLayout;
	public LoadingDialog progressDialog;
	public String savedOwner = null;
	public String savedPin = null;
	/**
	 * Customer code taken from the default user's image name, set when the setting row is tapped.
	 */
	public String imageName = null;
	/**
	 * Default user id read when the setting row is tapped.
	 */
	public String ownerId = null;
	// From the customer-code reply: push service on ("Y") and the push server's URL.
	public String pushServiceYn = null;
	public String pushUrl = null;
	
	@Override
    public boolean usesKillReceiver() {
	    return false;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_setting);

		Button menuButton = findViewById(R.id.titlebar_menuBtn);
		menuButton.setVisibility(View.GONE);		

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Title size is derived from the screen width in pixels, so it is set in raw pixel units.
		float iFontSize = OTPApp.scale(metrics.widthPixels, 36);

		titleView = findViewById(R.id.main_title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iFontSize);
		titleView.setText(R.string.menu_setting_noti);

		notiLayout = findViewById(R.id.layout_noti);

		Button confirmButton = findViewById(R.id.btn_noti);
		confirmButton.setOnClickListener(this);

		RelativeLayout enrollLayout = findViewById(R.id.layout_noti_setting);
		enrollLayout.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Notifications count as enabled unless a check proves otherwise.
		boolean flag = true;

		NotificationChecker checker = new NotificationChecker(this);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){		
			flag = checker.notificationManager.areNotificationsEnabled();
		}
		else
		{
			// Older platforms: query the hidden OP_POST_NOTIFICATION app-op through reflection
			AppOpsManager mAppOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);	
			ApplicationInfo appInfo = getApplicationInfo();
			String pkg = getApplicationContext().getPackageName();
			int uid = appInfo.uid;
			
			try {
				Class<?> appOpClazz =  Class.forName(AppOpsManager.class.getName());
		    	Method opPostNotificationValue = appOpClazz.getMethod("checkOpNoThrow", new Class[] {int.class, int.class, String.class});
		    	Field opPostNotification = appOpClazz.getDeclaredField("OP_POST_NOTIFICATION");
		    	// Reading a static field ignores the object argument, so passing Integer.class
		    	// still returns the op constant.
		    	int value = (Integer)opPostNotification.get(Integer.class);
		    	
		    	// checkOpNoThrow returns 0 when the op is allowed, so any other mode marks
		    	// notifications as disabled.
		    	flag = ((Integer)opPostNotificationValue.invoke(mAppOps, new Object[] {value, uid, pkg }) == 0);
			} 
		    catch (ClassNotFoundException e) {
		    	// Any reflection failure is treated as enabled, which hides the prompt rather than
		    	// showing it wrongly.
		    	flag = true;
		    }
		    catch (NoSuchMethodException e) {
		    	flag = true;
		    }
		    catch (NoSuchFieldException e) {
		    	flag = true;
		    }
		    catch (InvocationTargetException e) {
		    	flag = true;
		    }
		    catch (IllegalAccessException e) {
		    	flag = true;
		    }
		    catch(RuntimeException e) {
		    	flag = true;
		    }
		}

		if(!flag) {
			notiLayout.setVisibility(View.VISIBLE);
		} else {
			notiLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_noti :
			// Opens this package's app-details settings, where the user can turn notifications on;
			// onResume re-checks when the user returns.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   		    Uri uri = Uri.fromParts("package", getPackageName(), null);
   		    intent.setData(uri);
   		    startActivity(intent);
			break;
		case R.id.layout_noti_setting :
			final OTPApp miraeApp = (OTPApp)getApplicationContext();
			ownerId = miraeApp.getDefaultId();

			String cname = miraeApp.getDefaultCname();
			TokenInfo p = miraeApp.findUser(ownerId, cname);
			String img_name = p.imgName;
			// Nothing is sent when the default user has no image name.
			if(img_name != null) {
				final String customer_code = imageName = img_name.replaceAll(".png", "");
					// Same five-digit salt as elsewhere, e.g. 427 becomes "00427", combined with
					// the code by PinHasher and signed as Base64 of the lower-case SHA-1 hex.
					int number = (int)(Math.random() * 100000.0);
					final String salt = String.format("%05d", number);
					final String msg = PinHasher.hash(customer_code, salt, "YOUR_API_SIGN_KEY");
					String signature = null;
					try {
						MessageDigest sha = MessageDigest.getInstance("SHA-1");
						sha.update(msg.getBytes());
						byte[] sha1Bytes = sha.digest();
						signature = Base64.encodeToString(HexUtil.toHex(sha1Bytes).toLowerCase().getBytes(), Base64.NO_WRAP);
					}
					catch(NoSuchAlgorithmException ex) {
						ex.printStackTrace();
					}

					// Offline, only an alert is shown and no progress dialog or request is
					// started.
					if(!MiraeOtpClient.isNetworkAvailable()) {
						showAlert(getString(R.string.msg_unavailable_network));
					} else {
						showProgress();
						Call<CustomerCodeResponse> apicall = ApiClient.create(BuildConfig.MGW_URL).requestCustomerCode(customer_code, salt, signature);
						apicall.enqueue(new PushSettingCallback(this));
					}
			}
			break;
		}
	}
	
	public void showAlert(String msg) {
		MessageDialog alertDialog = new MessageDialog(this);
		alertDialog.showOkMessage
		(msg, getString(android.R.string.ok), null);
		alertDialog.show();
	}

	public void showProgress() {
		// A new dialog is created only when none is showing, so repeated taps do not stack
		// dialogs.
		if(progressDialog==null || !progressDialog.isShowing()) {
			progressDialog = new LoadingDialog(this, 0x10000 * (DEFAULT_FLAG), null);
			progressDialog.setCancelable(false);
		    progressDialog.show();
		}
	}
	
	public void dismissProgress() {
		if(progressDialog == null) return;
		progressDialog.dismiss();
	}
}
