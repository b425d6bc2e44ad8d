/*
 * Application subclass that logs its creation and, in onTerminate, clears the Downloader's
 * download history before calling the superclass.
 */
package zte.com.cn.numberlocator;

import android.app.Application;
import android.util.Log;

public class NumberLocatorApp extends Application {
    public static final String TAG = "NumberLocator";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "app oncreate");
    }

    @Override
    public void onTerminate() {
        /* Clear download history before the application terminates*/
        Downloader.cleanDownloadHistory(getApplicationContext());
        Log.d(TAG, "on terminate");
        super.onTerminate();
    }
}
