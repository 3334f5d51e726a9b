/*
 * Posts a JSON string over HttpURLConnection and packs the status code, a success flag and the
 * reply text into an immutable Response. postJson writes the whole body, then reads the normal or
 * the error stream depending on the status. It always closes the reader and disconnects before
 * returning.
 */
package com.ixnotix.topbrewer.network;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class NetworkRESTClient {
    /**
     * Result of one POST; getErrorCode holds the HTTP status for successful and failed replies
     * alike.
     */
    public interface Response {
        String getContent();

        int getErrorCode();

        boolean isSuccess();
    }

    /**
     * Very basic RESTful POST client that posts a string of data to the supplied URL. Only allows
     * for headers - this will need to be modified to allow HttpParams or similar.
     *
     * @param urlString a URL string to send the POST to
     * @param headers   headers to append to the request
     * @param content   the data to include in the body
     * @return an {@link Response } object that encapsulates the response from the server
     * @throws Exception on any network error
     */
    public Response postJson(String urlString, Map<String, String> headers, String content) throws Exception {
        URL mURL = new URL(urlString);

        HttpURLConnection mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
        mHttpURLConnection.setDoOutput(true);
        mHttpURLConnection.setRequestMethod("POST");
        mHttpURLConnection.setRequestProperty("Content-Type", "application/json");
        mHttpURLConnection.setRequestProperty("Accept", "application/json");
        byte[] body = content.getBytes(StandardCharsets.UTF_8);
        // The length is counted in UTF-8 bytes, not characters, so a body of "é" declares 2 rather
        // than 1.
        mHttpURLConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
        // Caller headers are set after the defaults, so one with the same name, such as
        // Content-Type, replaces the default value.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            mHttpURLConnection.setRequestProperty(header.getKey(), header.getValue());
        }

        DataOutputStream wr = new DataOutputStream(mHttpURLConnection.getOutputStream());
        wr.write(body);
        wr.close();

        // The body is fully written and its stream closed before this call, which waits for the
        // server's status line.
        int mHttpResult = mHttpURLConnection.getResponseCode();
        boolean mSuccess;
        BufferedReader in;
        // Any status from 200 to 299 counts as success, such as 204; every other status reads the
        // error stream instead.
        if (mHttpResult > 199 && mHttpResult < 300) {
            mSuccess = true;
            in = new BufferedReader(new InputStreamReader(mHttpURLConnection.getInputStream()));
        } else {
            mSuccess = false;
            // No error stream when the error answer has no body
            InputStream error = mHttpURLConnection.getErrorStream();
            in = new BufferedReader(new InputStreamReader(error != null ? error : new ByteArrayInputStream(new byte[0])));
        }

        String inputLine;
        StringBuilder sb = new StringBuilder();
        try {
            // Each line is ended with a single newline, so CRLF replies come back with LF endings
            // and non-empty content always ends in a newline.
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
                sb.append("\n");
            }
        } finally {
            // Runs even when reading fails, so the connection is released on every path once the
            // status is known.
            in.close();
            mHttpURLConnection.disconnect();
        }

        return new ResponseImpl(sb.toString(), mHttpResult, mSuccess);
    }

    /**
     * Immutable holder whose equals and hashCode cover content, status and success; toString
     * becomes the error message in CoffeeCloudJob's retry exception.
     */
    private static class ResponseImpl implements Response {

        private final String content;
        private final int errorCode;
        private final boolean success;

        private ResponseImpl(String content, int errorCode, boolean success) {
            this.content = content;
            this.errorCode = errorCode;
            this.success = success;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ResponseImpl)) return false;
            ResponseImpl response = (ResponseImpl) o;
            return errorCode == response.errorCode &&
                    success == response.success &&
                    Objects.equals(content, response.content);
        }

        @Override
        public int hashCode() {
            return Objects.hash(content, errorCode, success);
        }

        @Override
        public String toString() {
            return "ResponseImpl{" +
                    "content='" + content + '\'' +
                    ", errorCode=" + errorCode +
                    ", success=" + success +
                    '}';
        }
    }
}
