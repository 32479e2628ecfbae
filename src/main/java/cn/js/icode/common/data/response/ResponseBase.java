/*
 * Response base carrying a numeric status code through its getter and setter.
 */
package cn.js.icode.common.data.response;

public class ResponseBase {
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
