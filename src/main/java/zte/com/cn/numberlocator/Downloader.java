/*
 * Wraps DownloadManager for one download per instance. startDownload checks external storage and
 * saves the file by name into the public numberlocator folder. It enqueues the request, records
 * the id in a static list and registers a completion receiver. On success the receiver hands the
 * local and remote URIs to DownloadFileParser on the main-looper handler. Downloads without a
 * notification are also polled, and a failure is reported when the download stops running before
 * any completion broadcast; the static id list lets cleanDownloadHistory remove every tracked
 * download.
 */
package zte.com.cn.numberlocator;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Downloader {
    private static final String TAG = "NumberLocator";
    private DownloadManager mDm;
    private Context mContext;
    /**
     * Id of this instance's latest enqueue; broadcasts for any other id are ignored.
     */
    private long mDownloadId;
    /**
     * Limits the failure toast and removal in the receiver to the first failed completion of this
     * instance.
     */
    private int mFailedCnt = 0;
    /**
     * Set when the receiver is registered and cleared when it is unregistered, so
     * unregisterReceiver runs at most once per registration.
     */
    private boolean mNeedToUnregister = false;
    Handler mHandler = null;
    /**
     * Static, so downloads started by different instances can be removed together by
     * cleanDownloadHistory.
     */
    private static ArrayList<Long> mIdList = new ArrayList<Long>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra reads as 0, which matches no enqueued id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            Log.d(TAG, action);
            if (id == mDownloadId) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Tells ProgressQuery that a completion broadcast arrived so polling stops.
                    mHasRespons = true;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = mDm.query(query);

                    try {
                        if (c.moveToFirst()) {
                            int columnIndex = c
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = c.getInt(columnIndex);
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = c.getInt(columnIndex);
                            Log.d(TAG, "status=" + status + "reason=" + reason);
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                columnIndex = c
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                final String uriString = c.getString(columnIndex);
                                columnIndex = c
                                        .getColumnIndex(DownloadManager.COLUMN_URI);
                                final String remoteUri = c.getString(columnIndex);
                                Log.d(TAG, "remoteUri =" + remoteUri
                                        + " localUri=" + uriString);
                                // The URIs are captured as final locals and the parser runs later
                                // on the main-looper handler.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                       DownloadFileParser downloadDbParser = new DownloadFileParser(mContext, uriString,
                                                remoteUri);
                                       downloadDbParser.dispatch();
                                    }
                                });

                            } else if(mFailedCnt == 0){
                                Log.d(TAG, "mFailedCnt +");
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(mContext.getApplicationContext(),
                                                R.string.download_failed,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                mFailedCnt++;
                                removeOneDownload(mDm, id);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
                // Runs for every broadcast carrying this id, whatever its outcome, so each
                // instance handles one completion.
                unregistReceiver();
            }
        }
    };

    /**
     * Removes every tracked download from DownloadManager, then empties the list.
     */
    public static void cleanDownloadHistory(Context context) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        for (long id : mIdList) {
            downloadManager.remove(id);
        }
        mIdList.clear();
        Log.d(TAG, "clear all downloads");
    }

    private static void removeOneDownload(DownloadManager downloadManager, long id) {
        // The long is boxed to Long here, so the id is removed by value rather than treated as an
        // index.
        mIdList.remove(id);
        downloadManager.remove(id);
    }

    private static void addOneDownload(long id) {
        mIdList.add(id);
    }

    private void unregistReceiver() {
        if (mNeedToUnregister) {
            mContext.unregisterReceiver(mReceiver);
            mNeedToUnregister = false;
        }
    }

    Downloader(Context context) {
        mDm = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        mContext = context;
        // Handler bound to the main looper, used both for posting results and for the polling
        // delays.
        mHandler = new Handler(mContext.getMainLooper());
        mFailedCnt = 0;
    }

    /**
     * Returns true when the folder already exists or was created.
     */
    private boolean isFolderExists(String strFolder){
        File file = new File(strFolder);
        if (!file.exists()){
            if (file.mkdirs()){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true only when external storage is mounted; otherwise shows a dialog, with a busy
     * message when storage is shared and a no-card message for any other state.
     */
    private boolean checkSDReady(){
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        int messge = 0;
        if (state.equals(Environment.MEDIA_SHARED)) {
            messge = R.string.download_sdcard_busy_dlg_msg;
        } else {
            messge = R.string.download_no_sdcard_dlg_msg;
        }
        new AlertDialog.Builder(mContext).setTitle(R.string.update_db).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                messge)
        .setPositiveButton(android.R.string.ok,null)
        .show();
        return false;
    }
    public void startDownload(Uri uri, boolean isUserVisibility, String what) {
        Log.d(TAG, "startDownload uri=" + uri
                + " isUserVisibility=" + isUserVisibility
                + " what=" + what);
        if (!checkSDReady()) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        File fDestFolder = Environment.getExternalStoragePublicDirectory("numberlocator");
        isFolderExists(fDestFolder.toString());
        // Keeps only the last path segment, e.g. "data/loc.db" becomes "loc.db", and deletes any
        // existing file of that name so the destination path is free.
        what = new File(what).getName();
        File fileDest = new File(fDestFolder, what);
        if(fileDest.exists()){
            fileDest.delete();
        }
        Uri filedestUri = Uri.withAppendedPath(Uri.fromFile(fDestFolder), what);
        Log.d(TAG, "dest uri=" + filedestUri);
        request.setDestinationUri(filedestUri);
        request.setVisibleInDownloadsUi(false);
        request.setShowRunningNotification(isUserVisibility);
        String title = mContext.getString(R.string.downloading_what, what);
        request.setTitle(title);
        // The id and flags are set before the receiver is registered, so a broadcast handled right
        // after registration already finds the right id.
        mDownloadId = mDm.enqueue(request);
        addOneDownload(mDownloadId);
        mNeedToUnregister = true;
        mHasRespons = false;
        mContext.registerReceiver(mReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A visible download only shows a toast; a hidden one starts polling after 2 s.
        if(isUserVisibility){
            Log.d(TAG, "show toast");
            Toast.makeText(mContext.getApplicationContext(), title,
                    Toast.LENGTH_LONG).show();
        }else{
            mHandler.postDelayed(ProgressQuery,2000);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        unregistReceiver();
        super.finalize();
    }

    protected boolean mHasRespons = false;

    /**
     * While no broadcast has arrived, polling repeats every 4 s as long as the status is RUNNING;
     * any other status, including pending or paused, is reported as a failure, and the download is
     * removed.
     */
    private Runnable ProgressQuery = new Runnable() {
        public void run() {
            if (!mHasRespons) {
                int status = getDownloadStatus(mDownloadId);
                if(DownloadManager.STATUS_RUNNING == status){
                    mHandler.postDelayed(ProgressQuery, 4000);
                }else{
                    Toast.makeText(mContext.getApplicationContext(),
                            R.string.download_failed,
                            Toast.LENGTH_LONG).show();
                    removeOneDownload(mDm, mDownloadId);
                    unregistReceiver();
                }
            }
        }
    };

    /**
     * Returns STATUS_FAILED when no row exists for the id or the query throws.
     */
    private int getDownloadStatus(long id) {
        int status = DownloadManager.STATUS_FAILED;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = mDm.query(query);
        try {
            if (c.moveToFirst()) {
                int columnIndex = c
                        .getColumnIndex(DownloadManager.COLUMN_STATUS);
                status = c.getInt(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return status;
    }
}
