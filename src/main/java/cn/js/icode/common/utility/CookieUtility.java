/*
 * Finds the currentUser cookie on a servlet request, URL-decodes its value as UTF-8 and parses it
 * into a fastjson object.
 */
package cn.js.icode.common.utility;

import cn.js.icode.common.config.Constants;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtility {
    /**
     * 从 Cookie 中读取当前用户，没有或无法解析时返回 null
     */
    public static JSONObject getUser(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // The first cookie with this name decides the result; later ones are never examined.
            if (Constants.KEY_CURRENT_USER.equals(cookie.getName())) {
                try {
                    return JSON.parseObject(URLDecoder.decode(cookie.getValue(), "UTF-8"));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
