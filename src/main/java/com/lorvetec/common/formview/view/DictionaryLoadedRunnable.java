package com.lorvetec.common.formview.view;

/**
 * Shows a switch cell's value once its dictionary has loaded, on the view's thread.
 */
class DictionaryLoadedRunnable implements Runnable {
    final DictionaryCallback callback;

    DictionaryLoadedRunnable(DictionaryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.owner.setValue(callback.text);
    }
}
