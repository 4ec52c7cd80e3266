/*
 * Generic callback that receives one element together with an int id.
 */
package com.zallabex.zmnmodule.adapter;

public interface ItemCallback<T> {
    void onItem(T element, int id);
}
