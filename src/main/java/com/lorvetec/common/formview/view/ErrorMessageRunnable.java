/*
 * Runs on the view's queue after a failed dictionary load and shows an error with the cell title
 * and the message.
 */
package com.lorvetec.common.formview.view;

class ErrorMessageRunnable implements Runnable {

    final DictionaryCallback callback;
    final String errorText;

    ErrorMessageRunnable(DictionaryCallback callback, String message) {
        this.callback = callback;
        this.errorText = message;
    }
    @Override
    public void run() {
        callback.owner.showError("【" + callback.owner.cell.getTitle() + "】获取字典失败：" + errorText);
    }

}
