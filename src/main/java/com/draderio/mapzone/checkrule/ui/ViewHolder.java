/*
 * Caches child-view lookups for each row in a SparseArray kept as the row's plain tag, so repeated
 * binds skip findViewById.
 */
package com.draderio.mapzone.checkrule.ui;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
	/**
	 * 根据指定的id获取控件，并把已经获取到的控件缓存到view的tag属性中，以便下次直接获取，不用再重新findViewById
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View view, int id) {
		// Any other object already in the row's plain tag makes this cast throw, so callers must
		// put their own tags on the row under keys.
		SparseArray<View> viewSparseArray = (SparseArray<View>) view.getTag();
		if (viewSparseArray == null) {
			viewSparseArray = new SparseArray<View>();
			view.setTag(viewSparseArray);
		}
		View cacheControl = viewSparseArray.get(id);
		if (cacheControl == null) {
			cacheControl = view.findViewById(id);
			viewSparseArray.put(id, cacheControl);
		}
		return (T) cacheControl;
	}
}
