/*
 * Builds JSON reply strings of the form {"status":..., "data":..., "message":...}. Each static
 * create method fills a fresh instance and serialises it with toJSONString.
 */
package com.aldatec;

import org.json.JSONObject;

public class ResponseObject {

    private boolean status;
    private JSONObject data;
    private String message;

    /**
     * Tries the message as a JSON object first. Text like {"id":5} becomes the data and leaves
     * message null, while text that fails to parse, such as "Timeout", lands in message with data
     * left null.
     */
    public static String create(boolean status, String message) {
        try {
            return create(status, new JSONObject(message));
        } catch (Exception e) {
            ResponseObject response = new ResponseObject();
            response.setStatus(status);
            response.setMessage(message);
            return response.toJSONString();
        }
    }

    public static String create(boolean status, JSONObject data) {
        ResponseObject response = new ResponseObject();
        response.setStatus(status);
        response.setData(data);
        return response.toJSONString();
    }

    public static String create(boolean status, JSONObject data, String message) {
        ResponseObject response = new ResponseObject();
        response.setStatus(status);
        response.setMessage(message);
        response.setData(data);
        return response.toJSONString();
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Unlike toJSONString, the message is not escaped here, so quotes inside it stay as they
        // are and the result need not be valid JSON.
        return "ResponseObject{" +
                "status:" + status +
                ", data:" + data +
                ", message:'" + message + '\'' +
                '}';
    }

    /**
     * Assembled by string concatenation rather than JSONObject, with the message quoted as a JSON
     * string. A null data field prints as null, a null message as "null".
     */
    public String toJSONString() {
        return "{" +
                "\"status\":" + status +
                ", \"data\":" + data +
                ", \"message\":" + JSONObject.quote(String.valueOf(message)) +
                '}';
    }

}
