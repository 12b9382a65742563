/*
 * Entry screen that picks how the user must authenticate and then hands off to
 * PinVerificationActivity. With ACTION set to SET_FINGER it starts fingerprint setup directly.
 * Otherwise it forces PIN entry after five quick-auth failures, tries fingerprint or pattern when
 * there is no PIN file or a push requires app authentication, and in all other cases asks for the
 * PIN. startPinVerification forwards the incoming extras and finishes this activity. The inner
 * FingerprintKeyManager creates keystore keys, prepares a cipher and shows the fingerprint
 * fragment, whose results go to PinVerifyHostImpl.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.alnolia.otp.android.mirae.multiid.MessageDialog.DialogCallback;
import com.alnolia.otp.android.mirae.multiid.fcm.data.FCMData;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

import app.fingerprint.FingerprintAuthFragment;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class VerifyActivity extends BaseActivity {

	/**
	 * Equal to Activity.RESULT_CANCELED (0); as a pattern-check result it closes all activities.
	 */
	public static final int DEFAULT_CODE = 0;
	
	/**
	 * Request code for the pattern comparison started by verifyAuthMethod.
	 */
	private static final int PATTERN_VERIFICATION_REQUEST = 2;
	/**
	 * Result code from the pattern screen that leads to PIN entry in require mode.
	 */
	private static final int FINGERPRINT_RESET = 7;
	
	/**
	 * The ACTION extra of the launching intent, read in onCreate and checked again when the
	 * fingerprint fragment is built.
	 */
	public String action = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 지문 설정 요청인 경우 지문 인증을 바로 시작
		action = this.getIntent().getStringExtra("ACTION");
		
		// Setup mode skips the fail count and the PIN-file check. A RuntimeException from key or
		// cipher setup shows a non-cancelable error whose OK finishes this screen without setting
		// RESULT_OK, so the settings screen enables nothing.
		if ( action!=null && action.equals("SET_FINGER") ) {
			try {
				new FingerprintKeyManager().startFingerprintAuth();
			} catch(RuntimeException e) {
				e.printStackTrace();
				String message = getString(R.string.auth_set_fail);
				
				DialogCallback callback = new DialogCallback() {
						
						@Override
			            public void onConfirm() {
							VerifyActivity.this.finish();
			            }
					};
				MessageDialog myDialog = new MessageDialog(VerifyActivity.this); 
				myDialog.setCancelable(false);
				myDialog.showOkMessage(message, getString(android.R.string.ok), callback);
				
				myDialog.show();
			}
		} else {
			SharedPreferences prefs = getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE);
			// The count defaults to 0 when it was never stored, so a first run goes on to the
			// checks below.
			int failCount = prefs.getInt("SIMPLE_VERIFY_FAIL_CNT", 0);
			
			if ( failCount>=5 ) {
				// 5번이상 실패 시, 핀 입력 뷰로 진입시킨다. (앱에서 정책)
				startPinVerification("ACTION_PIN_REQUIRE");
			} else {
				// push 발생시 pin 생략 가능;
				if ( !OtpDataManager.fileExists("ENC_PASS") 
						|| (push.PushManager.getInstance().pushData!=null && push.PushManager.getInstance().pushData.appAuthRequired) ) {
					// Quick auth is tried when there is no ENC_PASS file or when a pending push
					// requires app authentication; otherwise the PIN screen opens directly.
					verifyAuthMethod();
					
				} else {
					// pin 인증 뷰로 진입
					startPinVerification("ACTION_PIN_VERIFY");
				}
			}
		}
	}
	
	

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if ( intent!=null ) {
			// Keeps getIntent current, because startPinVerification reads its extras from it; a
			// null intent leaves the previous one in place.
			this.setIntent(intent);
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		sendActivatedBroadcast();
	}



	/**
	 * Fingerprint is checked before the pattern, so it wins when both are enabled. Each method
	 * also needs the quick-auth secret file, and when neither qualifies the PIN screen opens.
	 */
	public final void verifyAuthMethod() {
		// 지문 인증이 설정된 경우 지문 인증, 패턴이 설정된 경우 패턴 인증, 그 외에는 PIN 인증
		if ( prefs.AuthPrefs.isFingerprintEnabled(this)
				&& OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH") ) {
			int sdkVersion = Build.VERSION.SDK_INT;
			
			if ( sdkVersion>=23 ) {
				FingerprintManager fm = (FingerprintManager) this.getSystemService(FINGERPRINT_SERVICE);
				// With no enrolled finger, a non-cancelable notice appears; its OK turns
				// fingerprint off and opens PIN verification.
				if ( fm.hasEnrolledFingerprints() ) {
					FingerprintKeyManager mKeyManager = null;
					try {
						mKeyManager = new FingerprintKeyManager();
						mKeyManager.startFingerprintAuth();
					} catch(RuntimeException e) {
						e.printStackTrace();
						// A key or cipher failure disables fingerprint for later runs and falls
						// back to PIN verification right away.
						prefs.AuthPrefs.setFingerprintEnabled(VerifyActivity.this, false);
						startPinVerification("ACTION_PIN_VERIFY");
						
					}
					
				} else {
					String message = getString(R.string.no_finger);
					
					DialogCallback callback = new DialogCallback() {
							
							@Override
				            public void onConfirm() {
								prefs.AuthPrefs.setFingerprintEnabled(VerifyActivity.this, false);
								
								startPinVerification("ACTION_PIN_VERIFY");
				            }
						};
					MessageDialog myDialog = new MessageDialog(VerifyActivity.this); 
					myDialog.setCancelable(false);
					myDialog.showOkMessage(message, getString(android.R.string.ok), callback);
					
					myDialog.show();
				}
			}
		} else if ( prefs.AuthPrefs.isPatternEnabled(this)
				&& OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH") ) {
			Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
					null, this, LockPatternActivity.class);
			// The pattern outcome returns to onActivityResult under PATTERN_VERIFICATION_REQUEST.
			startActivityForResult(intent, PATTERN_VERIFICATION_REQUEST);
		} else {
			startPinVerification("ACTION_PIN_VERIFY");
		}
	}
	
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		//    ACTION_COMPARE_PATTERN(인증) 응답
		if (requestCode == PATTERN_VERIFICATION_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// Even a pattern match continues to PIN verification; it resets the quick-auth fail
				// count.
				prefs.AuthPrefs.markVerified(VerifyActivity.this);

				startPinVerification("ACTION_PIN_VERIFY");
				
			} else if (resultCode == FINGERPRINT_RESET) {
				// PIN 입력 요구
				startPinVerification("ACTION_PIN_REQUIRE");
			} else if (resultCode == DEFAULT_CODE) {
				// 취소 시 종료
				finishAllActivities();
			} else {
				// 그 외 결과: 실패 횟수를 한도로 설정하고 PIN 입력 요구
				SharedPreferences prefs = getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = prefs.edit();
				// Any other result sets the fail counter to the limit of 5, so later runs are also
				// forced to PIN until a correct PIN or a recognised fingerprint resets it.
				e.putInt("SIMPLE_VERIFY_FAIL_CNT", 5);
				e.commit();
				startPinVerification("ACTION_PIN_REQUIRE");
			}
		
		}
		// super runs for every code, after any hand-off started above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public final void startPinVerification(String action) {
		// Forwards OWNER, CCODE, ACTION and the PUSH_DATA parcelable from the current intent, plus
		// the chosen PIN_ACTION and arg1 set to GenerateOTP; an absent extra is forwarded as null.
		Intent pinIntent = new Intent(this, PinVerificationActivity.class);
		pinIntent.putExtra("OWNER", getIntent().getStringExtra("OWNER"));
		pinIntent.putExtra("CCODE", getIntent().getStringExtra("CCODE"));
		pinIntent.putExtra("ACTION", getIntent().getStringExtra("ACTION"));
		
		FCMData mFCMData = getIntent().getParcelableExtra("PUSH_DATA");
		pinIntent.putExtra("PUSH_DATA", mFCMData);
		
		pinIntent.putExtra("PIN_ACTION", action);
		pinIntent.putExtra("arg1", "GenerateOTP");
		// SINGLE_TOP reuses a PIN screen already at the top of the stack instead of stacking
		// another copy.
		pinIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(pinIntent);
		// This activity finishes right after the hand-off, so going back from the PIN screen does
		// not return here.
		finish();
	}

	
	/**
	 * Inner helper tied to this activity that sets up AES keys in the Android KeyStore and a
	 * matching cipher, then shows the fingerprint fragment. Callers treat a RuntimeException from
	 * any step as a setup failure.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public class FingerprintKeyManager {
        /**
         * Aliases of the two keys created on each start; only the default alias is used to
         * initialize the cipher.
         */
        private static final String KEY_NAME_NOT_INVALIDATED = "alnolia_anyotp_key_not_invalidated";
        private static final String KEY_NAME_DEFAULT = "alnolia_anyotp_default_key";
        
        public VerifyActivity activity = VerifyActivity.this;
        /**
         * Both are set by startFingerprintAuth before createKey or initCipher use them, so those
         * two depend on it running first.
         */
        public KeyStore mKeyStore;
        public KeyGenerator mKeyGenerator;
        

        // 키가 영구적으로 무효화된 경우 false 반환
        @TargetApi(Build.VERSION_CODES.M)
        public final boolean initCipher(Cipher cipher, String keyName) {
            // Loads the keystore, fetches the key by alias and initializes the cipher for
            // encryption. A permanently invalidated key returns false; any other keystore or key
            // error becomes a RuntimeException.
            try {
                mKeyStore.load(null);
                SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (KeyPermanentlyInvalidatedException e) {
            	return false;
            } catch ( KeyStoreException | CertificateException | UnrecoverableKeyException
                    | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }
        
        /**
        *
        * 지정된 옵션으로 Android KeyStore에 AES 키를 생성합니다.
        * @param keyName the key alias to create
        * @param invalidatedByBiometricEnrollment  새 지문이 등록 될 때 키를 사용할 수 없어야하는 경우 true.
        */
        @TargetApi(Build.VERSION_CODES.M)
        public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        	try {
                mKeyStore.load(null);

                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                		KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(
                        		KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true);
                
                // 지문 등록 시 키 무효화 여부는 API 24 이상에서만 지정 가능
                if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.N ) {
	                builder.setInvalidatedByBiometricEnrollment(
	                        invalidatedByBiometricEnrollment);
                }

                // The spec asks for CBC with PKCS7 padding and user authentication, matching the
                // cipher built in startFingerprintAuth; below API 24 the invalidation flag is not
                // set and the platform default applies.
                mKeyGenerator.init(builder.build());
                
            	mKeyGenerator.generateKey();
            } catch (NoSuchAlgorithmException |
                    InvalidAlgorithmParameterException | CertificateException | IOException exc) {
                // Checked failures from loading or generating are rethrown unchecked, so the
                // callers' RuntimeException handlers catch them.
                throw new RuntimeException(exc);
            }
        }
        
        @TargetApi(Build.VERSION_CODES.M)
        public void startFingerprintAuth() {
            try {
                // Every lookup failure below is wrapped as a RuntimeException, which onCreate and
                // verifyAuthMethod catch.
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }

            try {
            	mKeyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException |
                    NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }

            Cipher defaultCipher;
            try {
                // The transformation is AES/CBC/PKCS7Padding, built from the same constants as the
                // key spec.
                defaultCipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

            // 지문 등록 시 무효화되는 키와 무효화되지 않는 키를 생성
            createKey(KEY_NAME_DEFAULT, true);
            // The second key, made without enrollment invalidation, is created as well but not
            // used by the cipher below.
            createKey(KEY_NAME_NOT_INVALIDATED, false);
            // Cipher 초기화, 키가 무효화된 경우 실패
            if ( initCipher(defaultCipher, KEY_NAME_DEFAULT) ) {
            	// A usable key opens the fragment with authType 1. An invalidated key still opens
            	// it, with the same cipher object and authType 2, and the fragment handles that
            	// case.
            	FingerprintAuthFragment fragment
                = new FingerprintAuthFragment();
                fragment.cryptoObject = new FingerprintManager.CryptoObject(defaultCipher);
                fragment.authType = 1; // 암호화 모드
                fragment.host = authCallback;
                
                // setupMode 1 marks setup started from the settings screen; otherwise the fragment
                // keeps its own default.
                if ( action!=null && action.equals("SET_FINGER") ) {
                	fragment.setupMode = 1; //(0:인증, 1:설치);
				}
                
                fragment.show(VerifyActivity.this.getSupportFragmentManager(), "myFragment");
            } else {
            	// 키가 무효화된 경우
            	FingerprintAuthFragment fragment
                = new FingerprintAuthFragment();
                fragment.cryptoObject = new FingerprintManager.CryptoObject(defaultCipher);
                fragment.authType = 2; // 재시도 모드
                fragment.host = authCallback;
                
                if ( action!=null && action.equals("SET_FINGER") ) {
                	fragment.setupMode = 1; //(0:인증, 1:설치);
				}
                
                fragment.show(VerifyActivity.this.getSupportFragmentManager(), "myFragment");
            }
        }

        /**
         * Field initializers run when the manager is constructed, so this callback exists before
         * startFingerprintAuth hands it to the fragment.
         */
        public FingerprintAuthFragment.FingerprintAuthCallback authCallback
        = new PinVerifyHostImpl(this);
    }




	@Override
	public boolean usesKillReceiver() {
		return false;
	}
	
	
}
