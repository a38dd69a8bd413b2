/*
 * Runs one HTTP request off the main thread and hands the result to the request's callback on the
 * main thread. doInBackground opens a connection, copies the method, headers and timeouts, writes
 * any body, then reads either the normal or the error stream into both a string and a byte array
 * on the response. Any failure is logged and the response is still returned, so onPostExecute
 * calls the callback whatever happened.
 */
package com.melmeza.sdk_android.Network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpTask extends AsyncTask<HttpRequest, String, HttpResponse> {

    @Override
    protected HttpResponse doInBackground(HttpRequest... httpRequests) {

        HttpRequest httpRequest = httpRequests[0];
        HttpResponse httpResponse = new HttpResponse();
        // The callback is copied onto the response before any network step, because onPostExecute
        // reaches it only through the response, including after a failure.
        httpResponse.setCallback(httpRequest.getCallback());

        HttpURLConnection conn = null;
        try {
            if (httpRequest != null && httpRequest.getURL() != null && httpRequest.getMethod() != null) {
                URL url = new URL(httpRequest.getURL());
                conn = (HttpURLConnection) url.openConnection();

                Log.v("HttpTask", httpRequest.getMethodString());
                conn.setRequestMethod(httpRequest.getMethodString());
                // Set headers.
                if(httpRequest.getHeaders() != null){
                    for (Map.Entry<String, String> entry : httpRequest.getHeaders().entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                // Connecting and reading each give up after 10 seconds; a timeout throws into the
                // catch and yields a response with no code or body set here.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Set request data
                if(httpRequest.getPostData()!=null) {
                    conn.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(httpRequest.getPostData());
                }

                conn.connect();

                // Fetch data
                int responseCode = conn.getResponseCode();
                // Only 200 counts as success; any other code, 201 or 204 included, is read through
                // getErrorStream, which may return null and then gives an empty body.
                final byte[] bytes = responseCode == 200 ? readFullyAsBytes(conn.getInputStream()) : readFullyAsBytes(conn.getErrorStream());

                httpResponse.setResponseCode(responseCode);
                // The string is decoded with the platform default charset, while the byte array
                // keeps the exact bytes received.
                httpResponse.setStringResponse(new String(bytes));
                httpResponse.setByteResponse(bytes);
            }
            else {
                Log.e("HttpTask", "BAD HttpRequest");
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e("HttpTask", "+ERR - can't perform request "+e.getStackTrace());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpResponse;
    }

    /**
     * A missing stream, as getErrorStream gives for a response without an error body, reads as an
     * empty body.
     */
    private byte[] readFullyAsBytes(InputStream inputStream) throws IOException {
        return inputStream == null ? new byte[0] : readFully(inputStream).toByteArray();
    }

    private ByteArrayOutputStream readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte body can arrive
        // as 1024, 1024 and 452 bytes, though read may return fewer per call.
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos;
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        super.onPostExecute(httpResponse);
        httpResponse.getCallback().onResponse(httpResponse);
    }
}
