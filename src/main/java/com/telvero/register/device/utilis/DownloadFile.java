/*
 * Fetches the first URL with HttpURLConnection on an AsyncTask and streams it to destinationPath
 * in 4096-byte chunks. Progress goes to the static downloadProgress on the main thread, so other
 * code can read it without a reference to the task. doInBackground returns the path on success and
 * null on any failure; onPostExecute turns that into the callback calls. The caller picks the
 * status codes, e.g. DownloadService passes 18 and 19.
 */
package com.telvero.register.device.utilis;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import app.dallavan.xml.DelegatingTrustManager;

/**
 * Downloads one URL to a file in the background (HTTPS checked by DelegatingTrustManager). On success
 * the callback gets onFileDownloaded(path) and onStatus(successStatus), else
 * onStatus(failureStatus).
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {

    // The activity waiting for a software update, if any
    public static Activity callbackActivity;
    // Percent of the running download
    public static int downloadProgress = 0;

    /**
     * May be null, in which case onPostExecute reports nothing.
     */
    public Callback callback;
    public String destinationPath;
    public int successStatus;
    public int failureStatus;

    public interface Callback {
        void onFileDownloaded(String path);

        void onStatus(int code);
    }

    public DownloadFile(Callback callback, String destinationPath, int successStatus, int failureStatus) {
        this.callback = callback;
        this.destinationPath = destinationPath;
        this.successStatus = successStatus;
        this.failureStatus = failureStatus;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // Only the first URL is used; any others are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // For HTTPS only, the connection's certificates go through a
                // DelegatingTrustManager built with this task; plain HTTP skips this step.
                sslContext.init(null, new TrustManager[]{new DelegatingTrustManager(this)}, new SecureRandom());
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            // 20 s to connect, 60 s between reads.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.connect();
            // Any status other than 200 returns null and ends in failureStatus.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // -1 when the server gives no length, which turns off progress updates below.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            File file = new File(destinationPath);
            // Creates missing parent folders so FileOutputStream can open the file.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked once per chunk, so a cancel takes effect at the next read.
                if (isCancelled()) {
                    return null;
                }
                total += count;
                if (fileLength > 0) {
                    // total is a long because total * 100 would overflow an int for files past
                    // about 21 MB; 2048 of 8192 bytes gives 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(buffer, 0, count);
            }
            output.flush();
            return destinationPath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Output is closed before input; an error on either is only logged, and the connection
            // is still disconnected.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the main thread with the latest percent.
        downloadProgress = progress[0];
    }

    @Override
    protected void onPostExecute(String path) {
        if (callback == null) {
            return;
        }
        if (path != null) {
            // Set to 100 even when the length was unknown and no progress was published.
            downloadProgress = 100;
            // onFileDownloaded comes before onStatus, so the file is handled before the caller
            // reacts to the status.
            callback.onFileDownloaded(path);
            callback.onStatus(successStatus);
        } else {
            callback.onStatus(failureStatus);
        }
    }
}
