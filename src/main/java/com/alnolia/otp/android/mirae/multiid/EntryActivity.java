/*
 * Launch screen that decides where the app goes and then finishes itself. It stops on a device
 * that any of three RootingUtil checks flags, then fixes the default time zone and screen
 * orientation. It loads lock count, serial number and create time from _otpinfo.dat into static
 * OtpDataManager fields, using defaults when they are absent. The file is decrypted and checked
 * against a checksum of the device's Android ID. The intent is then checked for a push request, or
 * for a migration request only when there is no push; an invalid request is answered through
 * PushManager or MigrationManager with an error code before finishing. Otherwise it routes to
 * CustomerCodeinputActivity when no default ID exists, or to VerifyActivity with the default or
 * push-matched user.
 */
package com.alnolia.otp.android.mirae.multiid;

import app.otp.LabelPair;
import app.otp.RootWarningListener;

import migration.MigrationKeyStore;
import migration.MigrationManager;
import push.PushData;
import push.PushDecryptor;
import push.PushManager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.remote.migration.MigrationCipher;
import com.alnolia.util.RootingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class EntryActivity extends BaseActivity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ROOT 체크.
        if (RootingUtil.isSuperUserAppExist()
            || RootingUtil.isRootedBinaryExist()
            || RootingUtil.canWriteOnSystem()) {
            // 루팅된 기기 처리
            final MessageDialog dialog = new MessageDialog(this);


            // Stops here: no layout is set and nothing else runs. The dialog can't be cancelled
            // and RootWarningListener handles its OK.
            dialog.showOkMessage(getString(R.string.rooting), getString(android.R.string.ok), new RootWarningListener(this));
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        // Sets the process-wide default zone to Etc/GMT-9, which under the Etc naming convention
        // is nine hours ahead of UTC; SimpleDateFormat instances created afterwards use it by
        // default.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-9"));
        
        String modelName = Build.MODEL;
        
        int timeMode = 0;
// timeMode 0 : normal model
// timeMode 1 : 삼성 M180S/K/L/W, M430S/K/L/W, M140S/K/L/W 태블릿
// timeMode 2 : 삼성 M380S/K/L/W 태블릿, 화면 방향 고정하지 않음
        if (modelName.equals("SHW-M180S")
            || modelName.equals("SHW-M180K")
            || modelName.equals("SHW-M180L")
            || modelName.equals("SHW-M180W")
            || modelName.equals("SHW-M430S")
            || modelName.equals("SHW-M430K")
            || modelName.equals("SHW-M430L")
            || modelName.equals("SHW-M430W")
            || modelName.equals("SHV-M140S")
            || modelName.equals("SHV-M140K")
            || modelName.equals("SHV-M140L")
            || modelName.equals("SHV-M140W")) {
            timeMode = 1;
        } else if (modelName.equals("SHW-M380S")
                   || modelName.equals("SHW-M380K")
                   || modelName.equals("SHW-M380L")
                   || modelName.equals("SHW-M380W")) {
            timeMode = 2;
            
        }
      
        // timeMode is kept in a static field for other screens; only mode 2 lets the screen
        // rotate, and every other model is locked to portrait.
        OtpDataManager.timeMode = timeMode;
        if (timeMode == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final String filesDir = EntryActivity.this.getFilesDir().toString();
        OtpDataManager.filesDir = filesDir;
        
        final String fileName = "_otpinfo.dat";
        // Whether the file exists is checked on this joined path, and the read below uses the same
        // path.
        final String filepath = util.ImageNameUtil.concat(filesDir, fileName);
        final File otpinfoFile = new File(filepath);
        final boolean otpinfoFileExist = otpinfoFile.exists();
        final boolean isOtpinfoFileExist = otpinfoFileExist && otpinfoFile.isFile();
        
        HashMap<String, String> lockSettings;
        
        if (isOtpinfoFileExist == true) {
            
            // 단말 정보 담은 파일 복호화 시작.
            String deviceInfo = OtpDataManager.getAndroidId();

            byte[] plainBuffer = null;

            // An empty Android ID skips decryption entirely, leaving plainBuffer null so the
            // built-in defaults below are used.
            if (deviceInfo.length() != 0) {

                try {

                    // 단말 정보 담은 ByteArray를 decrypt 시키기 위해 hash 추출.
                    deviceInfo = "MIRAE7" + deviceInfo;

                    // The expected checksum covers the literal prefix followed by the Android ID,
                    // so a file written on another device fails the comparison further down.
                    byte[] sha1Data = deviceInfo.getBytes();

                    byte[] out_key = new byte[16];

                    byte[] out_iv = new byte[16];

                    byte[] origHash = new byte[20];

                    // origHash receives the 20-byte checksum that must equal the first 20 bytes of
                    // the decrypted file.
                    OtpDataManager.otpEngine.mrSha1Csum(sha1Data, sha1Data.length, origHash);

                    // Key and IV come only from the fixed label, not from the device; the device
                    // binding rests on the checksum comparison alone.
                    OtpDataManager.otpEngine.deriveKey("MIRAE7", out_key, out_iv);

                    File target = new File(filepath);

                    int fileLen = -1;

                    // fileLen stays -1 when the file is gone or isn't a regular file, and then
                    // nothing is read.
                    if (target.exists() && target.isFile()) {

                        fileLen = (int) target.length();
                    }

                    byte[] fileData = null;

                    if(fileLen > 0) {

                        FileInputStream fis;

                        try {

                            // 파일 읽어들이기.
                            fis = new FileInputStream(filepath);

                            byte[] tempData = null;

                            int skipBytes = 0;

                            if((skipBytes + fileLen) > fileLen) {

                                skipBytes = (skipBytes + fileLen) - fileLen;

                            }

                            if(skipBytes > 0) {

                                tempData = new byte[skipBytes];
                            }

                            fileData = new byte[fileLen];

                            if(tempData != null) {

                                fis.read(tempData, 0, skipBytes);
                            }

                            fis.read(fileData, 0, fileLen);

                            fis.close();

                        } catch (FileNotFoundException e) {

                            e.printStackTrace();

                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }

                    // 읽은 데이터가 없으면 예외로 처리되어 기본값을 사용한다
                    byte[] outBuffer = new byte[fileData.length];

                    // aesDec writes the plaintext into outBuffer and returns its length; a
                    // negative or oversized result counts as failure and leaves plainBuffer null.
                    final int size = OtpDataManager.otpEngine.aesDec(out_key, out_iv, fileData, fileData.length, outBuffer);

                    if(size >= 0 && size <= outBuffer.length) {

                        byte[] hash = new byte[20];

                        // Decrypted layout: 20 checksum bytes, then the settings text. A result
                        // shorter than 20 bytes ends with plainBuffer null, through either a
                        // mismatch or an exception from arraycopy or the negative plainSize that
                        // the catch below handles.
                        System.arraycopy(outBuffer, 0, hash, 0, 20);

                        boolean isHashEquals = Arrays.equals(origHash, hash);

                        if(isHashEquals == true) {

                            // For example, a decrypted size of 84 leaves 64 bytes of settings text
                            // after the checksum.
                            int plainSize = size - 20;

                            plainBuffer = new byte[plainSize];

                            System.arraycopy(outBuffer, 20, plainBuffer, 0, plainSize);
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    plainBuffer = null;
                }
            }

            // 단말 정보 담은 파일 복호화 끝.

            String decData = null;

            if(plainBuffer == null) {

                // Defaults for an unreadable or mismatched file, written as key=value lines and
                // parsed by the same JsonMapper.parse call as decrypted text. An existing but
                // unreadable file therefore yields LockCount 0, while a missing file leaves the
                // key absent and gets 5 below.
                decData = "LockCount" + "=" + 0
                           + "\n" + "expireDate" + "=" + 29991231
                           + "\n" + "sn" + "=" + 999999999999999L
                           + "\n" + "createTime" + "=" + 0;
            } else {

                // Decoded with the platform default charset.
                decData = new String(plainBuffer);
            }

            lockSettings = json.JsonMapper.parse(decData);
            
        } else {
            
            // No file: the map is empty, so every lookup below returns null and takes its
            // fallback.
            lockSettings = new HashMap<String, String>();
        }
        
        String expireDate = lockSettings.get("expireDate");
        
        final String lockCountText = lockSettings.get("LockCount");

        OtpDataManager.lockCountText = lockCountText;
        
        if (OtpDataManager.lockCountText == null) {
            
            OtpDataManager.lockCountText = "5";
        }
        
        // LockCount must hold a decimal integer; surrounding whitespace is trimmed and any other
        // text makes parseInt throw.
        final int iLockCount = Integer.parseInt(OtpDataManager.lockCountText.trim());
        
        OtpDataManager.pinLockCount = iLockCount;
        
        String sn = lockSettings.get("sn");
        
        // The fallback serial differs by case: a missing file yields 999999999, while an
        // unreadable file yields the 15-digit 999999999999999 from the default text.
        OtpDataManager.serialNumber = sn;
        
        if (OtpDataManager.serialNumber == null) {
            
            OtpDataManager.serialNumber = "999999999";
        }
        
        String createTime = lockSettings.get("createTime");
        
        OtpDataManager.createTime = createTime;
        
        if (OtpDataManager.createTime == null) {
            
            OtpDataManager.createTime = "0";
        }

        // 초기화
        final policy.DeviceInitializer deviceInitializer = new policy.DeviceInitializer();

        try {

            // Any exception from init is swallowed, so startup goes on regardless of its outcome.
            deviceInitializer.client.init();

        } catch (Exception e) {
            // 초기화 실패는 무시한다
        }

        final LayoutInflater layoutInflater =
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the root element's own layout params are not applied.
        final ViewGroup mainLayout = (ViewGroup) layoutInflater.inflate(R.layout.entry, null);

        setContentView(mainLayout);

        // Both managers are initialised on every launch, and their single instances carry the
        // request, the parsed data and the reply channel through the rest of this method.
        PushManager.init();
        PushManager pushManager = PushManager.getInstance();

        MigrationManager.init();
        MigrationManager migrationManager = MigrationManager.getInstance();
        
        boolean needToModifyUi = true;
        
        final Bundle extras = this.getIntent().getExtras();

        if (extras != null)
        {
            // get request message
            Message requestMessage = extras.getParcelable("NAME_ANYOTP_REQUEST");
            Message migrationRequestMessage = extras.getParcelable("MIGRATION_REQUEST");
            
            // A push request takes precedence: the migration extra is examined only when no push
            // message is present.
            if (requestMessage != null)
            {
                pushManager.request.message = requestMessage;

                // get request data
                Bundle bundle = pushManager.request.message.getData();

                // 푸시 요청 정보의 에러 체크
                boolean isPushRequestValid = false;

                if (bundle != null && bundle.getString("reqOtp") != null)
                {

                    String reqOtp = bundle.getString("reqOtp");

                    try
                    {
                        // decrypt data

                        String plainText = PushDecryptor.getInstance().decrypt(reqOtp);
                        if (plainText != null)
                        {
                        	
                            // The decrypted text is split on literal pipes, since the character
                            // class avoids regex alternation. Fields 0 to 4 are required, and with
                            // fewer the indexing throws, leaving the request invalid.
                            String[] splitArray = plainText.split("[|]");

                            pushManager.pushData = new PushData();
                            pushManager.pushData.companyId = splitArray[0];
                            pushManager.pushData.sendTime = splitArray[1];
                            pushManager.pushData.mobileToken = splitArray[2];
                            
                            // A flag is true only for exactly Y; any other value, including
                            // lower-case y, counts as N.
                            pushManager.pushData.appAuthRequired = splitArray[3].equals("Y");
                            pushManager.pushData.autoReply = splitArray[4].equals("Y");
                            // The sixth field is optional; when it is absent, user matching
                            // defaults to exact, case-sensitive comparison.
                            if(splitArray.length > 5)
                            {
                                pushManager.pushData.exactIdMatch = splitArray[5].equals("Y");
                            }
                            else
                            {
                                pushManager.pushData.exactIdMatch = true;
                            }
                            //s[0] = companyId, s[1] = sendTime, s[2] = mobileToken, s[3] = 앱인증 필요 flag (Y / N)
                            isPushRequestValid = true;
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // An invalid or undecryptable push gets 0001, closes the screen and skips all UI
                // routing; pushData may already be partly filled if parsing failed midway.
                if (!isPushRequestValid)
                {
                    // 수신된 푸시 데이터 형식이 잘못된 경우 에러 처리
                    pushManager.sendResult("0001");
                    finish();
                    needToModifyUi = false;
                }
                else
                {
                    if (pushManager.pushData != null)
                    {
                        // A push that arrives before the time is synced gets 0008.
                        boolean mIsTimeSuccess = pushManager.isTimeSynced();

                        if (mIsTimeSuccess == false)
                        {
                            pushManager.sendResult("0008");
                            finish();
                            needToModifyUi = false;
                        }
                        else
                        {
                            // sendTime is in epoch milliseconds and is compared with the
                            // uncorrected device clock. For example, a push 61000 ms old, or one
                            // stamped 500 ms in the future, falls outside the 0 to 60000 window
                            // and gets 0004.
                            long sendTime = Long.parseLong(pushManager.pushData.sendTime);
                            long currentTime = System.currentTimeMillis();

                            // 푸시 전송 후 60초가 지났으면 에러 처리
                            if (currentTime - sendTime <= 60000 && currentTime - sendTime >= 0 ) {
                                // 유효 시간 이내
                            }
                            else
                            {
                                pushManager.sendResult("0004");
                                finish();
                                needToModifyUi = false;
                            }
                        }
                    }
                    else
                    {
                        pushManager.sendResult("0006");
                        finish();
                        needToModifyUi = false;
                    }
                }
            
            }
            else if (migrationRequestMessage != null)
            {
                migrationManager.request.message = migrationRequestMessage;
                
                // get request data
                Bundle migrationRequestBundle = migrationManager.request.message.getData();
                
                boolean isRequestValid = false;
                if (migrationRequestBundle != null)
                {
                    // The send time travels as a long and reaches the native decryptor as its
                    // decimal string, together with the encrypted and verification byte arrays and
                    // the key from MigrationKeyStore.
                    long migrationTime = migrationRequestBundle.getLong("time");
                    byte[] encryptedMessage = migrationRequestBundle.getByteArray("enc_message");
                    byte[] verifiedMessage = migrationRequestBundle.getByteArray("verify_message");
                    
                    try
                    {
                        MigrationKeyStore keyStore = MigrationKeyStore.getInstance(this);
                        
                        byte[] publicKey = keyStore.key;
                        
                        byte[] decryptedMessage = MigrationCipher.nativeDecryptMessage(encryptedMessage, publicKey, verifiedMessage, String.valueOf(migrationTime));
                        
                        if (decryptedMessage != null)
                        {
                            String decryptedString = new String(decryptedMessage);
                            
                            // Only a plaintext of exactly migration makes the request valid;
                            // anything else, a null result or an exception gets reply 3 and closes
                            // the screen.
                            if (decryptedString.equals("migration"))
                            {
                                migrationManager.migrationRequest = decryptedString;
                                isRequestValid = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                
                // 에러 반환
                if (!isRequestValid)
                {
                    // 에러 처리
                    migrationManager.sendResult(3);
                    finish();
                    needToModifyUi = false;
                }
            }
        }
        

        if (needToModifyUi)
        {
            // 현재단말에 등록된 iD가 있는지 검사후 등록된 아이디
            final OTPApp app = (OTPApp) this.getApplicationContext();

            String defaultId = app.getDefaultId();
            
            String targetCustomerCode = null;
            // No default ID means no registered user: a push gets 0003 and returns, a migration
            // gets 6, and a plain launch opens customer-code input marked firstLogin.
            if (defaultId == null)
            {
             
                if (pushManager.pushData != null) {
                    pushManager.sendResult("0003");
                    this.finish();
                    return;
                }
                
                if (migrationManager.migrationRequest != null)
                {
                    migrationManager.sendResult(6);
                    this.finish();
                }
                else
                {
                    final Intent targetIntent =
                            new Intent(EntryActivity.this, CustomerCodeinputActivity.class);
                    targetIntent.putExtra("arg1", "firstLogin");
                    
                    this.startActivity(targetIntent);
                }
                
            }
            else
            {
                boolean pushReceived = false;
                if (pushManager.pushData != null)
                {
                    pushReceived = true;
                }

                // PUSH CASE
                if (pushReceived)
                {
                    // PUSH EVENT로 실행된 경우

                    // PushManager의 Data에서 companyId (사번)가 일치 하는지 확인하여
                    // defaultUser와 Mapping시킨다.
                    List<LabelPair> tokenList = app.listUsers();
                    boolean pushHasValue = false;
                    // Matching takes the first registered user whose ID equals companyId. With
                    // exactIdMatch false the comparison ignores case, so companyId ab12 matches a
                    // stored AB12.
                    boolean exactCheck = pushManager.pushData.exactIdMatch;

                    String companyId = pushManager.pushData.companyId;
                    
                    for (LabelPair labelPair : tokenList)
                    {
                        String userId = labelPair.left;
                        String customerCode = labelPair.right;

                        if (exactCheck)
                        {
                            if (companyId.equals(userId))
                            {
                            	defaultId = userId;
                                targetCustomerCode = customerCode;
                                pushHasValue = true;
                                break;
                            }
                        }
                        else
                        {
                            if (companyId.equalsIgnoreCase(userId))
                            {
                                defaultId = userId;
                                targetCustomerCode = customerCode;
                                pushHasValue = true;
                                break;
                            }
                        }
                    }

                    // No registered user matches: reply 0002 and stop before opening any screen.
                    if (pushHasValue == false)
                    {
                        // 푸시의 사번값이 단말에 등록된 ID에 포함되어 있지 않음.
                        pushManager.sendResult("0002");
                        this.finish();
                        return;
                    }
                    else
                    {
                        // PushEvent로 실행되고, PushData의 companyId와 일치하는 ID가 있을 때 default user set.
                        app.setDefaultUser(defaultId, targetCustomerCode);
                    }
                }

                // Push and plain launches both end in VerifyActivity for defaultId; for a push
                // this is the matched user, now also saved as the default.
                final Intent targetIntent = new Intent(EntryActivity.this, VerifyActivity.class);

                targetIntent.putExtra("OWNER", defaultId);

                this.startActivity(targetIntent);
            }
            
            // Every routing outcome closes this entry screen.
            this.finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back finishes this activity and then calls restartPackage for its own package; the key
        // is still passed to super afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            synchronized(this) {

                this.finish();
            }

            ActivityManager am =
            (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);

            am.restartPackage(this.getPackageName());
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public boolean usesKillReceiver() {
        return false;
    }
}
