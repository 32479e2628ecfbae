/*
 * Shared name that CookieUtility and the tests use to find the current user.
 */
package cn.js.icode.common.config;

public class Constants {
    /**
     * 当前用户：请求属性名，也是用户 Cookie 的名称
     */
    public static final String KEY_CURRENT_USER = "currentUser";
}
