/*
 * Reconciles the stored sections with a new list. Sections missing from the list are deleted along
 * with their items and cached data. Surviving sections are renumbered in their stored order, and
 * only those whose name or position changed are updated. New sections are appended after them.
 * Afterwards every section except Saved is marked dirty.
 */
package zame.thebrowser.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.models.TbSection;

public class SectionsHelper {

    public static void updateSections(SQLiteDatabase db, ArrayList<TbSection> newSections) {
        HashSet<Integer> existingSectionIds = new HashSet<Integer>();
        HashMap<Integer, TbSection> newSectionsHash = new HashMap<Integer, TbSection>();
        ArrayList<Integer> removeList = new ArrayList<Integer>();
        ArrayList<Pair<TbSection, Integer>> updateList = new ArrayList<Pair<TbSection, Integer>>();

        for (TbSection section : newSections) {
            newSectionsHash.put(section.getId(), section);
        }

        // Only positive ids are read, in stored position order, so surviving sections keep their
        // relative order.
        Cursor cursor = db.rawQuery("SELECT _id,name,position FROM sections WHERE _id>? ORDER BY position", new String[] { String.valueOf(0) });

        // Positions are renumbered from 1; for example, kept sections stored at 3, 5 and 9 become
        // 1, 2 and 3.
        int position = 1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    existingSectionIds.add(id);

                    if (id > 0) {
                        TbSection section = newSectionsHash.get(id);

                        if (section == null) {
                            // remove nonexisting sections
                            removeList.add(id);

                        } else {
                            // update old sections
                            if (!TextUtils.equals(cursor.getString(1), section.getName()) || cursor.getInt(2) != position) {
                                // Only rows whose name or computed position differs are queued, so
                                // unchanged sections are not rewritten.
                                updateList.add(new Pair<TbSection, Integer>(section, position));
                            }
                            // Removed sections do not advance the counter, so the positions that
                            // follow close up the gap.
                            position++;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        db.beginTransaction();

        if (removeList.size() != 0) {
            // Ids are Integers, so they are joined straight into the IN lists; the section's items
            // are deleted with it.
            DbHelper.exec(db, String.format("DELETE FROM sections WHERE _id IN (%s)", TextUtils.join(",", removeList)), null);
            DbHelper.exec(db, String.format("DELETE FROM items WHERE sectionId IN (%s)", TextUtils.join(",", removeList)), null);

            for (Integer sectionId : removeList) {
                CachingManager.deleteCachedSection(sectionId);
            }
        }

        for (Pair<TbSection, Integer> pair : updateList) {
            DbHelper.exec(db, "UPDATE sections SET name=?,position=? WHERE _id=?", new String[] { pair.first.getName(), String.valueOf(pair.second), String.valueOf(pair.first.getId()) });
        }

        // New sections get the positions after the kept ones, in the order they appear in
        // newSections.
        for (TbSection section : newSections) {
            if (!existingSectionIds.contains(section.getId())) {
                DbHelper.exec(db, "INSERT INTO sections (_id,name,position,dirty) VALUES (?,?,?,1)", new String[] { String.valueOf(section.getId()), section.getName(), String.valueOf(position) });
                position++;
            }
        }

        // Every section except Saved ends up dirty, whether or not it changed.
        DbHelper.exec(db, "UPDATE sections SET dirty=1 WHERE dirty=0 AND _id<>?", new String[] { String.valueOf(TbSection.FIXED_SAVED) });

        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
