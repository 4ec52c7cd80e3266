/*
 * Callback for an item click, giving the clicked view, its position and the item.
 */
package com.calvira.dradavo.cache;

import android.view.View;

public interface ItemClickListener<T> {

	void onItemClick(View view, int position, T item);

}
