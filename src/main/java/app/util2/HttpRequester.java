/*
 * Sends one HTTP request through HttpURLConnection and returns the status code plus the response,
 * either as a string or written into a file. executeRequest first appends the query parameters to
 * the URL, then opens the connection, applies default headers, caller headers and body headers,
 * connects, writes the body, and finally reads the success stream or the error stream depending on
 * the status. RequestBody subclasses supply the content type and the bytes to send. Any
 * IOException is wrapped in RequestException, and the finally block always closes the streams and
 * disconnects, including after a return.
 */
package app.util2;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows to perform HTTP requests, with several methods.
 */
public abstract class HttpRequester {

    private static final String LOG_TAG = HttpRequester.class.getSimpleName();

    public static class RequestException extends Exception {
        public RequestException(String message, Throwable e) {
            super(message, e);
        }
    }

    /**
     * Result of an HTTP request: status code and either a body or a file.
     */
    public static class HttpResult {

        /**
         * Each constructor sets exactly one of body and file, leaving the other null.
         */
        private final int statusCode;
        private final String body;
        private final File file;

        private HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
            this.file = null;
        }

        public HttpResult(int statusCode, File file) {
            this.statusCode = statusCode;
            this.body = null;
            this.file = file;
        }

        public String getBody() {
            return body;
        }

        /**
         * Parses the body again on every call; it only makes sense for string results, because
         * file results have a null body.
         */
        public JSONObject getJson() throws JSONException {
            return new JSONObject(body);
        }

        /**
         * Accepts the whole 2xx range, so 204 counts as success and 301 does not.
         */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode <= 299;
        }
    }

    public abstract static class RequestBody {

        public RequestBody() {
        }

        /**
         * Returns a string representation of the body.
         */
        public abstract String getBodyString();

        public abstract String getContentType();

        /**
         * Writes body into stream.
         */
        public abstract void writeBody(OutputStream out) throws IOException;

        /**
         * Chunked streaming with chunk length 0 uses the default chunk size, so the body length
         * does not need to be known in advance.
         */
        public void applyHeaders(HttpURLConnection con) {
            con.setRequestProperty("Content-Type", getContentType());
            con.setDoOutput(true);
            con.setChunkedStreamingMode(0);
        }

        public static class JsonRequestBody extends RequestBody {

            private JSONObject json;

            public JsonRequestBody(JSONObject json) {
                super();
                if (json == null) {
                    throw new IllegalArgumentException("Json request body cannot be null");
                }
                this.json = json;
            }

            @Override
            public String getBodyString() {
                return json.toString();
            }

            @Override
            public String getContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public void writeBody(OutputStream out) throws IOException {
                // Writes the same text that getBodyString returns.
                out.write(json.toString().getBytes());
            }
        }

    }

    public static HttpResult request(String method, String url, RequestBody body,
                                     Map<String, String> headers,
                                     Map<String, String> getParams) throws RequestException {
        return executeRequest(method, url, body, headers, getParams, null);
    }

    public static HttpResult executeRequest(String method, String url, RequestBody body,
                                    Map<String, String> headers,
                                    Map<String, String> getParams,
                                    File destinationFile) throws RequestException {
        // Parameters are appended after any query that is already part of url.
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (getParams != null) {
            for (Map.Entry<String, String> param : getParams.entrySet()) {
                uri.appendQueryParameter(param.getKey(), param.getValue());
            }
        }

        URL uriUrl;
        try {
            uriUrl = new URL(uri.build().toString());
        } catch (MalformedURLException e) {
            // The message quotes the caller's url rather than the rebuilt one with parameters.
            throw new RequestException("\"" + url + "\" is not a valid URL", e);
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream fileOut = null;
        try {
            Log.d(LOG_TAG, "Request: " + method + " " + uriUrl.toString());
            connection = (HttpURLConnection) uriUrl.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    String headerValue = header.getValue();
                    // Headers with a null value are skipped rather than sent.
                    if (headerValue != null) {
                        connection.setRequestProperty(header.getKey(), headerValue);
                    }
                }
            }
            // Body headers and streaming mode have to be set here, before connect(), because
            // HttpURLConnection rejects them once it is connected.
            if (body != null) {
                body.applyHeaders(connection);
            }
            connection.connect();

            if (body != null) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Request body: " + body.getBodyString());
                }
                // Closing the buffered writer flushes the remaining bytes into the connection;
                // without it the server could receive a truncated body.
                BufferedOutputStream writer = new BufferedOutputStream(connection.getOutputStream());
                body.writeBody(writer);
                writer.close();
            }

            Log.d(LOG_TAG, "Response: HTTP " + connection.getResponseCode());
            boolean success = connection.getResponseCode() >= 200 &&
                    connection.getResponseCode() <= 299;
            in = success ? connection.getInputStream() : connection.getErrorStream();
            // For non-2xx responses getErrorStream can return null, for example when there is no
            // body; an empty stream then makes the result an empty string or an empty file.
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }

            if (destinationFile != null) {
                fileOut = new FileOutputStream(destinationFile);
                byte[] buffer = new byte[4096];
                int len;
                // Copies 4096 bytes at a time until read returns -1.
                while ((len = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, len);
                }
                return new HttpResult(connection.getResponseCode(), destinationFile);
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder out = new StringBuilder();
                String responseLine;
                // readLine strips line terminators, so a body of "a\nb" is returned as "ab".
                while ((responseLine = reader.readLine()) != null) {
                    out.append(responseLine);
                }
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Response body: " + out.toString());
                }

                return new HttpResult(connection.getResponseCode(), out.toString());
            }

        } catch (IOException e) {
            // Connect and read timeouts (30 seconds each) also end up here, because they are
            // IOExceptions.
            throw new RequestException("Request could not be completed", e);
        } finally {
            // Runs after either return as well as after an exception.
            closeQuietly(in);
            closeQuietly(fileOut);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only logs close failures, so a close error never replaces the result or the original
     * exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Issue when closing stream", e);
            }
        }
    }

}
