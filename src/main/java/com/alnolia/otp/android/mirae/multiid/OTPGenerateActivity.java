/*
 * Shows the current one-time code for the selected user, counts down to the next code, and can
 * return the code to a pending push request. Each resume checks that a PIN is held and hands
 * owner, PIN and customer name to OtpDataManager.executeOtpTask. Its ResultCallback shows the
 * code, may auto-reply to the push, then restarts a one-second Timer and positions the loading
 * icon from the server-corrected second. Creation also loads a stored policy; when the policy
 * number is newer, it requests fresh customer names and images for stored customer codes through
 * signed API calls. The timer is stopped on pause and destroy, and is started again only from
 * ResultCallback.
 */
package com.alnolia.otp.android.mirae.multiid;

import com.alnolia.otp.android.mirae.multiid.market.BuildConfig;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;
import com.alnolia.otp.android.mirae.multiid.network.data.Policy;

import api.ApiClient;
import util.HexUtil;
import util.PinHasher;
import retrofit2.Call;
import retrofit2.Callback;
import image.BitmapLoader;
import policy.DeviceInitializer;
import prefs.AuthPrefs;
import push.PushData;
import push.PushDecryptor;
import push.PushManager;
import app.otp.BundleHandler;
import app.otp.LoadingDialog;
import app.otp.LoadingIconUpdater;
import app.otp.OtpTextUpdater;
import app.otp.OtpTimerTask;
import app.otp.PolicyImageCallback;
import app.otp.TokenInfo;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Response;

public class OTPGenerateActivity extends BaseActivity implements DialogInterface.OnDismissListener {
	/**
	 * Multiplied by 0x10000 in showProgress, so with 0 the LoadingDialog receives a flag of 0.
	 */
	public static final int DEFAULT_FLAG = 0;
	/**
	 * Request code for MenuActivity; onActivityResult checks only the result code (201), not this
	 * value.
	 */
	private static final int ACT_REQUEST = 100;

	public ViewGroup rootView;

	public TextView otpNumView;
	public TextView serialValueView;
	public TextView idValueView;
	public TextView remainTimeView;
	public ImageView remainImageView;
	public ImageView ciImageView;

	public Button menuButton;
	public Button idButton;
	public Button timeSyncButton;
	public Button sendOtpButton;
	public Button helpButton;
	public Button copyOtpButton;
	public Button prevButton;

	public DeviceInitializer policyStore;
	
	/**
	 * Set from the "OTP_NUM" bundle entry by ResultCallback and read by the copy dialog and
	 * replyOtp; it stays null until the first callback.
	 */
	public String otpNum;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper,
	 * which is how callback work reaches the views.
	 */
	public Handler handler = new Handler();
	/**
	 * The only running timer; ResultCallback cancels the previous one before assigning a new one.
	 */
	public Timer refreshTimer;
	public LoadingDialog progressDialog;

	public int refreshInterval = 1000;

	public int counter = 0;

	/**
	 * Reset to zero before each batch of fetchCustomerName calls in applyPolicy.
	 */
	public int policyCount = 0;
	
