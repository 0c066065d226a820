/*
 * Reads every row of the store table into Badge objects, taking store_id, name and is_course by
 * column position in the projection.
 */
package com.valrara.chunyu.manager;

import android.content.Context;
import android.database.Cursor;

import com.valrara.chunyu.model.Badge;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.concurrent.CopyOnWriteArrayList;

public class StoreLoader {

	/**
	 * 读取所有门店
	 */
	public static final CopyOnWriteArrayList<Badge> loadStores(
			Context context) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ChunyuContract.StoreTable.contentUri,
					new String[] { "store_id", "name", "is_course" },
					null, null, null);
			// Returns null, not an empty list, when the table is empty, the cursor is null or the
			// query throws, so callers must check for null.
			if (c != null && c.getCount() > 0) {
				CopyOnWriteArrayList<Badge> result = new CopyOnWriteArrayList<Badge>();
				while (c.moveToNext()) {
					Badge store = new Badge();
					store.id = c.getString(0);
					store.name = c.getString(1);
					store.isCourse = c.getInt(2);
					result.add(store);
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}


}
