/*
 * Performs one blocking HTTP request to a fixed URL, optionally posting a JSON body, and keeps the
 * status code and UTF-8 response text for the getters. Execute runs on the calling thread, so on
 * Android it must not be called on the main thread.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public class MRGSRestClient {
    public enum RequestMethod {
        GET,
        POST
    }

    private final String mUrl;
    private String mBody;
    private int mResponseCode = -1;
    private String mResponse;

    public MRGSRestClient(String url) {
        mUrl = url;
    }

    public void setBody(String body) {
        mBody = body;
    }

    // useCaches goes to HttpURLConnection.setUseCaches. An IOException is logged and leaves
    // the response code -1 and the response null.
    public void Execute(RequestMethod method, boolean useCaches) throws UnsupportedEncodingException {
        // Cleared first so a failed call never leaves the results of an earlier one.
        mResponseCode = -1;
        mResponse = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setUseCaches(useCaches);
            connection.setRequestMethod(method.name());
            // The body is sent only with POST; a GET or a null body sends no content.
            if (method == RequestMethod.POST && mBody != null) {
                byte[] body = mBody.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above carry their body in the error stream, which may be null,
            // leaving the response null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = null;
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                MRGSStreamUtils.copy(in, bytes);
                in.close();
                response = bytes.toString("UTF-8");
            }
            // Stored only after the body is fully read, so a failure while reading leaves -1 and
            // null.
            mResponseCode = code;
            mResponse = response;
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (IOException e) {
            MRGSLog.error("MRGSRestClient request failed: " + mUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponse() {
        return mResponse;
    }
}