	public ClickListener clickListener = new ClickListener();
	/**
	 * Dispatches by view identity against the button fields assigned in onCreate, so it does
	 * nothing for views not stored in those fields.
	 */
	public class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v==menuButton) {
				startActivityForResult(new Intent(OTPGenerateActivity.this, MenuActivity.class), ACT_REQUEST);
			}
			else if(v==idButton) {
				startActivity(new Intent(OTPGenerateActivity.this, IdListActivity.class));
			}
			else if(v==timeSyncButton) {
				MessageDialog alertDialog = new MessageDialog(OTPGenerateActivity.this);
				alertDialog.showOkMessage(getString(R.string.time_sync_alert), getString(android.R.string.ok), new TimeSyncCallback(OTPGenerateActivity.this));
				alertDialog.show();
			}
			else if(v==copyOtpButton) {
				MessageDialog d = new MessageDialog(OTPGenerateActivity.this);
				d.setCancelable(false);
				d.showOkMessage(getString(R.string.copyClipboard, otpNum), getString(android.R.string.ok), new CopyOtpCallback(OTPGenerateActivity.this));
				d.show();
			}
			else if(v==helpButton) {
				startActivity(new Intent(OTPGenerateActivity.this,HelpActivity.class));
			}
			else if(v==sendOtpButton) {
				// With a pending push the code is sent back (replyOtp finishes the screen when it
				// succeeds); without one the button just closes the screen.
				PushData notiData = PushManager.getInstance().pushData;
				if(notiData != null) {
					replyOtp(OTPGenerateActivity.this);
				}
				else {
					finish();
				}
			}
		}
	}


	@Override
    public boolean usesKillReceiver() {
	    return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme name stored in AuthPrefs is resolved to a style resource id at run time; it
		// must be applied before setContentView for the views to pick it up.
		int iThemeId = getResources().getIdentifier(AuthPrefs.getBackgroundColor(this), "style", getPackageName());
		setTheme(iThemeId);
		
		policyStore = new DeviceInitializer();
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and attached later by setContentView, after all views have
		// been looked up and sized.
		rootView = (ViewGroup)inflater.inflate(R.layout.new_generate_otp, null);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		copyOtpButton = rootView.findViewById(R.id.copyOtpBtn);
		copyOtpButton.setOnClickListener(clickListener);
		prevButton = rootView.findViewById(R.id.prevBtn);
		
		Button titlebar_menuBtn = rootView.findViewById(R.id.titlebar_menuBtn);
		titlebar_menuBtn.setVisibility(View.INVISIBLE);
		
		prevButton.setVisibility(View.INVISIBLE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int sw = metrics.widthPixels;
		otpNumView = rootView.findViewById(R.id.otpNum);
		// Cleared here and again after the check in onResume, so only a flag set while this screen
		// is alive sends the user to IdListActivity.
		OtpDataManager.isVerified = false;
		
		// Text sizes are computed from the screen width in pixels through OTPApp.scale, so they
		// are applied in raw pixel units.
		otpNumView.setTextSize
		(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(sw, 120));
		
		menuButton = rootView.findViewById(R.id.menuBtn);
		menuButton.setOnClickListener(clickListener);
		
		idButton = rootView.findViewById(R.id.idBtn);
		idButton.setOnClickListener(clickListener);
		
		timeSyncButton = rootView.findViewById(R.id.timeSyncBtn);
		timeSyncButton.setOnClickListener(clickListener);
		
		sendOtpButton = rootView.findViewById(R.id.btn_sendotp);
		sendOtpButton.setOnClickListener(clickListener);

		helpButton = rootView.findViewById(R.id.helpBtn);
		helpButton.setOnClickListener(clickListener);
		
		idValueView = rootView.findViewById(R.id.idValTxt);
		serialValueView = rootView.findViewById(R.id.serialValTxt);
		remainTimeView = rootView.findViewById(R.id.remainTimeTxt);
		idValueView.setTextSize
		(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(sw, 20));

		serialValueView.setTextSize
		(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(sw, 20));

		remainTimeView.setTextSize
		(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(sw, 20));

		remainTimeView.setText(getText(R.string.remain_time));

		remainImageView = rootView.findViewById(R.id.remainImage);
		ciImageView = rootView.findViewById(R.id.ciImageView);

		setContentView(rootView);

		// Runs after setContentView because applyPolicy can open a progress dialog; any error
		// while loading or applying the policy is ignored and the screen still opens.
		try {
			Policy po = policyStore.loadPolicy();
			if(po != null) {
				applyPolicy(po);
			}
		} catch(Exception exx) {
		}
	}
	
	/**
	 * Adds the server gap to the local clock and takes the seconds field, e.g. a gap of 2500 ms at
	 * a local 12:00:58.000 gives 12:01:00.500 and returns 0.
	 */
	public final int getServerSecond() {
		Calendar sys = Calendar.getInstance(); 
		long offset = TimeSync.getServerTimeGap() + System.currentTimeMillis();
		sys.setTimeInMillis(offset);
		return sys.get(Calendar.SECOND);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelled so OtpTimerTask no longer fires against a destroyed activity.
		if(refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	} 
	
	@Override
	public void onBackPressed() {
		finishAllActivities();
	}
	
	@Override
	public void onResume() {
		// Without a PIN this opens EntryActivity and finishes, but the rest of onResume still
		// runs.
		verifyOwner();

		String customerName = "";
		String userId = "";
		String serialString = "";

		// Null fields fall back to empty strings, so the label can read " | " when nothing is
		// stored.
		if(OtpDataManager.customerName != null)
			customerName = OtpDataManager.selectLocalizedName(OtpDataManager.customerName.trim());
		
		if(OtpDataManager.userId != null)
			userId = OtpDataManager.userId.trim();
		
		if(OtpDataManager.serialNumber != null)
			serialString = OtpDataManager.serialNumber.trim();
		
		idValueView.setText(userId +" | "+ customerName);
		serialValueView.setText(getString(R.string.serial_number, serialString));

		// The stored image is decoded only if the file exists; a missing or undecodable file
		// leaves the current image unchanged.
		if (OtpDataManager.filesDir != null && OtpDataManager.imageName != null) {
			File imgFile = new File(OtpDataManager.filesDir + "/" + OtpDataManager.imageName);
			if (imgFile.exists()) {
				Bitmap myBitmap = BitmapLoader.decodeFile(OtpDataManager.filesDir + "/" + OtpDataManager.imageName);
				if (myBitmap != null) {
					Drawable d = new BitmapDrawable(myBitmap);
					ciImageView.setImageDrawable(d);
				}
			}
		}
		super.onResume();

		sendActivatedBroadcast();
		
		if(OtpDataManager.isVerified) {
			startActivity(new Intent(OTPGenerateActivity.this, IdListActivity.class));
		}
		
		OtpDataManager.isVerified = false;

		// The send button is shown only when a pending push request belongs to the current owner
		boolean flag = false;
		PushData data = PushManager.getInstance().pushData;
		if(data != null) {
			// exactIdMatch chooses between case-sensitive and case-insensitive comparison, e.g.
			// "Abc" matches "abc" only when it is false; a mismatch leaves flag false.
			if(data.exactIdMatch ? !data.companyId.equals(userId) : !data.companyId.equalsIgnoreCase(userId)) {
			}
			else {
				flag = true;
			}
		}

		if(flag) {
			sendOtpButton.setVisibility(Button.VISIBLE);
			sendOtpButton.setText(R.string.btn_send_otp);
		}
		else {
			sendOtpButton.setVisibility(Button.GONE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Sizes the image from the laid-out row height: height is two thirds and width 1.9 times
		// that, e.g. a 90 px row gives 90/3*2 = 60 and 60*19/10 = 114.
		int lineHeight = ((LinearLayout)rootView.findViewById(R.id.linear_layout_1)).getHeight();
		ViewGroup.LayoutParams params = ciImageView.getLayoutParams();
		params.height = lineHeight / 3 * 2;
		params.width = params.height * 19 / 10;
		ciImageView.setLayoutParams(params);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 201 from MenuActivity closes this screen as well.
		if(resultCode == 201) {
			finish();
		}
	}
	

	/**
	 * Synchronized on the activity, the same monitor used by ResultCallback's runnable and
	 * stopRefreshTimer.
	 */
	public final synchronized void verifyOwner() {
		Bundle bundle = new Bundle();
		if(OtpDataManager.pinCode == null) {
			startActivity(new Intent(this, EntryActivity.class));
			finish();
		}
		else {
			bundle.putString("OWNER", OtpDataManager.userId);
			bundle.putString("PIN", OtpDataManager.pinCode);
			bundle.putString("CNAME", OtpDataManager.customerName);
			OtpDataManager.executeOtpTask(bundle, new ResultCallback());
		}
	}
	
	public class ResultCallback implements BundleHandler {
		@Override
		public void handleBundle(Bundle bundle) {
			if(bundle != null) {
      			// A null bundle skips the code update, but the countdown timer below is still
      			// restarted.
      			otpNum =  bundle.getString("OTP_NUM");
				handler.post(new OtpTextUpdater(OTPGenerateActivity.this, otpNum));
				PushData notiData = PushManager.getInstance().pushData;
				if(notiData != null) {
					if(notiData.autoReply) {
						replyOtp(OTPGenerateActivity.this);
					}
				}
			}
			
			// Timer setup is posted to the handler and guarded by the activity monitor, so the
			// stop-and-recreate sequence cannot interleave with another restart.
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized(OTPGenerateActivity.this) {
						stopRefreshTimer();
						int iInitialPos = getServerSecond();
						int totalSec = 60;
						int resultSec = 0;

						// createTime selects the code period: "1" gives 30 s, "2" gives 15 s,
						// anything else gives 60 s.
						if(OtpDataManager.createTime.equals("1"))
							totalSec = 30;
						else if(OtpDataManager.createTime.equals("2"))
							totalSec = 15;
						else
							totalSec = 60;
						
						// Seconds left in the current period, e.g. 30 s period at server second 47
						// gives (60-47)%30 = 13; at second 0 it gives 0.
						resultSec = (60-iInitialPos) % totalSec;
						// The period is split into six icon steps; with 30 s each step is 5 s.
						float secInterval = totalSec/6f;
						
						int iPos=1;
						// Picks the first step whose bound reaches resultSec, e.g. 13 passes 5 and
						// 10 but not 15, giving 3; since resultSec is below the period, iPos stays
						// between 1 and 6.
						while(iPos < 7) {
							if(resultSec > secInterval*iPos) {
								iPos++;
							}else {
								break;
							}
						}

						handler.post(new LoadingIconUpdater(OTPGenerateActivity.this, resultSec, iPos));
						try {
							// The first tick comes after one second and then every refreshInterval
							// ms; any scheduling failure cancels the timer.
							TimerTask tt = new OtpTimerTask(OTPGenerateActivity.this);
							refreshTimer = new Timer();
							refreshTimer.scheduleAtFixedRate(tt, 1000, refreshInterval);
						}
						catch(Exception exx) {
							stopRefreshTimer();
						}
					}
				}
			});
		}
	}

	/**
	 * Not time-synced reports "0008". Otherwise the code is encrypted with AES/CBC and sent as
	 * Base64 in a what-1000 message carrying "0000" to the request's replyTo messenger. An
	 * encryption failure reports "0007" instead.
	 */
	public static void replyOtp(OTPGenerateActivity context) {
		boolean sent = false;

		PushManager manager = PushManager.getInstance();
		if(manager != null) {
			String otp = context.otpNum;
			// Reporting either error code also counts as handled and finishes the screen; only a
			// RemoteException from the messenger leaves sent false and shows the toast.
			sent = true;
			if(!manager.isTimeSynced()) {
				manager.sendResult("0008");
			} else {
				String keyStr = manager.pushData.mobileToken;
				String strBuf = null;
				try {
					// The token's default-charset bytes serve as both key and IV, so only a
					// 16-byte token passes init; any other length throws here and leads to "0007".
					byte[] baKey = keyStr.getBytes();
					Cipher rcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					SecretKeySpec mSkeySpec = new SecretKeySpec(baKey, "AES");
					IvParameterSpec ivSpec = new IvParameterSpec(baKey);
					rcipher.init(Cipher.ENCRYPT_MODE, mSkeySpec, ivSpec);
					byte[] enc = rcipher.doFinal(otp.getBytes("UTF-8"));
					strBuf = Base64.encodeToString(enc, 0);
	                } catch (Exception e){
	        			e.printStackTrace();
	                }
				if(strBuf == null) {
					manager.sendResult("0007");
				} else {
					Message msg = Message.obtain(null, 1000);
					Bundle data = new Bundle();
					data.putString("retCode", "0000");
					data.putString("respOtp", strBuf);
					msg.setData(data);
					try {
						PushManager.request.message.replyTo.send(msg);
						// The pending request is cleared only after a successful send; on
						// RemoteException it remains.
						PushManager.clear();
						sent = true;
					} catch (RemoteException e) {
						sent = false;
					}
				}
			}
		}

		if(sent) {
			context.finish();
		}
		else {
			Toast.makeText(context, "Send Fail!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancels without clearing the reference; calling Timer.cancel again on a cancelled timer has
	 * no effect, so repeated stops are harmless.
	 */
	public synchronized void stopRefreshTimer() {
		try {
			if(refreshTimer != null) {
				refreshTimer.cancel();
			}
		}
		catch(Exception exx) {
		}
	}

	public void showProgress() {
		// A new dialog is created only when none is showing, so nested calls in fetchCustomerName
		// do not stack dialogs.
		if(progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new LoadingDialog(this, 0x10000 * (DEFAULT_FLAG), null);
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(this);
			progressDialog.show();
		}
	}
	
	public void dismissProgress() {
		if(progressDialog == null) return;
		progressDialog.dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	}
	
	/**
	 * Requests the name for one customer code; on "ME0000" it stores the name, updates the current
	 * user if that user's image matches the code, and downloads the image through
	 * PolicyImageCallback with the policy count and number.
	 */
	public final void fetchCustomerName(final String customer_code, final int number, final int policy_count) {
		showProgress();
		// Five-digit zero-padded salt, e.g. a random 0.00427 gives 427 and "00427".
		final String salt = String.format("%05d", (int)(Math.random() * 100000.0));
		final String msg = PinHasher.hash(customer_code, salt, "YOUR_API_SIGN_KEY");
		String signature = null;
		// Request signature: lower-case hex of the SHA-1 digest, Base64 encoded
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(msg.getBytes());
			byte[] sha1Bytes = sha.digest();

			String json_sign_str = HexUtil.toHex(sha1Bytes);

			signature = Base64.encodeToString(json_sign_str.toLowerCase().getBytes(), Base64.NO_WRAP);
		}
		catch(NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		// If SHA-1 is unavailable the signature stays null and the request is still sent.
		Call<CustomerCodeResponse> apicall = ApiClient.create(BuildConfig.MGW_URL).requestCustomerCode(customer_code, salt, signature);
		apicall.enqueue(new Callback<CustomerCodeResponse>() {
			@Override
			public void onResponse(Call<CustomerCodeResponse> call, Response<CustomerCodeResponse> response) {
				dismissProgress();
				if(response.isSuccessful()) {
					final CustomerCodeResponse cresp = response.body();
					if(cresp != null) {
						if(cresp.getRetCode().equals("ME0000")) {
							OTPApp miraeApp = (OTPApp)OTPApp.getAppContext();
							String id = miraeApp.getDefaultId();
							String cname = miraeApp.getDefaultCname();
							TokenInfo p = miraeApp.findUser(id, cname);
							// Strips ".png" so the image name can be compared with the customer
							// code, e.g. "A123.png" gives "A123".
							String img_name = p.imgName.replaceAll(".png", "");
							boolean changeName = miraeApp.setUserName(customer_code, cresp.getName());
							if(changeName) {
								if(img_name.equals(customer_code)) {
									OtpDataManager.customerName = cresp.getName();
									miraeApp.setDefaultUser(id, cresp.getName());
								}
								showProgress();
								ApiClient.create(BuildConfig.MGW_URL).downloadImage(cresp.getImgSrc())
										.enqueue(new PolicyImageCallback(OTPGenerateActivity.this, cresp, policy_count, number));
							}
						}
					}
				}
			}

			@Override
			public void onFailure(Call<CustomerCodeResponse> call, Throwable t) {
				dismissProgress();
			}
		});
	}
	
	/**
	 * Keeps, in input order and with duplicates, the policy codes that are among the stored ids;
	 * on any exception it returns what was collected so far, possibly an empty list.
	 */
	public final ArrayList<String> filterStoredIds(ArrayList<String> policies) {
		ArrayList<String> filtered = new ArrayList<String>();

		try {

			OTPApp miraeApp = (OTPApp)OTPApp.getAppContext();
			List<String> keep_Ids = miraeApp.getAllStoredIds();

			for(String s: policies) {
				if(keep_Ids.contains(s)) {
					filtered.add(s);
				}
			}
		}
		catch(Exception exx) {
		}
		return filtered;
	}

	/**
	 * Acts only on an enabled ("Y") policy whose number exceeds the saved POLICY_NUMBER, e.g.
	 * saved 3 and policy 4 proceeds, while policy 3 is skipped.
	 */
	public final void applyPolicy(Policy po) {
		try {
			String policyEnabled = po.getEnable();
			int policyNumber = po.getNumber();
			SharedPreferences settings = getSharedPreferences("mirae_fido_otp", MODE_PRIVATE);
			int savedNumber = settings.getInt("POLICY_NUMBER", 0);
			if(policyEnabled != null) {
				if(policyEnabled.equals("Y") && policyNumber > savedNumber) {
					ArrayList<String> refreshes = po.getRefreshCustomerCode();
					ArrayList<String> accept = filterStoredIds(refreshes);
					int policy_count = accept.size();

					if(policy_count > 0) {
						policyCount = 0;
						Iterator<String> i = accept.iterator();
						while(i.hasNext()) {
							final String customer_code = i.next();
							// Codes are skipped without notice while the network is unavailable.
							if(MiraeOtpClient.isNetworkAvailable()) {
								fetchCustomerName(customer_code, policyNumber, policy_count);
							}
						}
					}
					else {
						// With no matching stored codes, the new number is saved at once so the
						// same policy is not applied again.
						SharedPreferences.Editor spEditor = getSharedPreferences("mirae_fido_otp", MODE_PRIVATE).edit();
						spEditor.putInt("POLICY_NUMBER", policyNumber);
						spEditor.commit();
					}
				}
			}
		}
		catch(Exception exx) {
		}
	}

	@Override
	public void onPause() {
		// Stopped while paused; onResume restarts it through verifyOwner and ResultCallback.
		stopRefreshTimer();
		super.onPause();
	}
}
