/*
 * Opens the SQLite file consumelog.db at schema version 1 and creates the one table consumelog the
 * first time the file is opened. Callers get the database through getReadableDatabase or
 * getWritableDatabase, as the tests do, and close it themselves.
 */
package common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the table consumelog, one row a purchase on its way from Google Play to the game's server.
 */
public class DbHelper extends SQLiteOpenHelper {
    public DbHelper(Context context) {
        super(context, "consumelog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet. AUTOINCREMENT keeps _id rising, so ordering
        // by _id gives insert order. xtmills holds epoch milliseconds, which the tests set some
        // days back.
        db.execSQL("CREATE TABLE consumelog (_id INTEGER PRIMARY KEY AUTOINCREMENT, orderid TEXT, productid TEXT,"
                + " itemdetail TEXT, itempurchase TEXT, ptoken TEXT, signature TEXT, rescode INTEGER, rstate INTEGER,"
                + " pstate INTEGER, xtmills INTEGER, pricemicro INTEGER, currency TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
