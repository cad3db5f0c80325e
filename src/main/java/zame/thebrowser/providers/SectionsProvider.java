/*
 * Keeps the local sections table in step with the remote API and tracks which sections need their
 * items refreshed. updateSections runs a background task that fetches sections through TbApi and
 * writes them with SectionsHelper. When it ends, the task clears its reference on TbApplication
 * and notifies MainActivity if one exists. Dirty flags in the sections table are set for all rows
 * by markDirty, cleared per section, and read by isDirty.
 */
package zame.thebrowser.providers;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

import zame.thebrowser.TbApplication;
import zame.thebrowser.activities.MainActivity;
import zame.thebrowser.db.DbHelper;
import zame.thebrowser.db.SectionsHelper;
import zame.thebrowser.models.TbSection;

public class SectionsProvider {

	public static void updateSections() {
		
		// The task is kept on the application so other code can tell an update is running; the
		// completion callback sets it back to null.
		TbApplication.self.updateSectionsTask = new UpdateSectionsTask(new Runnable() {
            public void run() {
                TbApplication.self.updateSectionsTask = null;
                if (MainActivity.self != null) {
                    MainActivity.self.onUpdateSectionsComplete();
                }
            }
        });
		TbApplication.self.updateSectionsTask.execute();
		
	}

    public static void markDirty() {
        DbHelper.exec(TbApplication.self.db, "UPDATE sections SET dirty=1 WHERE dirty=0", null);
    }

    /**
     * Returns true when no section with a positive _id exists, and also when the query returns no
     * cursor.
     */
    public static boolean isInitialUpdateRequired() {
        boolean ret = true;
        Cursor c = TbApplication.self.db.rawQuery("SELECT _id FROM sections WHERE _id>0 LIMIT 1", null);
        if (c != null) {
            ret = (c.getCount() == 0);
            c.close();
        }
        return ret;
    }

    /**
     * A section counts as dirty if its flag is 1, if it has no row (ret stays true), or if the
     * flag is 0 but it has no items yet.
     */
    public static boolean isDirty(int sectionId) {
        boolean ret = true;
        Cursor c = TbApplication.self.db.rawQuery("SELECT dirty FROM sections WHERE _id=? LIMIT 1", new String[] {String.valueOf(sectionId)});
        if (c != null) {
            if (c.moveToFirst()) {
                ret = (c.getInt(0) == 1);
            }
            c.close();
        }

        if (!ret) {
            c = TbApplication.self.db.rawQuery("SELECT _id FROM items WHERE sectionId=? LIMIT 1", new String[] {String.valueOf(sectionId)});
            if (c != null) {
                ret = (c.getCount() == 0);
                c.close();
            }
        }

        return ret;

    }

    public static void clearDirty(int sectionId) {
        DbHelper.exec(TbApplication.self.db, "UPDATE sections SET dirty=0 WHERE _id=?", new String[] {String.valueOf(sectionId)});
    }

    public static class UpdateSectionsTask extends AsyncTask<Void, Void, Boolean> {
		
		protected Runnable onComplete;
		
		public UpdateSectionsTask(Runnable onComplete) {
			this.onComplete = onComplete;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			ArrayList<TbSection> sections = TbApi.getSections();
			// An empty result leaves the stored sections untouched, yet the task still returns
			// true and runs the callback.
			if (sections.size() > 0) {
                SectionsHelper.updateSections(TbApplication.self.db, sections);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.onComplete.run();
		}
		
	}
	
}
