package com.zallabex.zmnmodule.bluetooth2;

import android.content.Context;
import android.content.SharedPreferences;

public class CardInfo {
    
    private String version = "", cardNumber = "", cardOwner = "";

    public CardInfo(Context context, String version, String cardNumber, String iccId, String entr, String cardOwner, String bid, String sbjgdm, String sbr) {
        this.version = version;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("patril_cards", Context.MODE_PRIVATE);
            preferences.edit().putString("VER", version).commit();
        }
        this.cardNumber = cardNumber;
        this.cardOwner = cardOwner;
    }

    public String getCardOwner() {
        return cardOwner;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getVersion() {
        return version;
    }
}
