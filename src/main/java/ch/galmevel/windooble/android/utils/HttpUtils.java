/*
 * Sends one HTTP request through HttpURLConnection and returns the status code with either the
 * response text or a file the raw bytes were streamed into. request appends query arguments to the
 * URL, applies timeouts and headers, lets an HttpRequestBody set its headers before connecting and
 * write its bytes after, then reads the success or error stream. Body subclasses produce either
 * plain JSON or a multipart form with a JSON part and a PNG image part. IOExceptions are wrapped
 * in HttpException, and streams and connection are released in finally.
 */
package ch.galmevel.windooble.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around Java's basic HTTP client.
 */
public class HttpUtils {
    private static final String TAG = HttpUtils.class.getSimpleName();

    /**
     * Both values are milliseconds, 30 seconds each: one bounds opening the connection, the other
     * each wait for response data.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 30 * 1000;
    private static final int HTTP_READ_TIMEOUT = 30 * 1000;

    public static class HttpException extends Exception {
        public HttpException(String detailMessage) {
            super(detailMessage);
        }

        public HttpException(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }

    /**
     * Exactly one of body and bodyFile is set by each constructor; the other stays null, so
     * getBody and the JSON getters only carry data for text responses.
     */
    public static class HttpResponse {
        private final int code;
        private final String body;
        private final File bodyFile;

        private HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
            this.bodyFile = null;
        }

        public HttpResponse(int code, File bodyFile) {
            this.code = code;
            this.body = null;
            this.bodyFile = bodyFile;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }

        public File getBodyFile() {
            return bodyFile;
        }

        public JSONObject getBodyAsJsonObject() throws JSONException {
            return new JSONObject(body);
        }

        public JSONArray getBodyAsJsonArray() throws JSONException {
            return new JSONArray(body);
        }

