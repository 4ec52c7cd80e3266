package com.zallabex.zmnmodule.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zallabex.zmnmodule.bluetooth2.CardInfo;

/**
 * The bound patrol card and the state of its connection. The binding (MAC address and card
 * number) is kept in the "patril_cards" preferences, the rest in memory.
 */
public class CardBindingState {
    private static final CardBindingState instance = new CardBindingState();
    private static final String PREFS = "patril_cards";

    private CardInfo callback;
    private String cardNumber = "", snInfo = "";
    private boolean flowStarted, pending, closed;
    private boolean systemConnecting, systemConnectionRunning;

    public static CardBindingState getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the card's MAC and number; empty strings unbind it. */
    public void bindBluetooth(Context context, String mac, String number) {
        prefs(context).edit().putString("bluetooth_mac", mac).putString("SN", number).commit();
        // An unbound card is closed: its late callbacks change no view.
        closed = TextUtils.isEmpty(mac);
        if (closed) {
            callback = null;
            flowStarted = false;
        }
    }

    public String getBluetoothMac(Context context) {
        return prefs(context).getString("bluetooth_mac", "");
    }

    /** The card as shown to the user: "SN----" and its number, or its MAC when no number is known. */
    public String getBluetoothMacInfo(Context context) {
        String number = getDeviceId(context);
        return TextUtils.isEmpty(number) ? getBluetoothMac(context) : "SN----" + number;
    }

    public String getDeviceId(Context context) {
        return prefs(context).getString("SN", "");
    }

    public String getDeviceName(Context context) {
        String number = getDeviceId(context);
        return TextUtils.isEmpty(number) ? getBluetoothMac(context) : number;
    }

    public String getTrackId(Context context) {
        return prefs(context).getString("track_id", "");
    }

    public void setTrackId(Context context, String id) {
        saveTrackId(context, id);
    }

    public void saveTrackId(Context context, String id) {
        prefs(context).edit().putString("track_id", id).commit();
    }

    /** The card's own information, read when its session starts. */
    public CardInfo getCallback() {
        return callback;
    }

    public void setCallback(CardInfo callback) {
        this.callback = callback;
    }

    /** The newest firmware version the server offers, and its file name. */
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getSnInfo() {
        return snInfo;
    }

    public void setSnInfo(String snInfo) {
        this.snInfo = snInfo;
    }

    public boolean isFlowStarted() {
        return flowStarted;
    }

    public void setFlowStarted(boolean flowStarted) {
        this.flowStarted = flowStarted;
    }

    /** The connection flow has come through: the card's services are found. */
    public boolean isFlowFinished() {
        return flowStarted;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isConnected() {
        return flowStarted;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Connected and its card information read. */
    public boolean isReady() {
        return flowStarted && callback != null;
    }

    public boolean isSystemConnecting() {
        return systemConnecting;
    }

    public void setSystemConnecting(boolean systemConnecting) {
        this.systemConnecting = systemConnecting;
    }

    /** A connection is being made or is up (XHMainActivity syncs a stopped patrol's track only then). */
    public boolean isSystemConnectionRunning() {
        return systemConnectionRunning || flowStarted;
    }

    public void setSystemConnectionRunning(boolean systemConnectionRunning) {
        this.systemConnectionRunning = systemConnectionRunning;
    }
}
