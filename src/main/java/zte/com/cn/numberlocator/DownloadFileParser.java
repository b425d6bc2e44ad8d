/*
 * Turns a finished download into an update action. When the download is the access-point config,
 * its XML elements become FileInfo entries in a static list. The offered APK version is compared
 * with the installed versionCode; if the APK is not newer, the first database entry's version is
 * compared with the local database version. The user is then asked to confirm, and confirming
 * starts a Downloader for that entry. When a later download's remote URI matches a listed entry,
 * the entry's dispatcher installs the file, so the config must be parsed in the same process
 * before those downloads complete.
 */
package zte.com.cn.numberlocator;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadFileParser {
    private static final String TAG = "NumberLocator";
    public static final String DOWNLOAD_CACHE = Environment.getExternalStorageDirectory().toString();
    private String mLocalUriStr;
    private String mRemoteUriStr;
    private Context mContext;
    private static final int TYPE_DB = 0;
    private static final int TYPE_APK = 1;
    /**
     * Static, so entries parsed from the config survive into the later DownloadFileParser
     * instances that dispatch individual files; cleared at the start of every config parse.
     */
    private static ArrayList<FileInfo> mFilesInfo = new ArrayList<FileInfo>();
    /**
     * Remote URI that marks a download as the config file; dispatch compares it
     * case-insensitively.
     */
    public static final String URI_ACCESS_POINT = "https://updates.example/download/tmpfile/number/access_point.xml";

    /**
     * One config entry: type is TYPE_APK or TYPE_DB, localUrl is filled only when that entry's own
     * download completes, and mDispatcher is chosen from type in onGotValue.
     */
    private static class FileInfo{
        String url;
        String name;
        int version;
        String size;
        int type;
        String localUrl;
        FileDispatcher mDispatcher;

        public String toString(){
            return "url="+url+" name="+name+" version="+version+" size="+size+" type="+type;
        }
    }

    public static interface FileDispatcher{
        void dispatch(Context context, FileInfo info);
    }

    /**
     * uriString is the DownloadManager local URI of the finished file and remoteUri the URI it was
     * fetched from, as Downloader passes them.
     */
    public DownloadFileParser(Context context, String uriString, String remoteUri) {
        mContext = context;
        mLocalUriStr = uriString;
        mRemoteUriStr = remoteUri;
    }

    public void dispatch() {
        if (URI_ACCESS_POINT.equalsIgnoreCase(mRemoteUriStr)) {
            mFilesInfo.clear();
            ReadXmlForConfig(Uri.parse(mLocalUriStr));
            // A config with no usable entries, or one that failed to open, shows no dialog at all.
            if(mFilesInfo.size() == 0)
                return;
            FileInfo info = null;
            int oldVersion = 0;
            // Only the first APK entry is considered because of the break; it is selected only
            // when it is newer, e.g. installed versionCode 5 and offered 7 selects it, offered 5
            // does not.
            for (FileInfo infoApk : mFilesInfo) {
                if(infoApk.type == TYPE_APK){
                    try {
                        PackageInfo packageinfo= mContext.getApplicationContext().getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        oldVersion = packageinfo.versionCode;
                        if(oldVersion < infoApk.version)
                            info = infoApk;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // Reached when no newer APK was found; the first DB entry is always selected and
            // oldVersion is replaced by the current database version, e.g. local 3 against offered
            // 4 asks for an update, local 4 reports nothing to update.
            if(info == null){
                for (FileInfo infoDb : mFilesInfo) {
                    if(infoDb.type == TYPE_DB){
                        info = infoDb;
                        NumberLocatorContentProvider.DatabaseHelper helper = new NumberLocatorContentProvider.DatabaseHelper(mContext);
                        SQLiteDatabase db = helper.getReadableDatabase();
                        oldVersion = db.getVersion();
                        db.close();
                        break;
                    }
                }
            }
            if(info != null){
                Log.d(TAG, info.toString() + " old version code=" +oldVersion);
                if(oldVersion < info.version){
                    Log.d(TAG, "alert show");
                    // The message depends on the entry type; OK starts the entry's download
                    // through ConfirmClickListener, and cancel does nothing.
                    new AlertDialog.Builder(mContext).setTitle(R.string.update_db).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                            (info.type == TYPE_DB)?R.string.update_db_reconfirm:R.string.update_apk_reconfirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok,
                            new ConfirmClickListener(info))
                    .create().show();
                }else{
                      new AlertDialog.Builder(mContext).setTitle(R.string.update_db).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                            R.string.nothing_to_be_updated)
                      .setPositiveButton(android.R.string.ok,null)
                      .create().show();
                }
            }
        } else {
            // Every entry whose url matches receives the local path and is dispatched, then all
            // tracked downloads are removed; entries without a url never match, and an empty list
            // means nothing happens.
            for (FileInfo info : mFilesInfo) {
                if (mRemoteUriStr.equalsIgnoreCase(info.url)) {
                    info.localUrl = mLocalUriStr;
                    info.mDispatcher.dispatch(mContext, info);
                    Downloader.cleanDownloadHistory(mContext);
                }
            }
        }
    }

    /**
     * Passes the downloaded file path and the offered version to the provider's update_db URI; an
     * update count above zero is reported as success.
     */
    public static class DbFileDispatcher implements FileDispatcher{
        public void dispatch(Context context, FileInfo info) {
            Uri uri = Uri.parse("content://zte.com.cn.providers.numberlocatorprovider/update_db");
            ContentValues values = new ContentValues();
            values.put("db_uri", info.localUrl);
            values.put("version", info.version);
            Log.d(TAG, "DbFileDispatcher " + values.toString());
            int count = context.getContentResolver().update(uri, values, null, null);
            new AlertDialog.Builder(context).setTitle(R.string.update_db).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                    (count > 0)?R.string.update_success:R.string.update_failed)
            .setPositiveButton(android.R.string.ok,null)
            .create().show();
        }
    }

    /**
     * Opens the downloaded archive with ACTION_VIEW and the package-archive MIME type so the
     * system installer handles it; NEW_TASK allows starting it from a non-activity context.
     */
    public static class APKFileDispatcher implements FileDispatcher{
        public void dispatch(Context context, FileInfo info) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(info.localUrl), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    private class ConfirmClickListener implements DialogInterface.OnClickListener {
        FileInfo fileInfo;
        ConfirmClickListener(FileInfo info){
            fileInfo = info;
        }

        public void onClick(DialogInterface dialog, int which) {
            Downloader downloader = new Downloader(mContext);
            // Downloads with a visible notification, naming the local file after the entry's file
            // attribute.
            downloader.startDownload(Uri.parse(fileInfo.url),true,fileInfo.name);
        }
    }

    /**
     * Returns -1 only when the stream reports no available bytes, otherwise 0; entries added
     * before a parse error stay in mFilesInfo.
     */
    private int ReadXmlForConfig(Uri data){
        boolean bStop = false;
        XmlPullParser confParser = null;
        Log.e(TAG, "ReadXmlForConfig() 1");
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(data);
            if(is.available() <= 0){
                Log.e(TAG, "ReadXmlForConfig() confFile not exists");
                is.close();
                return -1;
            }
            //Start to parse the file
            confParser = Xml.newPullParser();
            confParser.setInput(is, null);
            // The root element must be settings; any other start tag throws and is caught below.
            beginDocument(confParser, "settings");
            Log.e(TAG, "ReadXmlForConfig() 3");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "settingsConfParse() File not found: '"+data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "settingsConfParse() Exception while parsing '"+data);
        }

        // Every following start tag, nested or not, becomes one attribute map, e.g. <item
        // file="loc.db" url="u" type="db" version="4"/> yields a DB entry with version 4.
        if(confParser != null)
        try {
            do {
                nextElement(confParser);
                bStop = (confParser.getEventType() == XmlPullParser.END_DOCUMENT);
                if (bStop) break;
                //read the parameters
                int count = confParser.getAttributeCount();
                String name = confParser.getName();
                Log.d(TAG, "getName = "+confParser.getName());
                HashMap<String, String> parser_items = new HashMap<String, String>();
                for (int i = 0; i < count; i++) {
                    String attributeName = confParser.getAttributeName(i);
                    String attributeValue = confParser.getAttributeValue(i);
                    if (!TextUtils.isEmpty(attributeName) && !TextUtils.isEmpty(attributeValue)) {
                        parser_items.put(attributeName,attributeValue);
                    }
                    Log.d(TAG, "getAttributeName(i) = " +attributeName);
                    Log.d(TAG, "AttributeValue i= "+attributeValue);
                }
                // Consumes one event; element text is captured only when it directly follows the
                // start tag and is stored under the element's name.
                if(confParser.next() == XmlPullParser.TEXT){
                    String textValue =  confParser.getText();
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(textValue)) {
                        parser_items.put(name,textValue);
                    }
                    Log.d(TAG, "getText = "+textValue);
                }
                onGotValue(parser_items);
            } while(!bStop);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "settingsConfParse() catch XmlPullParserException");
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "settingsConfParse() catch IOException e");
            return 0;
        }catch (IllegalStateException | NumberFormatException e)
        {
            e.printStackTrace();
            return 0;
        }
        finally{
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Skips everything before the first start tag and requires it to have the given name, so an
     * empty document or a wrong root throws.
     */
    private final void beginDocument(XmlPullParser parser, String firstElementName)
    throws XmlPullParserException, IOException
    {
        int type;
        while ((type=parser.next()) != parser.START_TAG
                && type != parser.END_DOCUMENT) {
            ;
        }

        if (type != parser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() +
                    ", expected " + firstElementName);
        }
    }

    /**
     * Moves to the next start tag, skipping text and end tags; at the end the event type is
     * END_DOCUMENT, which the caller checks.
     */
    private void nextElement(XmlPullParser parser)
    throws XmlPullParserException, IOException
    {
        int type;
        while ((type=parser.next()) != parser.START_TAG
                && type != parser.END_DOCUMENT) {
            ;
        }
    }

    /**
     * Empty maps are ignored. Defaults: size "100k", version 0, and type apk; any type other than
     * "apk" (case-insensitive) becomes TYPE_DB, so type="db" and type="zip" both give a DB entry.
     */
    private void onGotValue( HashMap<String, String> parser_items ){
        if(parser_items.size() > 0){
            FileInfo fileInfo = new FileInfo();
            fileInfo.name = parser_items.containsKey("file")?parser_items.get("file"):null;
            fileInfo.url = parser_items.containsKey("url")?parser_items.get("url"):null;
            fileInfo.size = parser_items.containsKey("size")?parser_items.get("size"):"100k";
            String type = parser_items.containsKey("type")?parser_items.get("type"):"apk";
            fileInfo.type = type.equalsIgnoreCase("apk")?TYPE_APK:TYPE_DB;
            fileInfo.mDispatcher = ((fileInfo.type == TYPE_APK)?(new APKFileDispatcher()):(new DbFileDispatcher()));
            fileInfo.version = Integer.parseInt(parser_items.containsKey("version")?parser_items.get("version"):"0");
            mFilesInfo.add(fileInfo);
            Log.d(TAG, fileInfo.toString());
        }
    }
}
