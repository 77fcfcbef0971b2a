/*
 * Mutable pair of an HTTP status code and the response body text, 0 and null until set.
 */
package com.fenvivik.mobileapp;

public class ResponseData {
    private int responseCode;
    private String jsonString;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }
}
