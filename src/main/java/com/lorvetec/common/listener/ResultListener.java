/*
 * Receives one DataClassModel result from whoever performs the work.
 */
package com.lorvetec.common.listener;

import com.lorvetec.common.model.DataClassModel;

public interface ResultListener {
    void onResult(DataClassModel dataClassModel);
}
