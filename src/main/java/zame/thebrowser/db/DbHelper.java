/*
 * Runs one SQL statement, passing bind arguments only when there are any.
 */
package zame.thebrowser.db;

import android.database.sqlite.SQLiteDatabase;

public class DbHelper {

    public static void exec(SQLiteDatabase db, String sql, String[] args) {
        if (args == null) {
            db.execSQL(sql);
        } else {
            db.execSQL(sql, args);
        }
    }

}
