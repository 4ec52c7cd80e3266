package cn.dradavo.mapzoneloginmodule;

/**
 * 一个登录平台的名称与登录状态
 */
public class LoginUserState {
    private String name;
    private boolean login;

    public LoginUserState(String name, boolean login) {
        this.name = name;
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public boolean isLogin() {
        return login;
    }
}
