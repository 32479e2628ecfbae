/*
 * Keeps an HTTP status and the raw body, and parses the body with fastjson only when asked.
 */
package cn.js.icode.common.net.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ResponseHandler {
    private int httpStatus;
    private String body;

    public ResponseHandler(int httpStatus, String body) {
        this.httpStatus = httpStatus;
        this.body = body;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * 应答内容不是 JSON 对象（例如 HTML 错误页）时返回 null
     */
    public JSONObject toJSONObject() {
        try {
            Object obj = JSON.parse(body);
            // A JSON array or scalar also gives null, since only objects are returned.
            return obj instanceof JSONObject ? (JSONObject) obj : null;
        } catch (JSONException e) {
            // Malformed text is reported as null instead of as an exception.
            return null;
        }
    }
}
