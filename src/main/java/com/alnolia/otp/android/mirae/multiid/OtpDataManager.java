/*
 * Keeps the current user's OTP state in static fields and moves each user's OTP secret between
 * three forms: a server-supplied hex string, a PIN-encrypted blob, and a generated code.
 * saveOtpData parses the server string and encrypts the PIN, the secret and a SHA-1 checksum under
 * a key derived from the PIN. It writes the result to a per-user file and passes the hex form plus
 * a metadata JSON to the application's user store. verifyPin and loadOtpKey look the user up
 * again, choose the current or legacy key derivation by the "newversion" marker, decrypt, and call
 * applyOtpInfo to refill the static metadata. OtpGenerateTask runs loadOtpKey off the main thread,
 * so createTime is refreshed for that user before the time step is chosen.
 */
package com.alnolia.otp.android.mirae.multiid;

import app.otp.BundleHandler;
import app.otp.TokenInfo;

import util.HexCodec;
import json.JsonMapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.alnolia.otp.Otp;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtpDataManager {

    /**
     * Set by verifyPin to the six PIN characters it decrypts; writeSecretFile encrypts whatever
     * this holds. The local of the same name in saveOtpData does not touch it.
     */
    public static String  secretKey = "";
    public static String lockCountText = "";
    public static  String imageName;
    public static String  customerName;
    public static String  pinCode;
    public static String  otpData;
    public static String  expireDate = "";
    public static  String lockCount = "";
    public static String  serialNumber = "";
    public static String  productSerial = "";
    public static String  filesDir = "";
    public static String  createTime = "";
    /**
     * Starts at 5 and is replaced from the "LockCount" metadata by saveOtpData and applyOtpInfo.
     */
    public static int     pinLockCount = 5;
    public static String   userId = "DEFAULT";
    public static int     retryCount;
    public static  boolean isVerified;
    public static int         timeMode;
    /**
     * One engine is shared by every method here and by OtpGenerateTask's background thread;
     * initCipher swaps in a new instance.
     */
    public static Otp otpEngine = new Otp();

    public OtpDataManager() {
    }

    /**
     * Resets the stored PIN failure counter in the "PREF" preferences; commit writes it
     * synchronously before returning.
     */
    public static void clearPinFailCount() {
        SharedPreferences sharedPreferences =
                OTPApp.getAppContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("CNT_PIN_INPUT_FAIL", 0);
        editor.commit();
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory; a missing name
     * or a directory is left alone.
     */
    public static void deleteInternalFile(String fileName) {
        File file = OTPApp.getAppContext().getFileStreamPath(fileName);
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Expects serverOtpKey to have at least 66 characters: 40 hex characters of secret (20 bytes),
     * then 12 serial, 2 createTime, 2 more, 2 lock count and 8 expiry characters at offsets 40,
     * 52, 54, 56 and 58. A shorter string, bad hex or a non-numeric lock field throws inside the
     * try and returns false.
     */
    public static boolean saveOtpData(
            String userId, String pin, String serverOtpKey, String cName, String imgName) {
        if (userId == null || userId.length() == 0 || pin == null ||
            pin.length() == 0) {
            return false;
        }
        if (serverOtpKey == null || serverOtpKey.length() == 0) {
            return false;
        }
        try {
            byte[] serverKeyBytes = serverOtpKey.getBytes();
            byte[] otpSecret      = HexCodec.decode(serverOtpKey.substring(0, 40));
            // 26 = 12 + 2 + 2 + 2 + 8, the serial, createTime, unnamed, lock and expiry fields
            // copied in that order; its SHA-1 is stored beside the secret.
            int metaBlockSize = 26;
            byte[] metaBlock      = new byte[metaBlockSize];
            System.arraycopy(serverKeyBytes, 40, metaBlock, 0, 12);
            byte[] serialBytes = new byte[12];
            System.arraycopy(serverKeyBytes, 40, serialBytes, 0, 12);
            serialNumber  = new String(serialBytes);
            productSerial = serialNumber;
            System.arraycopy(serverKeyBytes, 52, metaBlock, 12, 2);
            byte[] createTimeBytes = new byte[2];
            System.arraycopy(serverKeyBytes, 52, createTimeBytes, 0, 2);
            createTime = new String(createTimeBytes).trim();
            System.arraycopy(serverKeyBytes, 54, metaBlock, 14, 2);
            System.arraycopy(serverKeyBytes, 56, metaBlock, 16, 2);
            byte[] lockBytes = new byte[2];
            System.arraycopy(serverKeyBytes, 56, lockBytes, 0, 2);
            lockCount = new String(lockBytes).trim();
            lockCountText = lockCount;
            // Two characters trimmed and parsed, e.g. "05" gives 5. A non-digit throws, leaving
            // the static fields already set above changed while the method returns false.
            pinLockCount  = Integer.parseInt(lockCount);
            System.arraycopy(serverKeyBytes, 58, metaBlock, 18, 8);
            byte[] expireBytes = new byte[8];
            System.arraycopy(serverKeyBytes, 58, expireBytes, 0, 8);
            expireDate = new String(expireBytes);
            // Layout is bytes 0–5 PIN, 6–25 secret, 26–45 checksum. A PIN under 6 bytes makes the
            // copy below throw and the method return false, and bytes past the sixth are dropped,
            // which is why verifyPin compares against only six characters.
            byte[] payload = new byte[6 + 20 + 20];
            byte[] aesKey = new byte[16];
            byte[] aesIv  = new byte[16];
            // SHA1(metaBlock) 계산
            int sha1Size = 20;
            byte[] otpKeyChecksum = new byte[sha1Size];
            otpEngine.mrSha1Csum(metaBlock, metaBlockSize, otpKeyChecksum);
            // 6Byte(PIN) + 20Byte(otpKey) + 20Byte(SHA1) 로 구성된 content를 PIN 기반 키로 암호화
            System.arraycopy(pin.getBytes(), 0, payload, 0, 6);
            System.arraycopy(otpSecret, 0, payload, 6, 20);
            System.arraycopy(otpKeyChecksum, 0, payload, 26, sha1Size);
            // Fills aesKey and aesIv from the PIN, so the same PIN through deriveKey in verifyPin
            // and loadOtpKey reproduces them.
            otpEngine.deriveKey(pin.toCharArray(), aesKey, aesIv);
            // 46Byte content를 16 bytes 블록 단위로 맞추면 48Byte
            byte[] otpKeyWithIv = new byte[48];
            // 암호화된 content를 fileName에 저장
            otpEngine.aesEnc(aesKey, aesIv, payload, payload.length, otpKeyWithIv);
            // For userId "user1" this gives "user1_OTP_DATA.dat"; readOtpData and fileExists open
            // the name they are given as is and add no suffix.
            String fileName =
                    userId
                    + "_OTP_DATA"
                    + ".dat";
            // Mode 0 is Context.MODE_PRIVATE, so an existing file for this user is replaced.
            FileOutputStream fos    = OTPApp.getAppContext().openFileOutput(fileName, 0);
            fos.write(otpKeyWithIv);
            fos.flush();
            fos.close();
            HashMap<String, String> otpInfoMap = new HashMap<>();
            otpInfoMap.put("LockCount", lockCount);
            otpInfoMap.put("expireDate", expireDate);
            otpInfoMap.put("sn", productSerial);
            otpInfoMap.put("createTime", createTime);
            String jsonInfo = JsonMapper.toJson(otpInfoMap);
            // The 10-character "newversion" marker tells verifyPin and loadOtpKey to strip
            // substring(10) and use deriveKey instead of deriveLegacyKey.
            String secretKey =
                    "newversion"
                    + HexCodec.encode(otpKeyWithIv);
            ((OTPApp) OTPApp.getAppContext())
                    .saveUser(userId, secretKey, jsonInfo, cName, imgName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getAndroidId() {
        String androidId = android.provider.Settings.Secure
                                   .getString(OTPApp.getAppContext().getContentResolver(), "android_id");
        // Falls back to a fixed value when the platform gives null or an empty string.
        return (androidId == null || androidId.length() == 0)
            ? "12345678901234"
            : androidId;
    }

    // fresh crypto engine before a batch of key operations (PIN change)
    public static void initCipher() {
        otpEngine = new Otp();
    }

    /**
     * Input of the form "Alpha#Beta" yields "Alpha" when the default language is "ko" and "Beta"
     * otherwise. For "Alpha#", split drops the trailing empty part, nameParts[1] throws, and the
     * input comes back unchanged.
     */
    public static String selectLocalizedName(String localizedName) {
        try {
            if (localizedName != null && localizedName.contains("#")) {
                String[] nameParts = localizedName.split("#");
                String korean = nameParts[0];
                String english = nameParts[1];

                if (Locale.getDefault().getLanguage().equals("ko")) {
                    localizedName = korean;
                } else {
                    localizedName = english;
                }
            }
        } catch (Exception localeError) {
            localeError.printStackTrace();
        }
        return localizedName;
    }

    /**
     * Scans the "customerInfoList" array in the CustomerInfo.json asset and returns the "code" of
     * the first entry whose "name" equals displayName. It returns null when the asset cannot be
     * read, nothing matches, or any JSON or null-argument error is caught.
     */
    public static String findCustomerCode(String displayName) {
        String customerCode = null;
        try {
            String customerInfoJson = null;

            try {
                InputStream assetInputStream =
                        ((OTPApp) OTPApp.getAppContext())
                                .getAssets()
                                .open("CustomerInfo.json");
                int charCount = assetInputStream.available();
                byte[] charBuffer = new byte[charCount];
                assetInputStream.read(charBuffer);
                assetInputStream.close();
                customerInfoJson = new String(charBuffer, "UTF-8");
            } catch (Exception assetError) {
                assetError.printStackTrace();
                customerInfoJson = null;
            }

            if (customerInfoJson != null) {
                JSONObject customerInfoJsonObject =
                        new JSONObject(customerInfoJson);
                JSONArray customerInfoList =
                        customerInfoJsonObject.getJSONArray("customerInfoList");
                // getJSONArray throws rather than returns null when the key is missing, so that
                // case ends in the outer catch with a null result.
                if (customerInfoList != null) {
                    for (int i = 0; i < customerInfoList.length();
                         i++) {

                        JSONObject customerInfo =
                                customerInfoList.getJSONObject(i);
                        String customerName =
                                customerInfo.getString("name");

                        if (displayName.equals(customerName)) {
                            customerCode = customerInfo.getString("code");
                            break;
                        }
                    }
                }
            }
        } catch (Exception customerCodeError) {
            customerCodeError.printStackTrace();
        }
        return customerCode;
    }

    /**
     * Fills lockCountText, pinLockCount, serialNumber and createTime, using "5", "999999999" and
     * "0" for missing keys. A null map or non-numeric LockCount throws to the caller; verifyPin
     * and loadOtpKey catch it and fail.
     */
    public static void applyOtpInfo(HashMap<String, String> otpInfoMap) {
        String expireDateFromMap = otpInfoMap.get("expireDate");
        lockCountText = otpInfoMap.get("LockCount");
        if (lockCountText == null) {
            lockCountText = "5";
        }
        pinLockCount =
                Integer.parseInt(lockCountText.trim());
        serialNumber = otpInfoMap.get("sn");
        if (serialNumber == null) {
            serialNumber = "999999999";
        }
        createTime = otpInfoMap.get("createTime");
        if (createTime == null) {
            createTime = "0";
        }
    }

    /**
     * Decrypts a private file with the fixed file key from getFileKey, not a PIN key, so it pairs
     * with writeSecretFile. A missing file makes openFileInput throw FileNotFoundException, which
     * returns null, as do an empty file and a negative aesDec result.
     */
    public static String readOtpData(String userId) {
        InputStream fis = null;
        byte[] aesKey = new byte[16];
        byte[] aesIv = new byte[16];
        otpEngine.getFileKey(aesKey, aesIv);
        try {
            fis = OTPApp.getAppContext().openFileInput(userId);
            if (fis == null) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
                return null;
            }
            int byteCount = fis.available();
            if (byteCount == 0) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
                return null;
            }
            byte[] encryptedData = new byte[byteCount];
            fis.read(encryptedData);
            byte[] decryptedData = new byte[byteCount];
            if (otpEngine.aesDec(aesKey, aesIv, encryptedData, byteCount, decryptedData) < 0) {
                if (fis != null) {
                    try {
                        fis.close();
                        return null;
                    } catch (IOException iOException) {
                        return null;
                    }
                }
                return null;
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            return new String(decryptedData);
        } catch (Exception e) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException closeError) {
                }
            }
            return null;
        } catch (Throwable th) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            throw th;
        }
    }

    public static String getPhoneNumber() {
        return "01012345678";
    }

    /**
     * Returns the 20-byte OTP secret for the user, or null on a null or empty key, unknown user,
     * id mismatch, null metadata, aesDec result of zero or less, or any caught exception. The
     * stored PIN is not compared with inputPin here; that check is in verifyPin.
     */
    public static byte[] loadOtpKey(String userKey, String inputPin, String customerName) {
        byte[] serverOtpKey = null;
        if (userKey != null) {
            try {
                if (userKey.length() != 0) {
                    byte[] aesKey = new byte[16];
                    byte[] ivKey = new byte[16];
                    TokenInfo entryInfo =
                            ((OTPApp) OTPApp.getAppContext())
                                    .findUser(userKey, customerName);
                    if (entryInfo == null) {
                        return null;
                    }

                    // userKey: ownerId
                    if (userKey.equals( entryInfo.id)) {
                        // PBKDF2 적용 이후 유저
                        if (entryInfo.encData.contains("newversion")) {
                            String filteredSecretKey =
                                    entryInfo.encData.substring(10, entryInfo.encData.length());
                            serverOtpKey = HexCodec.decode(filteredSecretKey);

                            otpEngine.deriveKey(inputPin.toCharArray(), aesKey, ivKey);
                        } else {
                            // PBKDF2 적용 이전 유저
                            serverOtpKey = HexCodec.decode(entryInfo.encData);

                            otpEngine.deriveLegacyKey(inputPin, aesKey, ivKey);
                        }

                        HashMap<String, String> otpInfoMap = JsonMapper.fromJson(entryInfo.otpInfo);
                        if (otpInfoMap == null) {
                            return null;
                        }

                        // Runs before decryption, so the static metadata is replaced even when the
                        // PIN then fails to decrypt.
                        applyOtpInfo(otpInfoMap);
                        byte[] decryptedKey = new byte[serverOtpKey.length];
                        int result = otpEngine.aesDec(aesKey, ivKey, serverOtpKey, serverOtpKey.length, decryptedKey);
                        if (result <= 0) {
                            return null;
                        }

                        // 복호화된 (6 + 20 + 20) byte를 쪼개서 pin, otpKey byte 형태로 뽑아냄
                        byte[] pinE = new byte[6];
                        int pinELen = 6;
                        System.arraycopy(decryptedKey, 0, pinE, 0, pinELen);
                        // +20 추출 newclientotpKey
                        byte[] otpKey = new byte[20];
                        int otpKeyDataLen = 20;
                        System.arraycopy(decryptedKey, pinELen, otpKey, 0, otpKeyDataLen);
                        // 26Byte 이후 icv값(SHA1(metaBlock)) 추출
                        int metaBlockLen = 26;
                        // For the 46-byte payload written by saveOtpData, result 46 gives 20
                        // checksum bytes. A result under 26 makes the size negative, which throws
                        // and returns null.
                        byte[] metaBlock = new byte[result - metaBlockLen];
                        System.arraycopy(decryptedKey, metaBlockLen, metaBlock, 0, metaBlock.length);
                        return otpKey;
                    }
                    return null;
                }
            } catch (Exception otpKeyError) {
                otpKeyError.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decrypts the stored blob with a key derived from userPin and succeeds only when the first
     * six decrypted bytes, as a string, equal userPin exactly. Stored "123456" against "1234567"
     * gives false. On success it refreshes the static metadata and imageName.
     */
    public static boolean verifyPin(String userId, String userPin, String customerName) {
        if (userId != null && userId.length() != 0) {
            if (userPin != null && userPin.length() != 0) {
                try {
                    byte[] encryptedKey = null;
                    byte[] aesKey = new byte[16];
                    byte[] ivKey = new byte[16];
                    TokenInfo user = ((OTPApp) OTPApp.getAppContext()).findUser(userId, customerName);
                    if (user == null) {
                        return false;
                    }

                    if (userId.equals(user.id)) {
                        // PBKDF2 적용 이후
                        if (user.encData.contains("newversion")) {
                            String filteredSecretKey = user.encData.substring(10, user.encData.length());
                            encryptedKey = HexCodec.decode(filteredSecretKey);

                            otpEngine.deriveKey(userPin.toCharArray(), aesKey, ivKey);
                            // PBKDF2 적용 이전
                        } else {
                            encryptedKey = HexCodec.decode(user.encData);

                            otpEngine.deriveLegacyKey(userPin, aesKey, ivKey);
                        }


                        byte[] decryptedKey = new byte[encryptedKey.length];
                        int result = otpEngine.aesDec(aesKey, ivKey, encryptedKey, encryptedKey.length, decryptedKey);

                        if (result <= 0) {
                            return false;
                        }

                        // 복호화된 (6 + 20 + 20) byte를 쪼개서 pin, otpKey byte 형태로 뽑아냄
                        int pinELen = 6;
                        byte[] pinE = new byte[pinELen];
                        System.arraycopy(decryptedKey, 0, pinE, 0, pinE.length);
                        // +20 추출 newclientotpKey
                        int otpKeyDataLen = 20;
                        byte[] otpKey = new byte[otpKeyDataLen];
                        System.arraycopy(decryptedKey, pinELen, otpKey, 0, otpKeyDataLen);

                        // 26Byte 이후 icv값(SHA1(metaBlock)) 추출
                        int metaBlockLen = 26;
                        byte[] metaBlock = new byte[result - metaBlockLen];
                        System.arraycopy(decryptedKey, metaBlockLen, metaBlock, 0, metaBlock.length);

                        // Assigned before the comparison, so secretKey holds the decrypted PIN
                        // even when the method then returns false.
                        secretKey = new String(pinE);
                        if (secretKey.compareTo(userPin) == 0) {
                            HashMap<String, String> otpInfo = JsonMapper.fromJson(user.otpInfo);
                            // If otpInfo is null the call throws and the catch below returns
                            // false, after secretKey was already set.
                            applyOtpInfo(otpInfo);
                            imageName = user.imgName;
                            return true;
                        }
                        return false;
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Treats a file as present when openFileInput succeeds for the exact name given.
     */
    public static boolean fileExists(String userId) {
        FileInputStream fis = null;
        try {
            fis = OTPApp.getAppContext().openFileInput(userId);
        } catch (FileNotFoundException e) {
            return false;
        }
        try { fis.close(); } catch (IOException e) { }
        return true;
    }

    /**
     * The static lock only orders creation and start; AsyncTask.execute must be called from the
     * main thread.
     */
    public static synchronized OtpGenerateTask executeOtpTask(Bundle inputBundle, BundleHandler resultHandler) {
        OtpGenerateTask otpTask = new OtpGenerateTask(inputBundle, resultHandler);
        otpTask.execute(new Void[0]);
        return otpTask;
    }

    /**
     * Encrypts the static secretKey plus a fixed suffix with the getFileKey key into a private
     * file. Output size is 16 + floor(n/16)*16 for n characters, e.g. 55 gives 64 and 48 gives 64.
     * The write happens only if aesEnc returns exactly that size; otherwise the file is left empty
     * and the method returns false.
     */
    public static boolean writeSecretFile(String fileName) {
        String junkKey = "qjk69oqpofekj^jfowkl;!#jtio69sjfkv;a!%^$vbmnkal;a";
        FileOutputStream fos = null;

        String secretData = secretKey + junkKey;
        byte[] aesKey = new byte[16];
        byte[] ivKey = new byte[16];
        otpEngine.getFileKey(aesKey, ivKey);

        try {
            fos = OTPApp.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);

            // 암호화 처리하기 위한 구문
            byte[] aesResult = new byte[16 + ((secretData.length() / 16) * 16)];
            int encryptedLength = otpEngine.aesEnc(aesKey, ivKey, secretData.getBytes(), secretData.getBytes().length, aesResult);

            if (encryptedLength == aesResult.length) {
                fos.write(aesResult);
                fos.flush();
            } else {
                return false;
            }
        } catch (FileNotFoundException fileNotFoundError) {
            return false;
        } catch (IOException ioError) {
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }

        }

        return true;
    }

    /**
     * Reads "OWNER", "PIN" and "CNAME" from the input bundle, loads the secret, and stores a
     * six-digit code under "OTP_NUM" in resultBundle. It sets resultBundle to null on any failure;
     * onPostExecute hands either result to the callback on the main thread.
     */
    public static class OtpGenerateTask extends AsyncTask {

        public BundleHandler callback;
        public Bundle inputBundle;
        public Bundle resultBundle;

        public OtpGenerateTask(Bundle inputBundle, BundleHandler callback) {
            this.inputBundle = inputBundle;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Object[] values) {
        }

        @Override
        public Object doInBackground(Object[] params) {
            String ownerId = inputBundle.getString("OWNER");
            String pin = inputBundle.getString("PIN");
            String cName = inputBundle.getString("CNAME");

            byte[] otpKey = loadOtpKey(ownerId, pin, cName);

            if (otpKey != null) {
                try {
                    byte[] otpBytes = new byte[8];
                    // The stored server gap is in milliseconds and is added before converting to
                    // seconds.
                    long currentTime = (System.currentTimeMillis() + TimeSync.getServerTimeGap()) / 1000;
                    // 기준 시각 이후 경과 초
                    currentTime -= 946652400L;
                    int timeStep = (int) currentTime;

                    // createTime was just set for this user by loadOtpKey's applyOtpInfo. If the
                    // elapsed seconds are 90, "1" gives step 3, "2" gives 6, and any other value,
                    // including the default "0", gives 1.
                    if (createTime.equals("1")) {
                        timeStep /= 30;
                    } else if (createTime.equals("2")) {
                        timeStep /= 15;
                    } else {
                        timeStep /= 60;
                    }

                    // getOtp fills the 8-byte buffer; trim removes trailing zero bytes, since
                    // String.trim strips every character up to U+0020.
                    otpEngine.getOtp(otpBytes, 6, timeStep, otpKey);
                    Bundle resultBundle = new Bundle();
                    String otpNum = new String(otpBytes).trim();
                    resultBundle.putString("OTP_NUM", otpNum);
                    this.resultBundle = resultBundle;
                } catch (Exception e) {
                    this.resultBundle = null;
                }
            } else {
                this.resultBundle = null;
            }
            // The return value is not read; callers learn success only from whether resultBundle
            // is null.
            return Boolean.TRUE;
        }

        @Override
        public void onPostExecute(Object result) {
            if (this.callback != null) {
                this.callback.handleBundle(this.resultBundle);
            }
        }
    }
}
