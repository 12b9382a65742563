/*
 * Application object that keeps one static instance, a lazily opened SQLite table user_id of
 * registered users, and default-user settings in the PREF shared preferences. Users are keyed by
 * the pair _id and c_name; saveUser inserts or updates a row, and the find and list methods read
 * rows back as TokenInfo or LabelPair values. onCreate must run before any static access, since
 * getAppContext and the preference helpers go through instance; it also swaps the serif typeface
 * and ensures WorkManager is initialized.
 */
package com.alnolia.otp.android.mirae.multiid.market;

import app.otp.UserDbHelper;
import app.otp.LabelPair;
import app.otp.TokenInfo;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class OTPApp extends Application {

	/**
	 * Set at the end of onCreate and cleared in onTerminate; getAppContext dereferences it, so a
	 * call outside that span throws NullPointerException.
	 */
	public static OTPApp instance		= null;
	public SQLiteDatabase database 	= null;
	public UserDbHelper dbHelper  = null;
	
	public void saveUser(String id, String encData, String otpInfo, String cName, String imgName) {
		SQLiteDatabase database = getDatabase();
		
		// 해당 id와 컴퍼니 명이 기등록인지 확인
		Cursor cursor = database.rawQuery("SELECT _id, enc_data FROM user_id WHERE _id = ? AND c_name = ?",
				new String[] {String.valueOf(id), String.valueOf(cName)});
		
		// A match on the (_id, c_name) pair decides between update and insert, so this method
		// never adds a second row for the same pair.
		boolean isUpdate = (cursor.moveToNext());
		if(isUpdate) {
			StringBuilder updateSQL = new StringBuilder();
			// The row found above is updated, its img_name included.
			updateSQL.append("UPDATE user_id SET enc_data = ?")
					.append(", otp_info = ?")
					.append(", img_name = ?")
					.append(" WHERE _id = ?")
					.append(" AND c_name = ?")
					.append(";");
			
			// String.valueOf turns a null argument into the text "null", and that text is what
			// gets stored.
			database.execSQL(updateSQL.toString(), new Object[] {String.valueOf(encData), String.valueOf(otpInfo),
					String.valueOf(imgName), String.valueOf(id), String.valueOf(cName)});
		} else {
			
			StringBuilder insertSQL = new StringBuilder();
			// The positional VALUES rely on the table's columns being in the order _id, c_name,
			// enc_data, otp_info, img_name.
			insertSQL.append("INSERT INTO user_id VALUES(?")
					.append(",?")
					.append(",?")
					.append(",?")
					.append(",?")
					.append(");");
			
			database.execSQL(insertSQL.toString(), new Object[] {String.valueOf(id), String.valueOf(cName),
					String.valueOf(encData), String.valueOf(otpInfo), String.valueOf(imgName)});
		}
		
		cursor.close();
	}
	
	public SQLiteDatabase getDatabase() {
		
		// Reopens through dbHelper when no handle exists yet or the cached one has been closed.
		if(database == null || !database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		
		return database;
	}
	
	public String getDefaultCname() {
		SharedPreferences pref = OTPApp.getAppContext().getSharedPreferences("PREF", MODE_PRIVATE);
		// Null until setDefaultUser has stored a value.
		return pref.getString("DEFAULT_CNAME", null);
	}
	
	public String getDefaultId() {
		SharedPreferences pref = OTPApp.getAppContext().getSharedPreferences("PREF", MODE_PRIVATE);
		return pref.getString("DEFAULT_ID", null);
	}
	
	public TokenInfo findUser(String id, String cName) {
		if(id != null && cName != null) {
			SQLiteDatabase database = getDatabase();
			Cursor cursor = database.rawQuery("SELECT _id, enc_data, otp_info, c_name , img_name FROM user_id WHERE _id = ? AND c_name = ?",
					new String[] {id, cName});
			TokenInfo info = null;
	        try {
	        	info = new TokenInfo();
	        	// Only the first matching row is read; no row or any read error yields null, and
	        	// the cursor is closed in every case.
	        	if (cursor.moveToNext()) {
	        		info.id = cursor.getString(0);
	        		info.encData = cursor.getString(1);
	        		info.otpInfo = cursor.getString(2);
	        		info.cName = cursor.getString(3);
	        		info.imgName = cursor.getString(4);
	        		
	            } else { info = null; }
	        } catch(Exception e) {
	        	info = null;
	        } finally {
	        	try{cursor.close();} catch(Exception ex) {}
	        }
			
	        return info;
		} else {
			return null;
		}
		
	}
	
	/**
	 * Returns every row as _id (left) and c_name (right); an empty table gives an empty list.
	 */
	public List<LabelPair> listUsers() {
		SQLiteDatabase database = getDatabase();
		Cursor cursor = database.rawQuery("SELECT _id, c_name FROM user_id", null);
		
		List<LabelPair> list = new ArrayList<>();
		
        while (cursor.moveToNext()) {
        	LabelPair pair = new LabelPair();
        	pair.left  		= cursor.getString(0);
        	pair.right 		= cursor.getString(1);
        	
        	list.add(pair);
        }
        
        cursor.close();
        
        return list;
	}
	
	public TokenInfo findUserByImgName(String id, String imgName) {
		if(id != null && imgName != null) {
			SQLiteDatabase database = getDatabase();
			// Matches img_name as a substring: imgName A01 matches A01.png and XA01.png, % or _
			// inside imgName act as wildcards, and the first matching row wins.
			Cursor cursor = database.rawQuery("SELECT _id, enc_data, otp_info, c_name , img_name FROM user_id WHERE _id = ? AND img_name LIKE ?",
					new String[] {id, "%" + imgName + "%"});
			TokenInfo info = null;
	        try {
	        	info = new TokenInfo();
	        	if (cursor.moveToNext()) {
	        		info.id = cursor.getString(0);
	        		info.encData = cursor.getString(1);
	        		info.otpInfo = cursor.getString(2);
	        		info.cName = cursor.getString(3);
	        		info.imgName = cursor.getString(4);
	        		
	            } else { info = null; }
	        } catch(Exception e) {
	        	info = null;
	        } finally {
	        	try{cursor.close();} catch(Exception ex) {}
	        }
			
	        return info;
		} else {
			return null;
		}
		
	}
	
	/**
	 * Renames the customer (c_name) of every user registered under this customer code's image
	 * (img_name "<code>.png"). Returns whether any user was renamed.
	 */
	public boolean setUserName(String customerCode, String cName) {
		ContentValues values = new ContentValues();
		values.put("c_name", cName);
		int rows = getDatabase().update("user_id", values, "img_name = ?", new String[] {customerCode + ".png"});
		return rows > 0;
	}
	
	/**
	 * Returns the customer codes of the stored users (img_name without ".png"), each once.
	 */
	public List<String> getAllStoredIds() {
		Cursor cursor = getDatabase().rawQuery("SELECT DISTINCT img_name FROM user_id", null);
		List<String> list = new ArrayList<>();
		while (cursor.moveToNext()) {
			String imgName = cursor.getString(0);
			if (imgName != null) {
				// replace removes every ".png" in the name, e.g. A01.png becomes A01.
				list.add(imgName.replace(".png", ""));
			}
		}
		cursor.close();
		return list;
	}
	
	public void setDefaultUser(String id, String cName) {
		SharedPreferences pref = OTPApp.getAppContext().getSharedPreferences("PREF", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("DEFAULT_ID",	 id);
		editor.putString("DEFAULT_CNAME", cName);
		
		// commit writes synchronously, so the new defaults are visible to the getters as soon as
		// this returns.
		editor.commit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // font style 변경
        try { 
        	// Overwriting the static Typeface.SERIF field by reflection makes views that ask for
        	// the serif family use this asset font; any failure, such as a missing asset, is
        	// ignored and the system font stays.
        	Typeface customFontTypeface = Typeface.createFromAsset(getAssets(), "fonts/DAKIL.TTF");

        	Field defaultFontTypefaceField = Typeface.class.getDeclaredField("SERIF"); 
            defaultFontTypefaceField.setAccessible(true); 
            defaultFontTypefaceField.set(null, customFontTypeface); 
         } catch (Exception e) {
        } 
        
        dbHelper = new UserDbHelper(this);
        
        // the manifest's WorkManagerInitializer has run by now on a device; a host that runs no providers gets it here
        if (WorkManagerImpl.getInstance() == null) {
        	WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
        }
        
        instance = this;
    }
	
	@Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, not on production
        // devices, so this cleanup does not run there.
        super.onTerminate();
        
        if(database != null && database.isOpen()) {
        	database.close();
        }
        
        dbHelper.close();
        
        instance = null;
    }
	
	public static Context getAppContext() {
        return instance.getApplicationContext();
    }
	
	/**
	 * Scales a size laid out for a 640-unit reference width in proportion to width; pixel times
	 * width is multiplied as int before the float division.
	 */
	public static float scale(int width, int pixel) {
		// For example, pixel 100 with width 360 gives 56.25.
		return pixel * width / 640f;
	}
}
