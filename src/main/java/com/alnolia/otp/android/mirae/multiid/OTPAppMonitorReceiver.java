/*
 * Turns activation broadcasts into an idle timeout. Each "APPLICATION_ACTIVATED" schedules a
 * message five minutes ahead. When the latest of them fires, an "APPLICATION_KILL" broadcast is
 * sent to this app's package only.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

public class OTPAppMonitorReceiver extends BroadcastReceiver {
	/**
	 * Static, so the count is shared by every receiver instance and only ever grows.
	 */
	public static int activationCount = 0;
	
	// 마지막 활성화 이후 5분 동안 새 활성화가 없으면 종료 브로드캐스트를 보낸다
	public Handler killHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			synchronized (this) {
				// Only the most recent message passes. After the third activation, what is 1002
				// and the count is 3, so 1002 + 1 equals 1003. A fourth activation raises the
				// count to 4, and then 1003 no longer matches.
				if ( ( msg.what + 1 ) == (1000 + activationCount) ) { 
					Intent kill = new Intent("com.otp.broadcast.APPLICATION_KILL");
					kill.setPackage(OTPApp.getAppContext().getPackageName());
					OTPApp.getAppContext().sendBroadcast(kill);				
				}
			}
		}		

	};
	
	public OTPAppMonitorReceiver () {}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ( action.equals("com.otp.broadcast.APPLICATION_ACTIVATED") ) {
			killHandler.removeMessages(1000);
			// The delay of 300000 ms is five minutes. The count is incremented after scheduling,
			// which is why handleMessage adds 1.
			killHandler.sendEmptyMessageDelayed(1000 + activationCount, 300000L);
			activationCount += 1;
		}
	}

}
