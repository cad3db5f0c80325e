/*
 * Creates the app's SQLite database: three tables (sections, items, bookmarks) with their indexes,
 * plus six seeded section rows. Schema changes go through migrate, one numbered step at a time.
 * onCreate replays every step from 1 up to DB_VERSION. onUpgrade replays only the steps after the
 * stored version. The context is kept so the seeding step can read localized section names from
 * string resources.
 */
package zame.thebrowser.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import zame.thebrowser.R;
import zame.thebrowser.models.TbSection;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Set once in the constructor and read only by migrate, which needs it to fetch localized
     * names for three seeded sections.
     */
    protected Context context;

    public static final String DB_NAME = "thebrowser.db";
    /**
     * Both onCreate and onUpgrade loop up to this value, so raising it needs a matching case in
     * migrate or the new step does nothing.
     */
    public static final int DB_VERSION = 1;

    public DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install runs the same steps as an upgrade, so both paths end with the same
        // schema and seed rows.
        for (int i = 1; i <= DB_VERSION; i++) {
            migrate(db, i);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run from oldVersion+1 through newVersion inclusive; for example, old 1 and new 3
        // runs migrate(db, 2) and then migrate(db, 3).
        while (oldVersion < newVersion) {
            oldVersion++;
            migrate(db, oldVersion);
        }
    }

    protected void migrate(SQLiteDatabase db, int dbVersion) {
        switch (dbVersion) {
            case 1:
                // The dirty column is stored as 0/1; position orders the sections, hence the index
                // on it.
                db.execSQL("CREATE TABLE sections (_id INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL, position INTEGER NOT NULL, dirty INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX sections_position ON sections (position)");

                // items has no primary key; a row is identified by the pair of _id and sectionId,
                // which is how the item queries filter it.
                db.execSQL("CREATE TABLE items (_id INTEGER NOT NULL, sectionId INTEGER NOT NULL, timestamp INTEGER NOT NULL, itemType TEXT NOT NULL, data TEXT NOT NULL)");
                db.execSQL("CREATE INDEX items_id ON items (_id)");
                db.execSQL("CREATE INDEX items_sectionId ON items (sectionId)");
                db.execSQL("CREATE INDEX items_timestamp ON items (timestamp)");

                // deleted and sync are 0/1 flags; hash is the lookup key for a saved URL.
                db.execSQL("CREATE TABLE bookmarks (_id INTEGER NOT NULL, itemId INTEGER NOT NULL, hash TEXT NOT NULL, deleted INTEGER NOT NULL, sync INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX bookmarks_id ON bookmarks (_id)");
                db.execSQL("CREATE INDEX bookmarks_itemId ON bookmarks (itemId)");
                db.execSQL("CREATE INDEX bookmarks_hash ON bookmarks (hash)");
                db.execSQL("CREATE INDEX bookmarks_deleted ON bookmarks (deleted)");
                db.execSQL("CREATE INDEX bookmarks_sync ON bookmarks (sync)");

                // initially populate db with current sections

                DbHelper.exec(db, "INSERT INTO sections (_id,name,position,dirty) VALUES (?,'Saved',0,1)", new String[] { String.valueOf(TbSection.FIXED_SAVED) });
                // The three fixed section names here are literal SQL text rather than resources,
                // and all of them share position 0.
                DbHelper.exec(db, "INSERT INTO sections (_id,name,position,dirty) VALUES (?,'Videos',0,1)", new String[] { String.valueOf(TbSection.FIXED_VIDEO) });
                DbHelper.exec(db, "INSERT INTO sections (_id,name,position,dirty) VALUES (?,'Quotations',0,1)", new String[] { String.valueOf(TbSection.FIXED_QUOTATION) });
                // The three resource-named sections get positions -2, -1 and 0, so
                // best-of-the-moment sorts ahead of the others when ordered by position.
                DbHelper.exec(db, "INSERT INTO sections (_id,name,position,dirty) VALUES (?,?,?,1)", new String[] { String.valueOf(TbSection.FIXED_BOTM), context.getString(R.string.best_of_the_moment), String.valueOf(-2) });
                DbHelper.exec(db, "INSERT INTO sections (_id,name,position,dirty) VALUES (?,?,?,1)", new String[] { String.valueOf(TbSection.FIXED_INTERVIEWS), context.getString(R.string.fivebooks_interviews), String.valueOf(-1) });
                DbHelper.exec(db, "INSERT INTO sections (_id,name,position,dirty) VALUES (?,?,?,1)", new String[] { String.valueOf(TbSection.FIXED_SEPARATOR), context.getString(R.string.section_highlights), String.valueOf(0) });

                break;

            default:
                break;

        }
    }

}
