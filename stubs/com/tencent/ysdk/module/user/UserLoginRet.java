/* Stand-in for Tencent YSDK (app-store sign-in and anti-addiction), which no registry serves; only what MainActivity uses. */
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public int flag = 0;
    public String msg = "";
    public int loginType = 0;

    public int getLoginType() {
        return loginType;
    }
}