        /**
         * Inclusive range, so 200 and 204 count as success while 199 and 301 do not; request uses
         * the same range to pick the stream to read.
         */
        public boolean isSuccessful() {
            return code >= 200 && code <= 299;
        }
    }

    public static abstract class HttpRequestBody {
        public abstract String getContentType();

        public abstract String describe();

        public abstract void write(OutputStream stream) throws IOException;

        /**
         * Called by request before connect, because request properties and streaming mode can no
         * longer be changed once the connection is open. A chunk length of 0 selects the
         * connection's default chunk size.
         */
        public void configure(HttpURLConnection connection) {
            connection.setRequestProperty("Content-Type", getContentType());
            connection.setDoOutput(true);

            // Set transfer encoding to chunked; this sends a "Transfer-Encoding: chunked" HTTP header.
            connection.setChunkedStreamingMode(0);
        }

        public static class Json extends HttpRequestBody {
            private JSONObject data;

            /**
             * Rejecting null here means describe and write never see a null object.
             */
            public Json(JSONObject data) {
                if (data == null)
                    throw new IllegalArgumentException("Json request body cannot be null");

                this.data = data;
            }

            @Override
            public String describe() {
                return data.toString();
            }

            @Override
            public void write(OutputStream stream) throws IOException {
                stream.write(data.toString().getBytes());
            }

            @Override
            public String getContentType() {
                return "application/json; charset=utf-8";
            }
        }

        public static class JsonAndImage extends HttpRequestBody {
            private static final String TWO_HYPHENS = "--";
            private static final String CRLF = "\r\n";

            private JSONObject data;
            private File imageFile;
            private String boundary;

            public JsonAndImage(JSONObject data, File file) {
                this.data = data;
                imageFile = file;
                // Made once per instance, so the Content-Type header from getContentType and the
                // delimiters written by write share the same boundary; both calls must go to the
                // same object.
                boundary = UUID.randomUUID().toString() + "-**************";
            }

            @Override
            public String getContentType() {
                return "multipart/form-data; boundary=" + boundary;
            }

            @Override
            public String describe() {
                return data.toString() + " (with image " + imageFile.getName() + ")";
            }

            @Override
            public void write(OutputStream stream) throws IOException {
                // Part order is JSON, then image, then the closing delimiter "--boundary--" that
                // ends the form.
                DataOutputStream out = new DataOutputStream(stream);

                this.writePartHeader(out, "json", "application/json; charset=utf-8");
                out.write(data.toString().getBytes("UTF-8"));
                this.writePartFooter(out);

                // The image is decoded and re-encoded as PNG in memory before writing, so any
                // readable format is sent as PNG; a file that cannot be decoded raises
                // IOException, which request turns into HttpException.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap == null)
                    throw new IOException("Could not decode image " + imageFile.getName());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                this.writePartHeader(out, "image", "image/png");
                out.write(bos.toByteArray());
                this.writePartFooter(out);

                out.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + CRLF);
            }

            private void writePartHeader(DataOutputStream out, String name, String contentType) throws IOException {
                out.writeBytes(TWO_HYPHENS + boundary + CRLF);
                // The filename matches the part name, e.g. name="json"; filename="json".
                out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"" + CRLF);
                out.writeBytes("Content-Type: " + contentType + CRLF);
                out.writeBytes(CRLF);
            }

            private void writePartFooter(DataOutputStream out) throws IOException {
                // Ends the part's content so the next delimiter begins on its own line.
                out.writeBytes(CRLF);
            }
        }
    }

    public static HttpResponse request(String method, String url, HttpRequestBody body, Map<String, String> headers, Map<String, String> arguments) throws HttpException {
        return request(method, url, body, headers, arguments, null);
    }

    public static HttpResponse request(String method, String url, HttpRequestBody body, Map<String, String> headers, Map<String, String> arguments, File bodyFile) throws HttpException {
        URL jURL;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        if (arguments != null)
            for (String key : arguments.keySet())
                uriBuilder.appendQueryParameter(key, arguments.get(key));

        try {
            jURL = new URL(uriBuilder.build().toString());
        } catch (MalformedURLException e) {
            throw new HttpException("\"" + url + "\" is not a valid URL", e);
        }

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            Log.d(TAG, "Request: " + method + " " + jURL.toString());

            conn = (HttpURLConnection) jURL.openConnection();
            conn.setRequestMethod(method);
            // Set before the caller's headers, so an "Accept" entry in headers replaces this
            // value.
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(HTTP_READ_TIMEOUT);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    if (value != null) // Skip setting null values in headers
                        conn.setRequestProperty(key, value);
                }
            }
            if (body != null) body.configure(conn);

            conn.connect();

            // The body is written after connect; closing the buffered stream flushes it and closes
            // the connection's output, which must happen before the response code is read.
            if (body != null) {
                if (Log.isLoggable(TAG, Log.VERBOSE))
                    Log.v(TAG, "Request body: " + body.describe());

                OutputStream bodyOut = new BufferedOutputStream(conn.getOutputStream());
                body.write(bodyOut);
                bodyOut.close();
            }

            Log.d(TAG, "Response: HTTP " + conn.getResponseCode());

            boolean success = (conn.getResponseCode() >= 200 && conn.getResponseCode() <= 299);
            in = success ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream can return null when the server sends no error body; the empty stream
            // makes the result an empty body instead of a null read.
            if (in == null)
                in = new ByteArrayInputStream(new byte[0]);

            // The raw bytes are copied in 4096-byte chunks, replacing any earlier file contents;
            // error bodies are written to the file as well, so callers must check the code.
            if (bodyFile != null) {
                out = new FileOutputStream(bodyFile);
                byte[] buffer = new byte[4096];
                int count = -1;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);

                return new HttpResponse(conn.getResponseCode(), bodyFile);
            }
            else {
                // readLine drops line terminators, so "a\nb" in the response becomes "ab" in the
                // returned body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    buffer.append(line);

                if (Log.isLoggable(TAG, Log.VERBOSE))
                    Log.v(TAG, "Response body: " + buffer.toString());

                return new HttpResponse(conn.getResponseCode(), buffer.toString());
            }
        } catch (IOException e) {
            throw new HttpException("Request could not be completed", e);
        } finally {
            // Close failures are only printed, and disconnect still runs after them.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (conn != null) conn.disconnect();
        }
    }
}
