package com.zallabex.zmnmodule.card;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Binds the patrol card and keeps it connected. The states it reports:
 * -2 no card bound, -3 Bluetooth off, 0 connecting, -4 bound and not connected, 1 connected.
 */
public class CardBindingManager {
    private static final CardBindingManager instance = new CardBindingManager();
    /** A lost card is connected again after this long. */
    private static final long RECONNECT_DELAY = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CardBindingManager getInstance() {
        return instance;
    }

    /** Stores the card's address and the code it was bound with, and connects it. */
    public void bindCard(Context context, String mac, String bindCode) {
        PatrolCardModel.getInstance().stopScan();
        CardBindingState.getInstance().bindBluetooth(context, mac, bindCode);
        scheduleAutoConnect(context);
    }

    public int getBindState(Context context) {
        CardBindingState state = CardBindingState.getInstance();
        if (TextUtils.isEmpty(state.getBluetoothMac(context))) return -2;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return -3;
        if (state.isFlowStarted()) return 1;
        if (state.isSystemConnectionRunning()) return 0;
        return -4;
    }

    /** The state the screens show; connecting is scheduleAutoConnect's work. */
    public int prepareBluetooth(Context context) {
        return getBindState(context);
    }

    /** Connects a bound card after a short wait, unless it is connected or connecting by then. */
    public void scheduleAutoConnect(Context context) {
        handler.postDelayed(() -> {
            if (getBindState(context) == -4) PatrolCardModel.getInstance().connect(context);
        }, RECONNECT_DELAY);
    }
}
