/*
 * Provides a Beetl template tag that outputs its body only when the current user may visit the URL
 * given in its "url" attribute. The user comes from the request attribute set by the permission
 * filter, falling back to the cookie. The decision comes from the same canVisit permission
 * service. Each result is cached in the request under the URL itself, so repeated tags for one URL
 * make a single call per request.
 */
package cn.js.icode.tag;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.config.Constants;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;
import cn.js.icode.common.utility.CookieUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.beetl.core.Tag;

public class VisitTag extends Tag {
    private static Logger log = Logger.getInstance(VisitTag.class);
    private static HttpClient hc = new HttpClient();

    @Override
    public void render() {
        // The second tag argument is taken as the attribute map.
        Map<?, ?> attrs = (Map<?, ?>) this.args[1];
        String url = (String) attrs.get("url");
        HttpServletRequest request = (HttpServletRequest) ctx.getGlobal("request");

        // On denial nothing is written, so the body is dropped.
        if (!this.canVisit(request, url)) {
            return;
        }

        String value = this.getBodyContent().getBody();
        try {
            this.ctx.byteWriter.writeString(value);
        } catch (IOException e) {
            log.log(9993, "输出 " + url + " 的标签内容出现异常：" + e.getMessage());
        }
    }

    private boolean canVisit(HttpServletRequest request, String strURI) {
        Object obj = request.getAttribute(strURI);
        // A prior answer for this URL in the same request is reused.
        if (obj != null && obj instanceof Boolean) {
            return (Boolean) obj;
        }

        obj = request.getAttribute(Constants.KEY_CURRENT_USER);
        JSONObject cUser = null;
        if (obj != null && obj instanceof JSONObject) {
            cUser = (JSONObject) obj;
        }
        if (cUser == null) {
            cUser = CookieUtility.getUser(request);
        }
        if (cUser == null) {
            // Anonymous users are cached as denied. A non-200 response below is not cached, so a
            // later tag retries the call.
            request.setAttribute(strURI, false);
            return false;
        }

        long userId = 0;
        if (cUser.containsKey("id")) {
            userId = cUser.getLong("id");
        }

        String consoleRoot = CommonMPI.getConsoleRoot();
        String service = consoleRoot + "api/permission/canVisit";
        // Tests consoleRoot rather than service; since service starts with consoleRoot, the
        // outcome is the same.
        if (consoleRoot.startsWith("/")) {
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
            boolean blCanVisit = rb.getStatusCode() == 100;
            request.setAttribute(strURI, blCanVisit);

            return blCanVisit;
        } catch (IOException e) {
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
}
