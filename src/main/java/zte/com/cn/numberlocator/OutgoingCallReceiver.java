/*
 * Rewrites the outgoing number in the ordered call broadcast, adding an IP-dial prefix when the
 * number's area differs from the user's own. onReceive takes the prefix and local area code from
 * the provider's static fields for subscription 0, or from system settings for subscription 1, and
 * checks them with isCanIpDial. It then queries the provider's location URI and builds an area
 * code from the areacode and cardtype columns. Only when that code differs from the local one is
 * the result data replaced with the prefix plus the number stripped of its country code.
 */
package zte.com.cn.numberlocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class OutgoingCallReceiver extends BroadcastReceiver {
    private static final String TAG = "NumberLocator";
    /**
     * Checked in this order, and only the first match is removed.
     */
    private static final String[] mCountryCode = {"+86", "0086","086"};

    /**
     * Only numbers starting with + or 0 are examined; for example +861234 becomes 1234, while a
     * number with no listed code comes back unchanged.
     */
    private String dealWithCountryCode(String number){
        String resultnumber = number;

        if(number.startsWith("+") || number.startsWith("0")){
            for(String code : mCountryCode){
                if(number.startsWith(code)){
                    resultnumber = number.substring(code.length());
                    break;
                }
            }
        }
        return resultnumber;
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        Log.i(TAG, "NumberLocatorReceiver onReceive!");
        // In an ordered broadcast, the result data holds the number about to be dialed; leaving it
        // unset lets the call go out as is.
        String number = getResultData();
        Log.i(TAG, "number = " + number);
        boolean comfromDialer = broadcastIntent.getBooleanExtra(
                "com.zte.SmartDialer", false);
        int subId = broadcastIntent.getIntExtra("subscription", 0);
        // Subscription 0 uses the provider's settings; any subscription other than 0 or 1 skips
        // both checks below and also uses them.
        String prefix = NumberLocatorContentProvider.ipDialNumber;
        String localnum = NumberLocatorContentProvider.localNumber;

        //card 1 continues only if its ip dial settings allow it
        if (subId == 0 && !isCanIpDial(number, NumberLocatorContentProvider.ipDialEnabled,
                    NumberLocatorContentProvider.ipDialNumber,
                    NumberLocatorContentProvider.localNumber)){
            return ;
        }

        //it is card 2,check config
        if (subId == 1){
            int state = Settings.System.getInt(context.getContentResolver(),
                    "telecom_smart_dial_enable_second",0);
            if (state != 1) {
                Log.i(TAG, "Card 2 smart ip call is disabled");
                return ;
            }

            // Card 2 keeps its own prefix and area code in system settings; if either is missing,
            // handling ends.
            prefix = Settings.System.getString(context.getContentResolver(),
                    "telecom_smart_ip_dial_number_second");
            localnum = Settings.System.getString(context.getContentResolver(),
                    "telecom_phone_area_code_second");
            if (prefix == null || localnum == null || !isCanIpDial(number, true,prefix,localnum)) {
                Log.i(TAG, "Card 2, invalid settings, will not ip call...");
                return ;
            }

            Log.i(TAG, "Card 2, ip call, prefix->"+ prefix + ", localNum->" + localnum);
        }

        Cursor cursor = null;
        try {
            Log.i(TAG, "query begin");
            Uri numlocatorUri = Uri.withAppendedPath(Uri
                    .parse("content://zte.com.cn.providers.numberlocatorprovider/location"),
                    number);
            cursor = context.getContentResolver().query(numlocatorUri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                Log.i(TAG, "cursor =null");
                return;
            }
            int areaCodeColumn = cursor.getColumnIndex("areacode");
            Log.i(TAG, "areaCodeColumn=" + areaCodeColumn);
            int cardtypeColumn = cursor.getColumnIndex("cardtype");
            Log.i(TAG, "cardtypeColumn=" + cardtypeColumn);
            String cardtype = cursor.getString(cardtypeColumn);
            Log.i(TAG, "cardtype=" + cardtype);
            // A blank area code ends processing with the number untouched; a null one throws and
            // is caught below, with the same result.
            if (TextUtils.isEmpty(cursor.getString(areaCodeColumn).trim())) return;
            String areaCode = null;
            // Fixed and mobile codes get a leading 0 and international codes get 00, e.g. areacode
            // 12 becomes 012, so the local number setting must be stored in the same form to
            // match.
            if (cardtype.startsWith("fixedphone")) {
                areaCode = "0" + cursor.getString(areaCodeColumn).trim();
            } else if (cardtype.startsWith("intlphone")) {
                areaCode = "00" + cursor.getString(areaCodeColumn).trim();
            } else {
                areaCode = "0" + cursor.getString(areaCodeColumn).trim();
            }

            Log.i(TAG, "areaCode=" + areaCode);
            if (TextUtils.isEmpty(areaCode)) return;
            Log.i(TAG, "areaCode = " + areaCode);

            if (localnum.equals(areaCode)){
                return;
            }

            // Example: prefix 123 and number +861234 give 1231234.
            String finalNumber = prefix + dealWithCountryCode(number);
            setResultData(finalNumber);

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            Log.i(TAG, "finally");
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Starts a call to the number directly; FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
     * context is not an activity.
     */
    private void placeCall(Context context, boolean comefromDialer, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        if (comefromDialer) {
            intent.putExtra("com.zte.SmartDialer", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Every value must be non-empty and the switch must be on; a number that already starts with
     * the prefix is refused, so the prefix is never added twice.
     */
    private boolean isCanIpDial(String number, boolean enable, String prefix, String localAreaCode){
            return ((!(TextUtils.isEmpty(number))) && (enable) &&
                    (!(TextUtils.isEmpty(localAreaCode))) &&
                    (!(TextUtils.isEmpty(prefix))) && (!(number.startsWith(prefix))));
    }
}
