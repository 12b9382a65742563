/*
 * Collects a user ID and a six-digit numeric passcode for the customer whose code, name and image
 * arrive as the intent extras "arg2", "arg3" and "arg4", then registers them with the OTP server.
 * Input filters restrict both fields as they are typed, and a watcher disables the passcode field
 * while the ID is empty. Reaching six digits, or pressing Done, calls submitRegistration, which
 * validates the input, rejects an ID already stored under the same customer name, and sends a
 * request whose answer comes back to RegistrationCallback. On success it either starts an
 * activation task, when a push URL was supplied, or opens PIN registration. On failure it shows a
 * coded message and clears both fields.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.otp.ActivationTask;
import app.otp.BundleHandler;
import app.otp.LabelPair;
import app.otp.LoadingDialog;
import push.BackgroundExecutor;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

import java.util.List;
import java.util.regex.Pattern;

public class IdinputActivity extends BaseActivity implements DialogInterface.OnDismissListener {

	public ViewGroup rootLayout;
	public EditText idInput, passcodeInput;
	public LoadingDialog loadingDialog;

	/**
	 * Holds the issued OTP data from a successful response, so it is still on the activity after
	 * the callback returns.
	 */
	public String otpData = null;
	public String customerName;
	public String imageName;

	public Button menuButton;
	/**
	 * Set from the "PUSH_URL" extra. When it is non-null, a successful registration runs
	 * ActivationTask instead of going straight to PIN registration.
	 */
	public String pushUrl = null;
	/**
	 * inputId and passcode are captured from the fields by submitRegistration at submit time and
	 * used to build the request.
	 */
	public String inputId;
	public String passcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (ViewGroup) inflater.inflate(R.layout.new_idinput, null);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Button prevButton = rootLayout.findViewById(R.id.prevBtn); 

		menuButton = rootLayout.findViewById(R.id.titlebar_menuBtn); 

		List<LabelPair> users = ((OTPApp) getApplicationContext()).listUsers();
		// If at least one user is registered, the menu button is made invisible but still takes up
		// its space in the layout.
		if ( users.size() != 0 ) {
			menuButton.setVisibility(View.INVISIBLE);
		}

		idInput = rootLayout.findViewById(R.id.idinput);
		passcodeInput = rootLayout.findViewById(R.id.passcode);
		idInput.setPrivateImeOptions("defaultInputmode=english;");

		// Filters run in array order, so the character check drops bad input before the length
		// filter trims anything beyond 32 characters.
		InputFilter[] idFilters = new InputFilter[2];
		idFilters[0] = idFilter;
		idFilters[1] = new InputFilter.LengthFilter(32);
		idInput.setFilters(idFilters);
		InputFilter[] passcodeFilters = new InputFilter[2];
		passcodeFilters[0] = passcodeFilter;
		// The passcode gets the same arrangement, with digits only and a six-character cap.
		passcodeFilters[1] = new InputFilter.LengthFilter(6);
		passcodeInput.setFilters(passcodeFilters);

		//텍스트 사이즈 조절
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int windowWidth = displaymetrics.widthPixels;
		// A single text size, derived by OTPApp.scale from the window width and 32, is applied to
		// all four labels and both fields.
		float scale = OTPApp.scale(windowWidth, 32);
		TextView textView1 = rootLayout.findViewById(R.id.textView1);
		textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
		TextView customName = rootLayout.findViewById(R.id.customname);
		customName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
		TextView textView2 = rootLayout.findViewById(R.id.textView2);
		textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
		TextView textView3 = rootLayout.findViewById(R.id.textView3);
		textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
		idInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
		passcodeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);

		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			pushUrl = extras.getString("PUSH_URL");
			String cName = extras.getString("arg3");
			// The localized name is used for display only. submitRegistration later reads the
			// unconverted "arg3" value as customerName.
			cName = OtpDataManager.selectLocalizedName(cName);
			customName.setText(cName);
		}

		setContentView(rootLayout);

		final InputMethodManager showImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		final View viewForToken = idInput;

		// The keyboard request is posted to run 100 ms later, after onCreate has returned and
		// setContentView has attached the layout.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() { 	
			public void run() {
				showImm.showSoftInput(viewForToken, InputMethodManager.SHOW_FORCED);
			}
		}, 100);

		passcodeInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

				// Submission fires as soon as the text reaches six characters. Because the filter
				// allows only digits and at most six of them, this means a full passcode.
				if ( s.toString().length() >= 6 ) {
					//registration process
					IdinputActivity.submitRegistration(IdinputActivity.this);
				}
			}

		});

		passcodeInput.setOnEditorActionListener(new  TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// Done also submits with fewer than six digits. In that case submitRegistration's
				// length check shows a message and clears the field.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					//registration process
					IdinputActivity.submitRegistration(IdinputActivity.this);

					handled = true;
				}

				return handled;
			}
		});

		//아이디 입력창에 글자가 없으면 비밀번호 입력창을 비활성화, 아이디가 하나 이상 입력되면 활성화  
		idInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

				// Clearing the passcode whenever the ID is emptied means an old passcode is never
				// submitted with a new ID.
				if(s.toString().isEmpty()){
					passcodeInput.setText("");
					passcodeInput.setEnabled(false);
				}else{
					passcodeInput.setEnabled(true);
				}

			}

		});


	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus returns to the ID field on every resume.
		idInput.requestFocus();

		sendActivatedBroadcast();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	/**
	 * The checks run in order: a customer code of at least four characters, a non-empty ID, then a
	 * six-digit passcode. The first check that fails shows its message and stops. Nothing is sent
	 * when the network is unavailable.
	 */
	public static void submitRegistration(final IdinputActivity activity) {
		boolean success = true;

		// Only the customer code's length is used here. The code itself is read again from "arg2"
		// when the request is built.
		int cCodeLength = activity.getIntent().getExtras().getString("arg2").length();

		//4자리 이상이면 통과
		if (cCodeLength < 4) {


			activity.showMessage(activity.getString(R.string.msg_input_customer_code));
			success = false;
		} else {
			activity.inputId = activity.idInput.getText().toString();

			if ( activity.inputId.length() < 1 ) {
				activity.showMessage(activity.getString(R.string.msg_id_ipnut_length));
				success = false;
			} else {
				activity.passcode = activity.passcodeInput.getText().toString();

				// Since the filter caps the passcode at six, fewer than six is the only failing
				// case. The field is cleared so the user can enter it again.
				if ( activity.passcode.length() < 6 ) {
					activity.showMessage(activity.getString(R.string.msg_ipnut_passcode_max_length));
					activity.passcodeInput.setText("");
					success = false;
				} 
			}
		}
		if ( success == true ) {
			String errorMsg = null;

			boolean isNetworkAvailable = MiraeOtpClient.isNetworkAvailable();

			if ( isNetworkAvailable ) {
				// A new dialog is created only when none is showing, so a second submit during a
				// request does not stack another dialog.
				if ( activity.loadingDialog == null || activity.loadingDialog.isShowing() == false ) {
					activity.loadingDialog = new LoadingDialog(activity, 0, null);
					activity.loadingDialog.setCancelable(false);	// 사용자에게 취소기능을 쓰지 않게
					activity.loadingDialog.setOnDismissListener(activity);
					activity.loadingDialog.show();
				}

				Bundle bundle = activity.getIntent().getExtras();
				String customerCode = bundle.getString("arg2");
				activity.customerName = bundle.getString("arg3");
				activity.imageName = bundle.getString("arg4");


				// 중복 아이디 체크
				OTPApp otpApp = (OTPApp)activity.getApplicationContext();
				// A non-null result means this ID is already registered under the same customer
				// name. No request is sent, the dialog is closed and both fields are cleared.
				Object findUser = otpApp.findUser(activity.inputId, activity.customerName);
				if(findUser!=null){

					activity.dismissLoading();

					activity.showMessage(activity.getString(R.string.dupIDAlert));
					activity.passcodeInput.setText("");
					activity.idInput.setText("");
					activity.idInput.requestFocus();
				}else{


					bundle = new Bundle();

					// 아이디를 32바이트 공백으로 채운 뒤 비밀번호를 붙인다
					byte[] tempData = new byte[32];

					for (int i = 0; i < tempData.length; i++) {

						tempData[i] = (byte)0x20;
					}

					// The ID filter allows only ASCII characters, at most 32 of them. Under
					// Android's default UTF-8 that is one byte each, so the copy stays within the
					// 32-byte buffer.
					System.arraycopy(activity.inputId.getBytes(), 0, tempData, 0, activity.inputId.getBytes().length);

					String id = new String(tempData);

					// Example: ID "abc" becomes "abc" followed by 29 spaces. Adding passcode
					// "123456" gives a PASSCODE value of 38 characters.
					bundle.putString("PASSCODE", new StringBuilder(id).append(activity.passcode).toString());
					bundle.putString("CUSTOMER_CODE", customerCode);

					// The request bundle carries only PASSCODE and CUSTOMER_CODE. The answer is
					// handled by a RegistrationCallback tied to this activity.
					MiraeOtpClient.OtpRequestTask task = new MiraeOtpClient.OtpRequestTask(8, bundle, activity.new RegistrationCallback());
					synchronized (MiraeOtpClient.class) {
						task.execute();
					}
				}
			} else {
				// errorMsg is set only here, so the message below appears only when the network is
				// unavailable.
				errorMsg = activity.getString(R.string.msg_unavailable_network);
			}
			if ( errorMsg != null ) {

				activity.showMessage(errorMsg);
			}
		}
	}

	/**
	 * Does nothing if no dialog was ever created, so every result path can call it.
	 */
	public void dismissLoading() {
		if ( loadingDialog == null ) {
			return;
		}
		loadingDialog.dismiss();
	}

	/**
	 * Each call opens a new dialog with a single OK button, passing null for its listener.
	 */
	public void showMessage(String message) {

		String ok = getString(android.R.string.ok); 

		MessageDialog dialog = new MessageDialog(this);

		dialog.showOkMessage(message, ok, null);
		dialog.show();
	}

	/**
	 * Works like showMessage, but the OK button is wired to a FcmIdFailListener for this activity.
	 */
	public static void showFcmIdFailure(IdinputActivity activity) {

		MessageDialog dialog = new MessageDialog(activity);

		dialog.showOkMessage(activity.getString(R.string.fcm_id_fail), activity.getString(android.R.string.ok), new FcmIdFailListener(activity));
		dialog.show();
	}

	/**
	 * Keeps the issued OTP data and resets the PIN fail count before opening PIN registration. Then it
	 * closes this screen and the customer-code screen.
	 */
	public static void goToPinVerification(IdinputActivity activity, String otpData) {

		String userId = activity.idInput.getText().toString();

		OtpDataManager.clearPinFailCount();
		OtpDataManager.otpData = otpData;

		Intent intent = new Intent(activity, PinVerificationActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("cName", activity.customerName);
		intent.putExtra("imgName", activity.imageName);

		// PIN_ACTION tells PinVerificationActivity what to do. MenuActivity uses the same key with
		// "ACTION_PIN_CHANGE" and "ACTION_PIN_VERIFY_AUTH".
		intent.putExtra("PIN_ACTION", "ACTION_PIN_REG");		
		activity.startActivity(intent);
		
		// Finishes the customer-code screen through its static currentInstance, so Back returns to
		// neither screen.
		CustomerCodeinputActivity.currentInstance.finish();
		activity.finish();
		activity.dismissLoading();
	}

	/**
	 * Receives the server's response bundle for a registration request. A null bundle is treated
	 * as a network failure.
	 */
	public class RegistrationCallback implements BundleHandler {
		@Override
		public void handleBundle(final Bundle bundle)  {
			if ( bundle != null ) {
				String resCode = bundle.getString("RES_CODE");

				//성공의 경우
				if (resCode.compareTo("PB0000") == 0) {
					// "PB0000" is the only success code. Storing OTP_DATA on the activity is the
					// first step on either success path.
					otpData = bundle.getString("OTP_DATA");
					if ( pushUrl != null ) {
						BackgroundExecutor.execute(new ActivationTask(IdinputActivity.this));
					} else {
						goToPinVerification(IdinputActivity.this, otpData);
					}
				} else {
					dismissLoading();

					String errorMsg = "";

					// Each known code maps to its own string, except CE1001 and CE2001, which
					// share one. Any unlisted code falls back to the SE1001 text.
					if ( resCode.equals("CE1001") || resCode.equals("CE2001") ) {
						errorMsg = getString(R.string.msg_error_ce1001);
					} else if ( resCode.equals("GE1001") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_GE1001);
					} else if ( resCode.equals("SE3001") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE3001);
					} else if ( resCode.equals("SE3005") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE3005);
					} else if ( resCode.equals("SE3006") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE3006);
					} else if ( resCode.equals("SE3011") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE3011);
					} else if ( resCode.equals("SE3012") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE3012);
					} else if ( resCode.equals("SE3013") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE3013);
					} else if ( resCode.equals("SE3014") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE3014);
					} else if ( resCode.equals("SE1001") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE1001);
					} else if ( resCode.equals("SE1004") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE1004);
					} else if ( resCode.equals("SE4002") ) {
						errorMsg = getString(R.string.sever_ret_code_msg_SE4002);
					} else {
						errorMsg = getString(R.string.sever_ret_code_msg_SE1001);
					}

					// Example: code "SE3005" is shown as "SE3005: " followed by its string, so the
					// raw code is always visible.
					errorMsg = resCode + ": " + errorMsg;

					showMessage(errorMsg);
					// After any server error both fields are cleared and focus goes back to the
					// ID, so the user re-enters everything.
					passcodeInput.setText("");
					idInput.setText("");
					idInput.requestFocus();
				}
			} else {
				dismissLoading();
				showMessage(getString(R.string.msg_error_network));
			}
		}
	}

	/**
	 * Returning "" drops the whole inserted text, while returning null accepts it unchanged. The
	 * check is made on each insertion rather than on the field's full contents.
	 */
	public InputFilter idFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// The pattern is tested against the entire inserted text, so one disallowed character
			// discards the whole paste. On a deletion the source is empty and the match fails, but
			// the "" returned is the same as the deletion, so it still goes through.
			Pattern ps = Pattern.compile("^[a-zA-Z0-9\\)\\(\\,\\:\\;\\>\\<\\]\\[@!$*+=?^_`{|}~.-]+$");
			int keep = source.length();
			// Computes the length after the edit: current length, minus the replaced range, plus
			// the inserted text. Example: with 30 characters, nothing selected and 3 typed, 30 - 0
			// + 3 = 33, which is over 32.
			int total = dest.length() - (dend - dstart) + keep;


			if ( ps.matcher(source).matches() == false ) {

				return "";
			}
			if ( total > 32 ) {
				String errorMsg = getString(R.string.msg_id_ipnut_max_length);

				showMessage(errorMsg);
				// Returning source passes the text on to LengthFilter(32), which trims it. The
				// message appears, but the field stops at 32 characters.
				return source;
			}
			return null;

		}

	};

	/**
	 * Uses the same scheme as idFilter, with digits only and a six-character limit.
	 */
	public InputFilter passcodeFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[0-9]+$");
			int keep = source.length();
			int total = dest.length() - (dend - dstart) + keep;


			if ( ps.matcher(source).matches() == false ) {
				return "";
			}
			if ( total > 6 ) {
				showMessage(getString(R.string.msg_ipnut_passcode_max_length));
				return source;
			}
			return null;

		}

	};

	@Override
	public boolean usesKillReceiver() {
		return true;
	}
}
