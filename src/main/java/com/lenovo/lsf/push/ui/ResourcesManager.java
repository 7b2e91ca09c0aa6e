/*
 * Process-wide singleton that runs file downloads through the platform DownloadManager, loads
 * remote images for the push UI and shows download-error notifications. Download, completion and
 * removal work runs as tasks on a shared five-thread pool, while image results and notifications
 * are posted back through a main-looper Handler. Broadcasts reach it through the nested
 * DownloadRecevier, which forwards completion ids, and retry or start requests, into
 * addDownloadTask. Image loads are deduplicated by URL through the static loadingUrls list, which
 * ImageLoadTask clears when each fetch ends. release shuts the pool down and drops the singleton,
 * and later calls recreate both lazily.
 */
package com.lenovo.lsf.push.ui;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.receiver.PushReceiverAware;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.stat.AbstractData;
import com.lenovo.lsf.upgrade.UpgradeTools;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ResourcesManager {

    private static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
    /**
     * The retry action is the one carried by the error notification built in notifyDownloadError.
     * DownloadRecevier routes both the retry and the start action into addDownloadTask.
     */
    private static final String ACTION_DOWNLOAD_RETRY = "com.lenovo.les.device.intent.action.ACTION_DOWNLOAD_RETRY";
    private static final String ACTION_DOWNLOAD_NOTIFICATION_CLICKED = "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
    private static final String ACTION_START_DOWNLOAD = "com.lenovo.les.device.intent.action.ACTION_START_DOWNLOAD";
    /**
     * Holds the application context, so the long-lived singleton does not keep an activity alive.
     */
    final Context context;

    /**
     * Created lazily by getInstance and set back to null by release.
     */
    private static volatile ResourcesManager instance = null;
    /**
     * Set in the constructor to an AppInstallListener bound to this manager and the context that
     * was passed in.
     */
    DownloadCallback callback;
    /**
     * Stays null on FROYO and older devices; addDownloadTask and removeDownload return early in
     * that case.
     */
    DownloadManager downloadManager;
    public boolean enabled;
    public String notifyTag;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Five worker threads shared by downloads, completions, deletions and image fetches. Because
     * it is static, release sets it to null, and every method that submits work rebuilds it when
     * it finds null.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * URLs whose image fetch is in flight. loadImage checks and adds entries, and ImageLoadTask
     * removes each one when its fetch ends.
     */
    static LinkedList<String> loadingUrls = new LinkedList<String>();

    private ResourcesManager(Context context) {
        this.enabled = true;
        this.notifyTag = "push_sys_notify";

        this.context = context.getApplicationContext();
        logDebug(context, "ResourcesManager >>> Init >> context=" + this.context + ", process=" + Process.myPid());

        // DownloadManager exists from API 9 onward, hence the strict check against FROYO (API 8).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        callback = new AppInstallListener(this, context);
    }

    public static ResourcesManager getInstance(Context context) {
        logDebug(context, "ResourcesManager >>> instance=" + instance);

        // The context given on the first call builds the instance; contexts passed on later calls
        // are ignored until release clears it.
        if (instance == null) {
            instance = new ResourcesManager(context);
        }

        return instance;
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones. Both fields are then rebuilt
     * lazily the next time they are used.
     */
    public static void release() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        instance = null;
    }

    public void addDownloadTask(String url, String title, String filePath, String fbid) {
        // When either DownloadManager or UpgradeTools.getUpgradeDir() is null, the request is
        // dropped with only a debug log.
        if (downloadManager == null || UpgradeTools.getUpgradeDir() == null) {
            logDebug(context, "ResourcesManager.addDownloadTask:mDownloadManager is null or sdcard is unavaliable,return");
            return;
        }
        
        if (executor == null)
            executor = Executors.newFixedThreadPool(5);
        // The work runs on the pool, so this method returns before anything is queued with
        // DownloadManager.
        executor.execute(new DownloadTask(this, url, title, filePath, fbid));
    }

    /**
     * Scans every DownloadManager entry for rows whose source URI equals url. A successful row
     * whose file still exists is returned as that File. A successful row whose file is missing,
     * and any row that did not succeed (failed, paused, running or pending), is removed from
     * DownloadManager, and its local file is deleted first when one is recorded. Returns null when
     * no reusable file is found.
     */
    final File findExistingTask(final String url) {
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor c = downloadManager.query(query);
        File exist = null;

        // The query has no filter, so every row is visited and each match for url is handled. When
        // several rows match, the last successful one with a file on disk is the one returned.
        while ((c != null) && (c.moveToNext())) {
            if (c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).equals(url)) {
                int id = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
                String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                logDebug(context, "exist task, id=" + id + ", url=" + url + ", status=" + statusName(status) + ", filePath=" + filePath);
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    // COLUMN_LOCAL_URI holds a file: URI string, so it is parsed with URI.create
                    // before the File is built.
                    exist = new File(URI.create(filePath));
                    if (!exist.exists()) {
                        logDebug(context, "exist task , but file not exist, so download again..");
                        downloadManager.remove(id);
                        exist = null;
                    }
                } else {
                    if (filePath != null)
                        new File(URI.create(filePath)).delete(); // delete exist file.
                    downloadManager.remove(id);
                    logDebug(context, "delete falied exist task, id=" + id);
                }
            }
        }

        // Closing the cursor after the loop releases it once all matches have been handled.
        if (c != null)
            c.close();

        return exist;
    }

    /**
     * Returns the external storage root, then folderPath, a separator and fileName, and creates
     * the folder when it is absent. For example, folder push and file a.apk give
     * <root>/push/a.apk. Returns null when external storage is not mounted.
     */
    public String buildFilePath(String folderPath, String fileName) {
        String filePath = null;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            filePath = Environment.getExternalStorageDirectory() + File.separator + folderPath + File.separator;
            Log.i("directoryPath", "directoryPath: " + filePath);

            File directory = new File(filePath);
            if (directory != null && !directory.exists()) {
                directory.mkdirs();
            }

            filePath = filePath + fileName;
            return filePath;
        }

        return filePath;
    }

    final void startDownload(String url, String title, String filePath, String messageFBId) {
        // Only http and https URLs are accepted; anything else, including an empty url, throws
        // IllegalArgumentException to the caller.
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new IllegalArgumentException("Empty url or messageFBID, can't start download..");
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // A blank title is replaced with a single space rather than left unset.
        if (TextUtils.isEmpty(title)) {
            request.setTitle(" ");
        } else {
            request.setTitle(title);
        }

        // The running notification is suppressed, but the entry stays listed in the system
        // Downloads UI.
        request.setShowRunningNotification(false);
        request.setVisibleInDownloadsUi(true);
        
        if (filePath != null) {
            request.setDestinationUri(Uri.parse("file://" + filePath));
        }

        // The message id travels with the DownloadManager entry as its description.
        request.setDescription(messageFBId);

        // The returned id is only logged here; completion arrives later as the id inside the
        // DOWNLOAD_COMPLETE broadcast.
        long id = downloadManager.enqueue(request);

        logDebug(context, "start download id==" + id + ", url=" + url + ", filePath=" + filePath + ", title=" + title);
    }

    private void handleDownloadComplete(long completeID) {
        // Completion work is handed to the pool so that the broadcast receiver calling this method
        // can return quickly.
        if(executor == null)
            executor = Executors.newFixedThreadPool(5);
        executor.execute(new CompleteDownloadTask(this, completeID));
    }

    /**
     * Shows an auto-cancelling error notification. Tapping it broadcasts ACTION_DOWNLOAD_RETRY
     * with url, fbid, title and filepath, which DownloadRecevier turns back into addDownloadTask.
     * The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, and the notification id is
     * fixed at -1000, so each new error replaces the previous notification and its retry extras.
     */
    final void notifyDownloadError(String title, String messagebodyUrl, String filePath, String messageFBId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent retryIntent = new Intent(ACTION_DOWNLOAD_RETRY);

        // PackageIntentHelper adjusts the retry intent for the package before the extras are
        // added.
        PackageIntentHelper.withPackageName(context, retryIntent);

        retryIntent.putExtra("url", messagebodyUrl);
        retryIntent.putExtra("fbid", messageFBId);
        retryIntent.putExtra("title", title);
        retryIntent.putExtra("filepath", filePath);

        int id = 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, retryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(android.R.drawable.stat_notify_error, null, System.currentTimeMillis());
        // The error text is a string resource that DisplayManager looks up by the name
        // download_falied.
        notification.setLatestEventInfo(context, title,
                context.getString(DisplayManager.getResourceId(context, context.getPackageName(), "string", "download_falied")),
                pendingIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        id = -1000;
        nm.notify(id, notification);
        logDebug(context, "notifyError >>>> ");
    }

    /**
     * Turns a DownloadManager status into a label for logs. STATUS_PENDING and any other unlisted
     * value give STATUS_UNKNOW.
     */
    private String statusName(int status) {
        String name;
        switch (status) {
        case DownloadManager.STATUS_FAILED:
            name = "STATUS_FAILED";
            break;
        case DownloadManager.STATUS_PAUSED:
            name = "STATUS_PAUSED";
            break;
        case DownloadManager.STATUS_RUNNING:
            name = "STATUS_RUNNING";
            break;
        case DownloadManager.STATUS_SUCCESSFUL:
            name = "STATUS_SUCCESSFUL";
            break;
        default:
            name = "STATUS_UNKNOW";
            break;
        }
        return name;
    }

    /**
     * Maps a DownloadManager reason code, given as a decimal string, to its constant name; for
     * example, "1006" gives ERROR_INSUFFICIENT_SPACE. "1000", null and any unlisted value all give
     * ERROR_UNKNOWN.
     */
    final String errorReason(String reason) {
        String name;
        if ("1008".equals(reason)) {
            name = "ERROR_CANNOT_RESUME";
        } else if ("1007".equals(reason)) {
            name = "ERROR_DEVICE_NOT_FOUND";
        } else if ("1009".equals(reason)) {
            name = "ERROR_FILE_ALREADY_EXISTS";
        } else if ("1001".equals(reason)) {
            name = "ERROR_FILE_ERROR";
        } else if ("1004".equals(reason)) {
            name = "ERROR_HTTP_DATA_ERROR";
        } else if ("1006".equals(reason)) {
            name = "ERROR_INSUFFICIENT_SPACE";
        } else if ("1005".equals(reason)) {
            name = "ERROR_TOO_MANY_REDIRECTS";
        } else if ("1002".equals(reason)) {
            name = "ERROR_UNHANDLED_HTTP_CODE";
        } else if ("1000".equals(reason)) {
            name = "ERROR_UNKNOWN";
        } else {
            name = "ERROR_UNKNOWN";
        }
        return name;
    }
    
    public void removeDownload(String name) {
        // Empty names, and devices without DownloadManager, are ignored; otherwise the deletion
        // runs on the pool.
        if (TextUtils.isEmpty(name) || downloadManager == null) return;
        
        if (executor == null)
            executor = Executors.newFixedThreadPool(5);
        executor.execute(new DeleteResourcesTask(this, name));
    }

    /**
     * Both post methods run their task on the main thread, so either one can be called from any
     * thread.
     */
    final void postErrorNotification(String title, String messagebodyUrl, String filePath, String messageFBId, String downloadUrl) {
        mainHandler.post(new DownloadErrorNotifyTask(this, title, messagebodyUrl, filePath, messageFBId, downloadUrl));
    }

    final void postDownloadStart(String title, String messagebodyUrl, String filePath, String messageFBId) {
        mainHandler.post(new DownloadStartNotifyTask(this, title, messagebodyUrl, filePath, messageFBId));
    }

    /**
     * Any exception from decoding the Base64 is caught and turned into null. BitmapFactory also
     * returns null when the bytes are not an image.
     */
    public static Bitmap decodeBase64Image(String base64_string) {
        try {
            byte[] decoded_string = Base64.decode(base64_string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decoded_string, 0, decoded_string.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An empty url skips the network and still posts a null result, so the callback fires in that
     * case. A url already in loadingUrls is not fetched again, and the callback of that repeated
     * request is never called; only the first request's callback is.
     */
    public static void loadImage(String url, ImageLoadCallback callback) {
        if(TextUtils.isEmpty(url)) {
            ResourcesManager.publishImage(callback, null);
            return;
        }
        
        boolean isLoading = loadingUrls.contains(url);
        Log.d("ResourcesManager", "loadImage >> isLoading=" + isLoading + ", url=" + url);

        if (!isLoading) {
            // The url is added before the task is submitted, so a request that arrives while the
            // task is still queued is also treated as loading.
            loadingUrls.add(url);
            if (executor == null) {
                executor = Executors.newFixedThreadPool(5);
            }
            ImageLoadTask task = new ImageLoadTask(callback, url);
            executor.execute(task);
        }
    }

    static void publishImage(ImageLoadCallback callback, Drawable drawable) {
        ImagePublishTask publishTask = new ImagePublishTask(drawable, callback);
        mainHandler.post(publishTask);
    }

    /**
     * Blocking GET with 20-second connect and read timeouts, following redirects. Only a 200
     * response is decoded; any other status, or any exception, yields null. A body that fails to
     * decode still gives a BitmapDrawable wrapping a null bitmap, not null. The connection manager
     * is shut down in finally on every path.
     */
    static Drawable fetchDrawable(String url) {
        DefaultHttpClient client = null;
        try {
            HttpParams mHttpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mHttpParameters, 20000);
            HttpConnectionParams.setSoTimeout(mHttpParameters, 20000);
            HttpClientParams.setRedirecting(mHttpParameters, true);

            client = new DefaultHttpClient(mHttpParameters);
            HttpGet get = new HttpGet(url);

            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream in = response.getEntity().getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options() {
                    {
                        // inSampleSize 2 halves each dimension, so a 400x300 image decodes as
                        // 200x150, a quarter of the pixels. The purgeable flags let the system
                        // reclaim the pixel memory.
                        inSampleSize = 2;
                        inInputShareable = true;
                        inPurgeable = true;
                    }
                });
                return new BitmapDrawable(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Reads the package name and versionCode from the archive at filePath and records them with
     * fbid through AbstractData. Files that PackageManager cannot parse return null info and are
     * skipped.
     */
    void recordAppDownload(String filePath, String fbid) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            String packageName = info.applicationInfo.packageName;
            String versionCode = info.versionCode + "";
            AbstractData.addAppDownload(context, packageName, versionCode, fbid);
        }
    }

    private static void logDebug(Context context, String message) {
        LogDispatcher.log(context, LogLevel.DEBUG, "ResourcesManager", message);
    }

    /**
     * Handles completion, notification-click, retry and start broadcasts. It fetches the singleton
     * before checking the action, so any broadcast can create the manager.
     */
    public static class DownloadRecevier extends PushReceiverAware {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ResourcesManager manager = ResourcesManager.getInstance(context);

            if (ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The default of -1 marks a missing extra, and such broadcasts are ignored.
                long completeID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                logDebug(context, "onReceive ACTION_DOWNLOAD_COMPLETE>>>completeID=" + completeID);

                if (completeID != -1) {
                    manager.handleDownloadComplete(completeID);
                }
            } else if (ACTION_DOWNLOAD_NOTIFICATION_CLICKED.equals(action)) {
                Intent viewDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
                // activity.
                viewDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(viewDownloads);
            } else {
                LogDispatcher.log(context, LogLevel.INFO, "DownloadRecevier.onReceive", "receives PackageName:" + context.getPackageName() + "|isSelfEqual:" + isCurrentPackage(context, "com.lenovo.lsf.device"));
                // Retry and start requests are handled only when isCurrentPackage matches the
                // named device package, hasLsfInstalled is false, or isOldDevice is true.
                // Otherwise only a log line is written.
                if (isCurrentPackage(context, "com.lenovo.lsf.device") || !hasLsfInstalled(context) || isOldDevice(context)) {
                    if (isOldDevice(context)) {
                        LogDispatcher.log(context, LogLevel.INFO, "DownloadRecevier.onReceive", "stop old pushengine !");
                        // When isOldDevice holds, the push_switch system setting is set to 0 and a
                        // PUSHCONF_UPDATE broadcast with switch_on=false is sent, reaching stopped
                        // packages too, before the request itself is handled.
                        Settings.System.putInt(context.getContentResolver(), "push_switch", 0);
                        Intent pushConfUpdate = new Intent("android.intent.action.PUSHCONF_UPDATE");
                        pushConfUpdate.putExtra("sid", "PushService");
                        pushConfUpdate.putExtra("switch_on", false);
                        pushConfUpdate.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        context.sendBroadcast(pushConfUpdate);
                    }

                    // Retry and start read the same four extras; start also saves a non-null url
                    // through DisplayTrigger after the task is submitted.
                    if (ACTION_DOWNLOAD_RETRY.equals(action)) {
                        String url = intent.getStringExtra("url");
                        String title = intent.getStringExtra("title");
                        String fbid = intent.getStringExtra("fbid");
                        String filePath = intent.getStringExtra("filepath");

                        logDebug(context, "onReceive ACTION_DOWNLOAD_RETRY>>>url=" + url + ", " + "title=" + title + ", " + "fileName=" + filePath);
                        manager.addDownloadTask(url, title, filePath, fbid);
                    } else if (ACTION_START_DOWNLOAD.equals(action)) {
                        String url = intent.getStringExtra("url");
                        String title = intent.getStringExtra("title");
                        String fbid = intent.getStringExtra("fbid");
                        String filePath = intent.getStringExtra("filepath");

                        logDebug(context, "onReceive ACTION_START_DOWNLOAD>>>url=" + url + ", " + "title=" + title + ", " + "filePath=" + filePath);
                        manager.addDownloadTask(url, title, filePath, fbid);
                        if (url != null) {
                            DisplayTrigger.getInstance(context.getApplicationContext()).saveDownloadUrl(url);
                        }
                    }
                } else {
                    LogDispatcher.log(context, LogLevel.INFO, "DownloadRecevier.onReceive", "lsf device is exist,ignore sdk self!");
                }
            }
        }
    }
}
