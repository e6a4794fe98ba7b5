/* Stand-in for Tencent YSDK (app-store sign-in and anti-addiction), which no registry serves; only what MainActivity uses. */
package com.tencent.ysdk.module.antiaddiction.model;

/** One anti-addiction notice: type 1 text, 2 text then exit, 3 a web page in url. */
public class AntiAddictRet {
    public int ret = 0;
    public int type = 0;
    public int modal = 0;
    public String ruleFamily = "";
    public String title = "";
    public String content = "";
    public String url = "";
}
