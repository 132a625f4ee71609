/*
 * Starts at most one DownloadFile at a time and acts as its callback. A start while a task is
 * pending or running only re-sends 22. Outcomes arrive through onFileDownloaded and onStatus, and
 * the service stops itself on 18 or 19.
 */
package com.telvero.register.device.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.RdPreferences;

import com.telvero.register.device.utilis.DownloadFile;

/**
 * Downloads the software update (extra "url") to AppUtils.getApkPath(). Sends 22 while the
 * download runs, then 18 when the APK is in place (SOFTWARE_UPDATE records the version it
 * replaces) or 19 when it fails.
 */
public class DownloadService extends Service implements DownloadFile.Callback {

    public DownloadFile downloadTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent == null ? null : intent.getStringExtra("url");
        // Any status but FINISHED means a download is still under way.
        if (downloadTask != null && downloadTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            AppUtils.sendStatus(22, this);
        } else if (TextUtils.isEmpty(url)) {
            // No URL goes through onStatus, so 19 is sent and the service stops.
            onStatus(19);
        } else {
            // Resets the shared progress before the new task starts publishing.
            DownloadFile.downloadProgress = 0;
            downloadTask = new DownloadFile(this, AppUtils.getApkPath(), 18, 19);
            downloadTask.execute(url);
            AppUtils.sendStatus(22, this);
        }
        // After being killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onFileDownloaded(String path) {
        RdPreferences preferences = new RdPreferences(this);
        // DownloadFile calls this before onStatus(18), so the version is committed before the
        // service stops.
        preferences.editor.putString("SOFTWARE_UPDATE", AppConstants.rdVersion);
        preferences.editor.commit();
    }

    @Override
    public void onStatus(int code) {
        AppUtils.sendStatus(code, this);
        // 22 is an interim state and leaves the service running.
        if (code == 18 || code == 19) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (downloadTask != null) {
            // A cancelled task returns without calling onPostExecute, so no 18 or 19 follows a
            // stop.
            downloadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
