/*
 * Opens the SQLite database named in the constructor at schema version 1. It holds one user_id
 * table keyed by the pair of _id and c_name, so one id can appear under several c_name values.
 */
package app.otp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {
    public UserDbHelper(Context context) {
        // The null factory gives default cursors; raising the version number makes existing
        // databases run onUpgrade.
        super(context, "com.alnolia.otp.db.user", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // create
            sqLiteDatabase.execSQL("CREATE TABLE user_id ( " +
                    "_id TEXT, c_name TEXT, enc_data TEXT, otp_info TEXT, img_name TEXT, " +
                    "PRIMARY KEY(_id, c_name) );");
    }

    /**
     * Every upgrade drops and recreates the table, deleting all stored rows whatever the old and
     * new versions are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // drop
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS user_id");
        // create
            sqLiteDatabase.execSQL("CREATE TABLE user_id ( " +
                    "_id TEXT, c_name TEXT, enc_data TEXT, otp_info TEXT, img_name TEXT, " +
                    "PRIMARY KEY(_id, c_name) );");
    }
}
