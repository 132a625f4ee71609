/*
 * Runs one HTTP exchange per send on an AsyncTask. doInBackground opens the URL with the outer
 * object's timeouts, writes a JSON body when asked, reads the whole reply and sorts it into
 * success or a failure text; onPostExecute then hands the flag and text to the listener on the
 * main thread. The task reads listener, connectTimeout and readTimeout from the enclosing object
 * when it runs, so set them before send. success becomes true only for status 200 with a body that
 * parses as a JSON object.
 */
package com.dallavan.client.core.network;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends one request to the management server on a background thread and hands the outcome to the
 * listener on the main thread. A cancelled task reports nothing.
 */
public class ServerRequest {
    public static final String NO_INTERNET = "Internet connection was not found.Please check your internet connectivity and try again";
    public static final String INTEGRITY_FAILED = "Oops....Server response message integrity check failed. Please try agian later.";
    public ResponseListener listener;
    /**
     * Passed straight to HttpURLConnection; left at 0, the connect and read never time out.
     */
    public int connectTimeout;
    public int readTimeout;
    public boolean showProgress;
    /**
     * Holds only the latest task; a second send replaces the reference while the earlier task
     * keeps running and still reports to the listener.
     */
    public RequestTask task;

    public ServerRequest(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * method 1 posts body as JSON, 2 is a GET without body.
     */
    public void send(String body, String url, int method) {
        // A fresh task is needed for every send, because an AsyncTask can be executed only once.
        task = new RequestTask(body, url, method);
        task.execute();
    }

    public class RequestTask extends AsyncTask<Void, Void, String> {
        public final String body;
        public final String url;
        public final int method;
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes the write
         * visible there.
         */
        public boolean success = false;

        public RequestTask(String body, String url, int method) {
            this.body = body;
            this.url = url;
            this.method = method;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                // Any method value other than 1 writes no body and keeps the connection's default
                // GET.
                if (method == 1) {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                int code = connection.getResponseCode();
                // Codes of 400 and above are read from the error stream, which can be null, hence
                // the null check in the loop.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while (in != null && (read = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, read);
                }
                connection.disconnect();
                // Every code but 200 fails, including 201 or 204: a 500 with body "x" returns
                // "Server error 500 : x" with success false.
                if (code != HttpURLConnection.HTTP_OK) {
                    return "Server error " + code + " : " + reply.toString("UTF-8");
                }
                // Every server message is a JSON object; anything else did not come intact.
                try {
                    // Parsed only as a check; a JSON array or an empty body throws here and gives
                    // INTEGRITY_FAILED.
                    new JSONObject(reply.toString("UTF-8"));
                } catch (Exception e) {
                    return INTEGRITY_FAILED;
                }
                success = true;
                return reply.toString("UTF-8");
            } catch (UnknownHostException e) {
                // The host name can't be resolved: no network. A server that can't be reached is another failure.
                return NO_INTERNET;
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's class name and message become the failure text, e.g. a read
                // timeout gives "java.net.SocketTimeoutException: ...".
                return String.valueOf(e);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            listener.onResponse(success, result);
        }
    }
}
