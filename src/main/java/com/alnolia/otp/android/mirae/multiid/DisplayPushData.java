/*
 * Shows one incoming authentication push to the user and collects the reply. On create and on each
 * new intent it first makes sure the server time was synced today, using TimeSync and a date kept
 * in shared preferences. It then reads the FCMData parcel from the intent, fills in site, service,
 * user and request time, and runs a PushCountdownTimer up to the push's end time, corrected by the
 * server time gap. Accepting hands the push to VerifyActivity, while rejecting or closing an
 * expired push posts a response code through ApiClient. pushData, countDownTimer and
 * progressDialog are shared between these steps, and each display overwrites the static
 * OtpDataManager image name and files directory.
 */
package com.alnolia.otp.android.mirae.multiid;

import app.otp.PushSendCallback;
import app.otp.LoadingDialog;
import app.otp.TokenInfo;

import api.ApiClient;
import image.BitmapLoader;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.fcm.data.FCMData;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayPushData extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener {

    public ImageView imageCi;
    public TextView textSiteName;
    public TextView textServiceName;
    public TextView textUserId;
    public TextView textRequestTime;
    public TextView textRemainTime;
    
    public TextView textPushDesc;
    
    public ProgressBar remainTimerBar;

    public Button buttonOk;
    public Button buttonCancel;
    public Button buttonFinish;
    public LinearLayout layoutRemainTime;
    
    
    /**
     * Stays null until showPushFromIntent reads PUSH_DATA; the timeout handler, the OK button and
     * sendPushResponse each branch on whether it is set.
     */
    public FCMData pushData = null;
    /**
     * Both formats use the device's default time zone and locale; dateTimeFormat renders the
     * request time and dateFormat builds the once-a-day key compared with TIME_SYNC_DATE.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public LoadingDialog progressDialog;
    
    /**
     * At most one countdown runs: showPushFromIntent cancels any previous timer before starting a
     * new one, and onDestroy cancels it too.
     */
    public PushCountdownTimer countDownTimer = null;
    public PushCountdownTimer.PushTimerListener countDownCallback = new PushCountdownTimer.PushTimerListener()
    {
        // When the countdown ends with a push loaded, the user gets a non-cancelable timeout
        // dialog whose OK finishes the whole task through finishAffinity; with no push loaded the
        // screen simply closes.
        private void closePushDisplay()
        {
            if(pushData != null)
            {
                showErrorDialog(getString(R.string.push_timeout), true);
            }
            else
            {
            	finish();
            }
        }

		@Override
		public void onTick(int remainSeconds)
		{
			// mm:ss, for example 75 seconds shows as "01:15".
			final int min = remainSeconds / 60;
            final int sec = remainSeconds % 60;
            textRemainTime.setText(String.format("%02d:%02d", min, sec));

            // At zero the bar keeps its previous value and onFinish handles the close.
            if (remainSeconds != 0)
	            DisplayPushData.this.remainTimerBar.setProgress(remainSeconds);

		}

	    @Override
		public void onFinish()
        {
            closePushDisplay();
        }
    };

    public static final int DEFAULT_VALUE = 0;
    
    public void showProgress()
    {
        // Reuses a dialog that is already up so repeated calls don't stack spinners; after
        // dismissProgress the old instance is no longer showing, so a fresh one is built.
        if(progressDialog != null && progressDialog.isShowing()) return;
        progressDialog = new LoadingDialog(this, 0, null);
        // Not cancelable, so the user can't back out while a time sync or response request is in
        // flight; only dismissProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(this);
        progressDialog.show();
    }
    
    @Override
    public boolean usesKillReceiver() {
        return false;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_push);
		
		layoutRemainTime = findViewById(R.id.layout_remain_time);
        textSiteName = findViewById(R.id.txt_site_name);
        textServiceName = findViewById(R.id.txt_service_name);
        textUserId = findViewById(R.id.txt_user_id);
        textRequestTime = findViewById(R.id.txt_request_time);
        textRemainTime = findViewById(R.id.txt_remain_time);
        textPushDesc = findViewById(R.id.txt_push_desc);
        
        
        remainTimerBar = findViewById(R.id.remain_timer_bar);

        buttonOk = findViewById(R.id.btn_ok);
        buttonCancel = findViewById(R.id.btn_cancel);
        buttonFinish = findViewById(R.id.btn_finish);
        
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonFinish.setOnClickListener(this);

        imageCi = findViewById(R.id.ciImageView);

        // Every display, whether first or through onNewIntent, passes the time-sync check before
        // the push is read.
        syncTimeThenShowPush();
	}
    
	
	@Override
	public void onDestroy()
	{
		// The progress dialog is dismissed before super.onDestroy so its window isn't left
		// attached to the finishing activity.
		dismissProgress();
		
		super.onDestroy();
		
		// Cancels and clears the countdown that showPushFromIntent started.
		if(countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
	}
	
	@Override
	public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if(intent != null)
        {
            // 새로 받은 intent로 교체
            setIntent(intent);
            // getIntent now returns the new intent, so showPushFromIntent reads its PUSH_DATA and
            // action and restarts the countdown for the newer push.
            syncTimeThenShowPush();
        }
    }
	
	/**
	 * Leaves progressDialog pointing at the dismissed dialog; showProgress checks isShowing, so
	 * that reference is replaced on the next show.
	 */
	public void dismissProgress()
	{
	    if(progressDialog == null) return;
        progressDialog.dismiss();
    }
	
	/**
	 * Used when the corrected current time is past the push end time. Only the finish button
	 * remains, and its click sends response code 2. The countdown row is INVISIBLE, so it keeps
	 * its space in the layout.
	 */
	public final void showPushExpired()
	{
	    buttonOk.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
        buttonFinish.setVisibility(View.VISIBLE);
	    textPushDesc.setText(R.string.push_end_desc);
	    textPushDesc.setTextColor(getResources().getColor(R.color.warning_color));
        layoutRemainTime.setVisibility(View.INVISIBLE);
	}
	
	public final void syncTimeThenShowPush()
	{
	    // 시간동기화를 했는지 확인
        final long mTimeNow = System.currentTimeMillis();
        // Today's date in yyyy-MM-dd form; an exact string match with the stored TIME_SYNC_DATE
        // means a sync already ran today.
        final String mCurrentDate = dateFormat.format(new Date(mTimeNow));

        SharedPreferences pref = getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE);
        String mLastDate = pref.getString("TIME_SYNC_DATE", "");
        
        if(mLastDate.equals(mCurrentDate))
        {
            // 이미 오늘 시간동기화를 처리함
            showPushFromIntent();
            return;
        }

        // 시간동기화 요청
        showProgress();
        // The spinner covers the network round trip; both outcomes dismiss it and still show the
        // push.
        new TimeSync().syncServerTime
        (
            new TimeSync.TimeSyncCallback()
            {
                @Override
                public void onSuccess()
                {
                    dismissProgress();

                    // TimeSync has recorded today as TIME_SYNC_DATE, so the next push does not sync
                    // again; a failed sync records nothing and is tried again next time.
                    showPushFromIntent();
                }

                @Override
                public void onFailure() {
                    // A failed sync still shows the push, with expiry judged by whatever server
                    // gap TimeSync currently holds.
                    dismissProgress();
                    showPushFromIntent();
                }
            }
        );
	}
	
	public final void showPushFromIntent()
	{
	    final NotificationManager notificationManager =
	            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

	    // Removes the status-bar notification posted under id 1001, since the push is now on
	    // screen.
	    if (notificationManager != null)
	    {
	        // 푸쉬 알림창이 있는 경우 제거.
	        notificationManager.cancel(1001);
	    }

	    if (getIntent() == null) return;

	    pushData = getIntent().getParcelableExtra("PUSH_DATA");

	    // A missing parcel ends the task through the non-cancelable error dialog.
	    if(pushData == null)
	    {
	        showErrorDialog(getString(R.string.unknown_error), true);
	        return;
	    }

	    // The reply buttons are shown before the expiry check, and showPushExpired hides them
	    // again for an expired push.
	    buttonOk.setVisibility(View.VISIBLE);
	    buttonCancel.setVisibility(View.VISIBLE);
	    
	    try
	    {
	        final String userId = pushData.getUserId();
	        // Start and end times arrive as epoch-millisecond strings; a non-numeric value throws
	        // NumberFormatException into the catch below.
	        final long startTime = Long.parseLong(pushData.getStartTime());
	        final long endTime =  Long.parseLong(pushData.getEndTime());
	        
	        // The device clock shifted by the offset from the last server sync, so the expiry
	        // decision follows server time.
	        final long currentTime = System.currentTimeMillis() + TimeSync.getServerTimeGap();
	        
	        final String strStartTime = dateTimeFormat.format(new Date(startTime));
	        
	        // The bar's maximum is the whole validity window in seconds: for example, 180000 ms
	        // between start and end gives 180, and onTick lowers it toward zero.
	        remainTimerBar.setMax((int) (endTime - startTime) / 1000);
	        
	        textSiteName.setText(OtpDataManager.selectLocalizedName(pushData.getCustomerName()));
	        textServiceName.setText(OtpDataManager.selectLocalizedName(pushData.getServiceName()));
	        textUserId.setText(userId);
	        textRequestTime.setText(strStartTime);
	        
	        // If no token matches the user, showUserImage opens its own dialog but returns
	        // normally, so this method still goes on to start the countdown.
	        showUserImage(userId, pushData.getCustomerCode());
	        
	        // 푸시 유효시간이 지난 경우 에러 화면으로
	        
	        if(currentTime > endTime)
	        {
	            showPushExpired();
	        }
	        else
	        {
	            // The long division already truncates to whole seconds, so 75400 ms left gives 75
	            // and the timer starts at 01:15.
	            int seconds = Math.round((endTime - currentTime) / 1000);
	            
	            if(countDownTimer != null)
                {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
	            
	            countDownTimer = new PushCountdownTimer(seconds, countDownCallback);
	            countDownTimer.start();
	            
	             // Notification action buttons arrive here: action_push_yes and action_push_no
	             // replay the OK or cancel click after the countdown starts, so the reply goes
	             // through the same onClick path.
	             final String action = getIntent().getAction();
	             
	             if (action != null)
	             {
	                 if (action.equals("action_push_yes")) {
	                     buttonOk.performClick();
	                 } else if (action.equals("action_push_no")) {
	                     buttonCancel.performClick();
	                 }
	             }
	            
	        }
	        
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        // Any failure while filling the screen ends the task through the error dialog, which
	        // carries the exception message.
	        showErrorDialog(getString(R.string.msg_exception, e.getMessage()), true);
	    }
	}
	
	@Override
	public void onClick(View v)
	{
	    switch( v.getId() )
	    {
	    case R.id.btn_ok :
	        
	        // Accepting sends no reply from here. It forwards the user, customer code and whole
	        // push to VerifyActivity as a PUSH request, and this screen stays open with its
	        // countdown running.
	        if (pushData != null)
	        {
	            Intent intent = new Intent(this, VerifyActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            intent.putExtra("OWNER", pushData.getUserId());
	            intent.putExtra("CCODE", pushData.getCustomerCode());
	            intent.putExtra("arg1", "GenerateOTP");
	            intent.putExtra("ACTION", "PUSH");
	            intent.putExtra("PUSH_DATA", pushData);
	            startActivity(intent);
	        }
	        break;
	        
	    case R.id.btn_cancel :
	        // Reject sends response code 1; the expired screen's finish button sends 2.
	        sendPushResponse("1");
	        break;
	        
	    case R.id.btn_finish :
	        sendPushResponse("2");
	        break;
	        
	    }

	}

	public final void sendPushResponse(String requestCode)
	{
	    // Without a loaded push or a network connection, the screen closes without telling the
	    // server.
	    if (pushData == null || !MiraeOtpClient.isNetworkAvailable())
	    {
	        finish();
	        return;
	    }

	    showProgress();

	    // The client's base URL gets a trailing slash, while the same URL without it is also
	    // passed as the first argument. The fourth field is sent as null, and PushSendCallback
	    // receives this activity to handle the result.
	    ApiClient.create(pushData.getGptwrUrl() + "/")
	    .sendPushResult
	    (
	    		pushData.getGptwrUrl(),
	    		pushData.getTid(), 
	    		pushData.getUserId(), 
	    		null, 
	    		pushData.getApikey(),
	    		"json",
	    		requestCode
	    )
	    .enqueue(new PushSendCallback(this));
	    
	}

	public final void showUserImage(String mUserId, String mCustomerCode)
    {
        final OTPApp app = (OTPApp)getApplicationContext();
        TokenInfo tokenInfo = app.findUserByImgName(mUserId, mCustomerCode);
        
        if (tokenInfo == null)
        {
            // 토큰이 없음 : 여기오면 안됨.
        	MessageDialog dialog = new MessageDialog(DisplayPushData.this);
        	// A push for a user not stored on the device ends every activity once OK is pressed,
        	// and the dialog can't be cancelled.
        	dialog.showOkMessage(getString(R.string.push_user_do_not_exists), getString(android.R.string.ok),
                    new MessageDialog.DialogCallback()
                    {
                        @Override
                        public void onConfirm()
                        {
                            finishAllActivities();
                        }
                    });
        	dialog.setCancelable(false);
        	dialog.show();
        	return;
        }
        
        // These are static fields shared with the rest of the app, so showing a push overwrites
        // whatever image name and files directory were set before.
        OtpDataManager.imageName = tokenInfo.imgName;
        OtpDataManager.filesDir = DisplayPushData.this.getFilesDir().toString();
        
        // The user's image is the file named by its img_name in the app's files directory. It is
        // shown only if it exists and decodes.
        File file = new File(OtpDataManager.filesDir + "/" + OtpDataManager.imageName);
        // The picture is shown only if the file exists and decodes; otherwise imageCi keeps its
        // layout default.
        if (file.exists())
        {
            Bitmap bitmap = BitmapLoader.load(OtpDataManager.filesDir + "/" + OtpDataManager.imageName);
            if (bitmap != null)
            {
                BitmapDrawable img = new BitmapDrawable(bitmap);
                imageCi.setImageDrawable(img);
            }
        }
        
    }
	
	/**
	 * finishOnOk sets two behaviours together. When true, the dialog is non-cancelable and OK
	 * calls finishAffinity. When false, it stays cancelable and OK only dismisses it.
	 */
	public void showErrorDialog(String message, final boolean finishOnOk)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); 
 
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (finishOnOk)
                {
                    finishAffinity();
                }
            }
        });
        builder.setTitle(getString(R.string.alert_title_error));
        builder.setCancelable(!finishOnOk);
        builder.show();
    }

    /**
     * Registered on each progress dialog in showProgress but does nothing, so dismissing the
     * spinner has no side effect.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
