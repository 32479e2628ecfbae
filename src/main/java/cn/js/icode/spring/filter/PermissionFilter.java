/*
 * Guards every "*.do" request with a permission check. It rebuilds the request path relative to
 * the context and reads the logged-in user from a cookie. If that user's recorded console root is
 * missing or differs from the current one, the request is sent to logout. Exempt paths pass
 * straight through; anonymous users go to the console root. Everyone else is checked by an HTTP
 * POST to the permission service's canVisit endpoint. The container must call init before
 * doFilter, because init fills the exemption arrays that ignoreValidation loops over.
 */
package cn.js.icode.spring.filter;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.config.Config;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebFilter(filterName = "PermissionFilter", urlPatterns = "*.do")
public class PermissionFilter implements Filter {
    private static Logger log = Logger.getInstance(PermissionFilter.class);
    /**
     * One client instance is shared by every request this filter handles.
     */
    private static HttpClient hc = new HttpClient();
    /**
     * 指定不需要做权限验证的模块
     */
    private static String modules = Config.getProperty("filter.PermissionFilter.parameter.no_validation_modules");
    /**
     * 指定不需要做权限验证的URL
     */
    private static String urls = Config.getProperty("filter.PermissionFilter.parameter.no_validation_urls");
    /**
     * 指定不需要做权限验证的模块列表
     */
    private String[] no_validation_modules = null;
    /**
     * 指定不需要做权限验证的URL列表
     */
    private String[] no_validation_urls = null;
    /**
     * User-JSON key holding the console root the user logged in under; it must equal the current
     * console root or the session is forced to log out.
     */
    public static final String KEY_CONSOLE_ROOT = "consoleRoot";
    public static final String KEY_LOGON_TIME = "logonTime";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Commas and runs of whitespace both separate entries, e.g. "/a/, /b/ /c/" becomes "/a/
        // /b/ /c/" and then splits into three entries.
        if (modules != null && modules.trim().length() > 0) {
            modules = modules.replace(',', ' ');
            no_validation_modules = modules.split("\\s+");
        }
        // An unset property leaves an empty array, so the loops in ignoreValidation simply run
        // zero times.
        if (no_validation_modules == null) {
            no_validation_modules = new String[0];
        }

        if (urls != null && urls.trim().length() > 0) {
            urls = urls.replace(',', ' ');
            no_validation_urls = urls.split("\\s+");
        }
        if (no_validation_urls == null) {
            no_validation_urls = new String[0];
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String strURI = (request.getContextPath() + request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo())).trim();
        // Collapses repeated slashes before the context prefix is cut off, e.g. context "/app" and
        // servlet path "//system//list.do" give "/app/system/list.do" and then "/system/list.do".
        strURI = strURI.replaceAll("/+", "/");
        strURI = strURI.substring(request.getContextPath().length());//相对地址
        JSONObject cUser = CookieUtility.getUser(request);

        String consoleRoot = CommonMPI.getConsoleRoot();
        if (cUser != null) {
            // Logout itself is excluded from both console-root checks, otherwise the redirect to
            // logout would redirect again indefinitely.
            if (!strURI.equals("/system/logout.do")) {
                if (!cUser.containsKey(KEY_CONSOLE_ROOT)) {
                    response.sendRedirect(consoleRoot + "system/logout.do");
                    return;
                }
            }
            if (!strURI.equals("/system/logout.do")) {
                if (!consoleRoot.equals(cUser.getString(KEY_CONSOLE_ROOT))) {
                    response.sendRedirect(consoleRoot + "system/logout.do");
                    return;
                }
            }

            // Published as a request attribute so later code, such as VisitTag, can reuse the user
            // without re-reading the cookie.
            request.setAttribute(Constants.KEY_CURRENT_USER, cUser);
        }
        // Exempt paths skip the login requirement too, but a logged-in user has already been
        // checked and attached above.
        if (ignoreValidation(strURI)) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }
        if (cUser == null) {
            response.sendRedirect(consoleRoot);
            return;
        }

        // A user object without "id" is checked as user 0.
        long userId = 0;
        if (cUser.containsKey("id")) {
            userId = cUser.getLong("id");
        }
        boolean blCanVisit = canVisit(request, userId, strURI);
        if (!blCanVisit) {
            response.sendRedirect(consoleRoot + "deniedPage.html");
            return;
        }

        chain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Builds the service URL from the console root; a root starting with "/" is prefixed with this
     * server's own scheme, address and port. It returns true only for HTTP 200 with statusCode
     * 100. Any other status or any exception denies access.
     */
    private boolean canVisit(HttpServletRequest request, long userId, String strURI) {
        String consoleRoot = CommonMPI.getConsoleRoot();
        String service = consoleRoot + "api/permission/canVisit";
        if (service.startsWith("/")) {
            service = localBase(request) + service;
        }

        try {
            ResponseHandler rh = hc.post(service, "userId=" + userId + "&url=" + URLEncoder.encode(strURI, "UTF-8"), "application/x-www-form-urlencoded");
            JSONObject json = rh.toJSONObject();
            if (rh.getHttpStatus() != 200) {
                log.log(9993, "调用 " + service + " 出现异常：" + json);
                return false;
            }

            ResponseBase rb = json.toJavaObject(ResponseBase.class);
            return rb.getStatusCode() == 100;
        } catch (Exception e) {
            e.printStackTrace();
            log.log(9993, "调用 " + service + " 出现异常：" + e.getMessage());
            return false;
        }
    }

    private static String localBase(HttpServletRequest request) {
        String addr = request.getLocalAddr();
        if (addr.indexOf(':') >= 0 && !addr.startsWith("[")) {
            addr = "[" + addr + "]";
        }
        return request.getScheme() + "://" + addr + ":" + request.getLocalPort();
    }

    private boolean ignoreValidation(String strURI) {
        // Strips the extension before the suffix test, so "/user/roleSelect.do" is tested as
        // "/user/roleSelect" and exempted.
        int nIndex = strURI.lastIndexOf(".");
        String strTemp = strURI;
        if (nIndex > 0) {
            strTemp = strTemp.substring(0, nIndex);
        }
        if (strTemp.endsWith("Select") || strTemp.endsWith("Frame")) {
            return true;
        }
        for (String m : no_validation_modules) {
            // Module entries without "*" match by prefix, e.g. "/public/" exempts "/public/a.do".
            if (m.indexOf("*") < 0) {
                if (strURI.startsWith(m)) {
                    return true;
                }
            } else {
                // Each "*" becomes ".+", so it must match at least one character, and the whole
                // path must match; other regex characters in the entry keep their regex meaning.
                String regx = m.replaceAll("\\*", ".+");
                if (strURI.matches("^" + regx + "$")) {
                    return true;
                }
            }
        }

        for (String e : no_validation_urls) {
            if (e.indexOf("*") < 0) {
                // Plain URL entries must equal the path exactly, unlike module entries.
                if (strURI.equals(e)) {
                    return true;
                }
            } else {
                String regx = e.replaceAll("\\*", ".+");
                if (strURI.matches("^" + regx + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void destroy() {

    }

}
