/*
 * Checks a phone and password against the user cached in the local database. It returns 0 on a
 * match and a nonzero code otherwise; a match also sets LoginState to 1 and makes the cached user
 * the session user.
 */
package com.zallabex.zmnmodule.login2;

import android.text.TextUtils;

import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.db.DatabaseManager;

public class LoginValidator {
    private String phone;
    private String password;

    public LoginValidator(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }

    public int validate() {
        XhUser user = findUser(phone);
        if (user == null) {
            return 4;
        }
        String foundPhone = user.getUser_phone_num();
        String foundPassword = user.getUser_password();

        // The cache lookup runs before these checks, so an empty phone with no cached match
        // returns 4, not 1.
        if (TextUtils.isEmpty(phone)) {
            return 1;
        } else if (TextUtils.isEmpty(password)) {
            return 2;
        } else if (phone.equals(foundPhone) && password.equals(foundPassword)) {
            LoginState.getInstance().setState(1);
            UserSession.getInstance().setUser(user);
            return 0;
        } else {
            return 3;
        }
    }

    /**
     * Returns null when the cache table is missing or the lookup throws.
     */
    private XhUser findUser(String phone) {
        try {
            if (DatabaseManager.getInstance().getCacheTable().tableExists()) {
                return DatabaseManager.getInstance().getCacheTable().findUserByPhone(phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
