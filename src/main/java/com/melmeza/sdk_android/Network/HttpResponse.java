package com.melmeza.sdk_android.Network;

/**
 * What HttpTask read for one request. The response code stays 0 until a response is read, so a
 * failed request is never 200.
 */
public class HttpResponse {

    private HttpRequest.RequestCallback callback;
    private int responseCode = 0;
    private String stringResponse;
    private byte[] byteResponse;

    public HttpRequest.RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(HttpRequest.RequestCallback callback) {
        this.callback = callback;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getStringResponse() {
        return stringResponse;
    }

    public void setStringResponse(String stringResponse) {
        this.stringResponse = stringResponse;
    }

    public byte[] getByteResponse() {
        return byteResponse;
    }

    public void setByteResponse(byte[] byteResponse) {
        this.byteResponse = byteResponse;
    }
}
