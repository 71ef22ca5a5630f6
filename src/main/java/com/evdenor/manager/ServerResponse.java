package com.evdenor.manager;

/**
 * Response object which contains information about the server response such as
 * statusCode, the body of the response.
 */
class ServerResponse {

    /**
     * Holds one server reply. On config failures, data is read as the last-fetch key.
     */
    private String message;

    private String data;

    private String body;

    private int statusCode;

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
