package cn.dradavo.mapzoneloginmodule;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录集合：业务用户登录与瓦片（底图）用户登录，各自保存加密的登录信息
 */
public class LoginSet {
    public static LoginCAS userLogin = new LoginCAS("LOGININFO_ENCRYPT_JSON");
    public static LoginCAS tileLogin = new LoginCAS("TILE_LOGININFO_ENCRYPT_JSON");
    /** 瓦片登录不可用时，底图使用业务用户登录 */
    public static boolean isTileLoginInvalid;
    /** 使用工作范围的政区代码代替登录用户的政区 */
    public static boolean isUseWorkingRange;
    public static String workingRangeCode;
    public static List<LoginUserState> otherUserStates = new ArrayList<>();
}
