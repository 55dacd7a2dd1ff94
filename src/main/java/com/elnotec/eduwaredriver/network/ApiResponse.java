/*
 * Reads a server JSON envelope into a status code plus either a data payload or an error message.
 * The static parse is the entry point, and it returns null instead of throwing whenever the
 * envelope is malformed.
 */
package com.elnotec.eduwaredriver.network;

import org.json.JSONObject;

public class ApiResponse<K> {

    private int statusCode;
    private K data;
    private String message;

    /**
     * A statusCode of 200 reads "data"; any other code reads "message". A missing or mistyped key
     * makes the whole parse return null. The cast to K is unchecked, so a wrong K shows up only
     * where the data is later used.
     */
    public static <K> ApiResponse<K> parse(JSONObject json) {
        ApiResponse<K> response = new ApiResponse<>();
        try {
            response.setStatusCode(json.getInt("statusCode"));
            if (response.isSuccess()) {
                response.setData((K) json.get("data"));
            } else {
                response.setMessage(json.getString("message"));
            }
        } catch (Exception e) {
            return null;
        }
        return response;
    }

    //--------------------------------------------------------
    // Getters and Setters
    //--------------------------------------------------------
    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == StatusCode.STATUS_SUCCESS.getCode();
    }

    public void setData(K data) {
        this.data = data;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public enum StatusCode {
        STATUS_SUCCESS(200),
        STATUS_GENERAL_ERROR(400);

        private final int code;

        StatusCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
