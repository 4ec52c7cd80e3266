/*
 * Notified of a login state code and user state, along with the LoginStateAdapter reporting it.
 */
package cn.dradavo.mapzone.callback;

import cn.dradavo.mapzone.adapter.LoginStateAdapter;
import cn.dradavo.mapzoneloginmodule.LoginUserState;

public interface LoginStateListener {
    void onLoginState(LoginStateAdapter source, int loginState, LoginUserState loginUserState);
}
