/*
 * Android screen that looks up where a phone number belongs. The number comes from the user's
 * typing or from the "phonenum" extra. onCreate builds a two-row list (city name, area code) whose
 * HashMaps back a SimpleAdapter. A text watcher checks each edit and passes the field to
 * queryNumLocation, which queries the NumberLocator content provider, writes the first result row
 * into the maps' "text" entries and notifies the adapter. clearAllText and handleErrorNum blank
 * those same maps. An options-menu item asks for confirmation and then starts a Downloader for an
 * access-point file.
 */
package zte.com.cn.numberlocator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class NumberLocatorActivity extends Activity {
    private static final String TAG="NumberLocator";
    /**
     * Row titles in display order: index 0 is the city name and index 1 the area code, matching
     * the switch cases in queryNumLocation.
     */
    private ArrayList<String> listTitle = null;
    private SimpleAdapter listItemAdapter = null;
    /**
     * Backing data shared by the adapter and every method that shows results; maps are changed in
     * place and the adapter is then notified.
     */
    private ArrayList<HashMap<String, Object>> listItem = null;
    private ContentResolver content;
    private ListView resultListView=null;
    private Button mClearTextButton=null;
    private EditText mNuminput = null;
    private TextView mLawTextView = null;
    private TextView mErrorPhoneNumber = null;
    InputMethodManager mIMManager = null;
    private static final Uri URI_DB =
        Uri.parse("http://m.baidu.com/static/index/i.gif");
    private static final Uri URI_DB_DESC =
        Uri.parse("http://127.0.0.1/description.xml");

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listmain);
        /* get the content resolver to get query */
        content = getContentResolver();
        listTitle=new ArrayList<String>();
        listTitle.add(getBaseContext().getResources().getText(R.string.cityname).toString());
        listTitle.add(getBaseContext().getResources().getText(R.string.areacode).toString());
        resultListView=(ListView) findViewById(R.id.ListViewlocator);
        listItem=new ArrayList<HashMap<String,Object>>();
        int titlesize = listTitle.size();
        // One row per title, starting with empty text so only titles show before a lookup.
        for(int i=0;i<titlesize;i++){
            HashMap<String,Object> map=new HashMap<String, Object>();
            map.put("title", listTitle.get(i));
            map.put("text","");
            listItem.add(map);
        }
        listItemAdapter =new SimpleAdapter(this,listItem,R.layout.listitem,
                new String[] {"title","text"},
                new int[] {R.id.ItemTitle,R.id.ItemText}
                );
        /*add item title and text to the list*/
        resultListView.setAdapter(listItemAdapter);
        mClearTextButton=(Button)findViewById(R.id.ClearButton);
        mNuminput = (EditText)findViewById(R.id.NumInput);
        mLawTextView = (TextView)findViewById(R.id.lawText);
        mLawTextView.setText(R.string.lawinfo);
        InputFilter[] filterArrays = new InputFilter[1];
        // Caps the input field at 20 characters.
        filterArrays[0] = new InputFilter.LengthFilter(20);
        mNuminput.setFilters(filterArrays);
        mNuminput.setFocusable(true);
        mNuminput.setHint(R.string.inputhinttext);
        mNuminput.setClickable(true);
        mNuminput.setInputType(InputType.TYPE_CLASS_PHONE);
        mNuminput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mIMManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mErrorPhoneNumber = (TextView)findViewById(R.id.error_number);
        mNuminput.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            }
       } );
        mClearTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Setting the field to "" also fires the lookup watcher, which finds an empty
                // number and shows the error label.
                clearAllText();
                mNuminput.setText("");
            }
        });
        // Inserts separators while typing; queryNumLocation strips the spaces again before
        // building the query URI.
        mNuminput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mNuminput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The stripped copy only decides whether any digits remain; the query itself uses
                // the whole field text with "/" removed (see below). Example: "+86 10" trims to
                // "+86 10", loses "+86" to give " 10", has length 3, so the full "+86 10" is
                // queried.
                String origninput = s.toString().trim();
                origninput = origninput.replace("/", "");
                // A bare country prefix would become empty after stripping, so it is queried as it
                // stands and the watcher returns early.
                if (TextUtils.equals(origninput, "0086") || TextUtils.equals(origninput, "+86") ) {
                    queryNumLocation(origninput);
                    return ;
                }
                if (origninput.startsWith("+86")) {
                    origninput = origninput.substring(3);
                }
                if (origninput.startsWith("0086")) {
                    origninput = origninput.substring(4);
                }
                // Strips the IP dial prefix stored on the provider, but only when one is set.
                if (!TextUtils.isEmpty(NumberLocatorContentProvider.ipDialNumber)) {
                    //remove the ip dial number from the phone number
                    if (origninput.startsWith(NumberLocatorContentProvider.ipDialNumber)) {
                        origninput = origninput.substring(NumberLocatorContentProvider.ipDialNumber.length());
                    }
                }
                if (origninput.startsWith("17951")) {
                    origninput = origninput.substring(5);
                }
                // A comma at index 0 is not treated as an extension separator, so such input is
                // kept whole.
                if (origninput.indexOf(",") > 0) {
                    int index = origninput.indexOf(",");
                    origninput = origninput.substring(0, index);
                }
                int len = origninput.length();
                // Marks the field as an invalid number but leaves earlier results in the list.
                if (len <= 0) {
                    mErrorPhoneNumber.setVisibility(View.VISIBLE);
                } else {
                    String num = mNuminput.getText().toString();
                    num = num.replace("/", "");
                    queryNumLocation(num);
                }
            }
        });
        // Setting the extra's number fires the watchers, so a lookup runs as soon as the screen
        // opens.
        Bundle bunde = getIntent().getExtras();
        if (bunde != null) {
            String num = bunde.getString("phonenum");
            mNuminput.setText(num);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the input connection so the keyboard picks up the field's phone type and Done
        // action again on return.
        mIMManager.restartInput(mNuminput);
    }
    /**
     * Removes spaces and any ",extension" tail, then queries the provider with the number as the
     * last path segment. Only the first cursor row is used. An empty or null cursor shows the
     * error label and clears the list.
     */
    protected void queryNumLocation(String origninput) {
        Log.d(TAG, "origninput = "+origninput);
        Log.d(TAG, "TRIM = "+origninput.trim());
        if (origninput == null || origninput.length() <= 0) {
            handleErrorNum();
        }
	// Removes the spaces added by PhoneNumberFormattingTextWatcher so the URI segment holds digits
	// only.
	origninput = origninput.replace(" ", "");
        /* if the phone number format is 'number,ext', use number to query */
        if (origninput.indexOf(",") > 0) {
            int index = origninput.indexOf(",");
            origninput = origninput.substring(0, index);
        }
        Uri locatorurl =Uri.withAppendedPath(NumberLocator.Locator.CONTENT_URI, origninput.trim());
        Cursor cursor = content.query(locatorurl, null, null, null, null);
        try {
            if (cursor!=null && cursor.getCount() != 0) {
                // A match hides any error label left from an earlier, invalid input.
                mErrorPhoneNumber.setVisibility(View.GONE);
                String cityname = null;
                String cardtype = null;
                String areacode = "";
                String phonenum = mNuminput.getText().toString();
                if(cursor.moveToFirst()) {
                    int citynameColumn = cursor.getColumnIndex(
                            "cityname");
                    int cardtypeColumn = cursor.getColumnIndex(
                            "cardtype");
                    int areacodeColumn = cursor.getColumnIndex(
                            "areacode");
                    try {
                        // The city name is stored as bytes and decoded as UTF-8; trim drops
                        // padding around the stored value.
                        cityname = new String(cursor.getBlob(citynameColumn),
                                "UTF-8").trim();
                        // When the cursor has no cardtype column, the type defaults to "china" and
                        // the area code is handled by the last branch.
                        if (-1 != cardtypeColumn) {
                            cardtype = new String(cursor.getBlob(
                                cardtypeColumn), "UTF-8").trim();
                        } else {
                            cardtype = "china";
                        }
                        Log.d(TAG, "quryNumLocator cardtype=:" + cardtype);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    /* if local phone, add 0 to front of the area code,
                     * if int phone,add 00 to front of the area code
                     */
                    if (cardtype.startsWith("fixedphone")) {
                        areacode = "0" + cursor.getString(areacodeColumn).trim();
                    } else if (cardtype.startsWith("intlphone")) {
                        areacode = "00" + cursor.getString(areacodeColumn).trim();
                    } else {
                        // Other types get a leading "0" only when the area code is non-empty. For
                        // example, area code "10" shows as "010", while an empty code leaves the
                        // row blank. Likewise, fixedphone "10" gives "010" and intlphone "1" gives
                        // "001".
                        String specialNum = cursor.getString(areacodeColumn).trim();
                        if (specialNum != null && specialNum.length() != 0) {
                            areacode = "0" + cursor.getString(areacodeColumn).trim();
                        }
                    }
                    // The row index picks the value: row 0 gets the city name and row 1 the area
                    // code.
                    int itemsize= listItem.size();
                    for(int i=0;i<itemsize;i++){
                        HashMap<String,Object> map =listItem.get(i);
                        switch (i) {
                        case 0:
                            /** Add the city name **/
                            map.put("text", cityname);
                            break;
                        case 1:
                            map.put("text", areacode);
                            break;
                        case 2:
                            map.put("text", phonenum);
                            break;
                        }
                    }
                    // Redraws the list from the updated maps.
                    listItemAdapter.notifyDataSetChanged();
                }
            } else {
                handleErrorNum();
                return ;
            }
        } finally {
            // Also runs after the early return in the no-result branch, so every opened cursor is
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Blanks every row's text in place, redraws the list and asks for the soft keyboard without
     * forcing it.
     */
    protected void clearAllText() {
        int itemsize = listItem.size();
        for (int i=0 ; i<itemsize; i++) {
            HashMap<String, Object> map = listItem.get(i);
            map.put("text", "");
        }
        listItemAdapter.notifyDataSetChanged();
        mIMManager.showSoftInput(mNuminput, InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * Clears the list so old locations are not shown next to the invalid-number message.
     */
    private void handleErrorNum(){
        mErrorPhoneNumber.setVisibility(View.VISIBLE);
        clearAllText();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 100 is the one onOptionsItemSelected matches to open the update dialog.
        menu.add(0, 100, 0, R.string.update_db);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case 100: {
                Log.d(TAG, "onOptionsItemSelected 100");
                // Only the OK button starts the download; Cancel has no listener and just
                // dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.update_db)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.update_db_confirm)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok,
                        new ConfirmClickListener()).create().show();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Runs when the user confirms the update. It creates a Downloader tied to this activity and
     * starts fetching DownloadFileParser.URI_ACCESS_POINT under the file name "AccessPoint.xml".
     */
    private class ConfirmClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Start the download
            Downloader downloader = new Downloader(NumberLocatorActivity.this);
            downloader.startDownload(
                    Uri.parse(DownloadFileParser.URI_ACCESS_POINT),
                    false, "AccessPoint.xml");
        }
    }


}
