/* Stand-in for Tencent YSDK (app-store sign-in and anti-addiction), which no registry serves; only what MainActivity uses. */
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    Guest
}
