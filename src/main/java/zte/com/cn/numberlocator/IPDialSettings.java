/*
 * Settings screen for IP dialing that edits the user's own phone number, an IP dialing prefix and
 * an on/off switch, keeping them, plus the area code derived from the phone number, in a content
 * provider through getValue and putValue. onResume copies the stored values into the preferences,
 * and onSharedPreferenceChanged validates each edit, writes it back and broadcasts an update. The
 * activity listens for that same broadcast, so the switch is enabled only while both the area code
 * and the IP prefix are non-empty. Turning the switch on goes through a confirmation dialog whose
 * answer decides whether "1" is stored or the box is unchecked again.
 */
package zte.com.cn.numberlocator;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

public class IPDialSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener ,DialogInterface.OnDismissListener,DialogInterface.OnClickListener
{
	private EditTextNumberPreference mPhoneNumber;
	private EditTextNumberPreference mIPNumber;
	private CheckBoxPreference mIpDialButton;
    private AlertDialog ipdial;
	private boolean mIpDialEnabled;
	/**
	 * Cached copies of the stored values; local and mipnum together decide whether the switch may
	 * be enabled, both in onResume and in the receiver.
	 */
	private String mfnum;
	private String mipnum;
	private String local;
	/**
	 * Set true only by the positive button and cleared before each dialog, so onDismiss can tell a
	 * confirmed dialog from a cancelled one.
	 */
	private boolean mOkClicked;
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String IP_NUMBER = "IP_NUMBER";
    private static final String SMART_IP_DIAL_ENABLED = "SMART_IP_DIAL_ENABLED";
    private static final String LOCAL_NUMBER = "LOCAL_NUMBER";
    
    /**
     * Registered in onCreate and removed only in onDestroy, so it also reacts to broadcasts sent
     * while the activity is paused.
     */
    private final BroadcastReceiver mReceiver = new PhonenumberChangedBroadcastReceiver();
	
	@Override
	protected void onCreate(Bundle icicle)
	{ 
		super.onCreate(icicle);
        addPreferencesFromResource(R.xml.my_ip_dial);

        mPhoneNumber = (EditTextNumberPreference)findPreference("ip_dial1"); 
        final EditText phoneEdit = mPhoneNumber.getEditText();
        phoneEdit.setKeyListener(DigitsKeyListener.getInstance());
        
        mIPNumber = (EditTextNumberPreference)findPreference("ip_dial2");
        final EditText ipEdit = mIPNumber.getEditText();
        // The IP prefix is capped at 10 characters; the phone field above only restricts input to
        // digits.
        InputFilter[] filter= {new LengthFilter(10)};
        ipEdit.setFilters(filter);
        ipEdit.setMovementMethod(ArrowKeyMovementMethod.getInstance());        
        ipEdit.setKeyListener(DigitsKeyListener.getInstance());
        
        mIpDialButton = (CheckBoxPreference)findPreference("button_ipdial_key");
        IntentFilter intentFilter = new IntentFilter("Intent_ACTION_SMART_IP_DIAL");
        registerReceiver(mReceiver, intentFilter);

	}
	
    /**
     * Only these four storage keys pass; any other key makes getValue return null and putValue do
     * nothing.
     */
    private static boolean checkKeyValid(String key) {
        if ( SMART_IP_DIAL_ENABLED.equals(key)
            || IP_NUMBER.equals(key)
            || LOCAL_NUMBER.equals(key)
            || PHONE_NUMBER.equals(key) ) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads the column named by key from the first row of the get_value query. Returns null for a
     * rejected key, a null or empty cursor, or any exception while reading, such as a missing
     * column; an obtained cursor is closed in every case.
     */
    public static String getValue(Context context, String key) {
        if ( !checkKeyValid(key) ) return null;
        Uri uri = Uri.parse("content://zte.com.cn.providers.numberlocatorprovider/get_value");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String value = null;
        if ( cursor == null ) return null;
        try { 
            if ( cursor.getCount() != 0 ) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(key);
                value = cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return value;
    }

    /**
     * Writes a single column through an update on the put_value URI; the returned row count is
     * ignored.
     */
    public static void putValue(Context context, String key, String value) {
        if (!checkKeyValid(key)) return;
        ContentValues values = new ContentValues();
        values.put(key, value);
        Uri uri = Uri.parse("content://zte.com.cn.providers.numberlocatorprovider/put_value");
        context.getContentResolver().update(uri, values, null, null);
    }

	protected void onResume()
	{
		super.onResume();
		Log.d("mq","**********onResume***********");
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		if(mPhoneNumber != null)
		  {
			local = getValue(this, LOCAL_NUMBER);
			mfnum=getValue(this, PHONE_NUMBER);
			Log.d("mq", "mfnum =" + mfnum);
			Log.d("mq", "local =" + local);
			mPhoneNumber.setText(mfnum);
			setPhoneNumberSummary();
		    
		  }
		if(mIPNumber != null)
		  {	
			mipnum=getValue(this, IP_NUMBER);
			Log.d("mq", "mipnum =" + mipnum);
			mIPNumber.setText(mipnum);
			setIPNumberSummary();
		  }
		if(mIpDialButton!=null)
		{
			// Anything other than the exact string "0" counts as enabled, including null when
			// nothing is stored.
			mIpDialEnabled = !"0".equals(getValue(this, SMART_IP_DIAL_ENABLED));
			 
			Log.d("mq", "mIpDialEnabled =" + mIpDialEnabled);
		    mIpDialButton.setChecked(mIpDialEnabled);
			if(mIpDialEnabled)
				mIpDialButton.setSummary(R.string.ip_dial_open);
			else
				mIpDialButton.setSummary(R.string.ip_dial_close);
		}
		// The switch is usable only when both an area code and an IP prefix are known; the
		// receiver applies the same rule after each broadcast.
		if(!TextUtils.isEmpty(local) && !TextUtils.isEmpty(mipnum))
		{
			Log.d("mq","setEnabled(true)");
			mIpDialButton.setEnabled(true);
		}
		else
		{
			Log.d("mq","setEnabled(false)");
			mIpDialButton.setEnabled(false);
		}
		
	}

	protected void onDestroy()
	{
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	protected void onPause()
	{
		super.onPause();
		Log.d("mq","**********onPause***********");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Dismissing here runs onDismiss, which unchecks the switch unless the dialog was already
		// confirmed.
		if (ipdial != null)
				ipdial.dismiss();
		
	}
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Log.d("mq","**********onSharedPreferenceChanged***********");
		String num,myLocal,pnum,oldNum;
		if(key.equals("ip_dial1"))
		{
			num = mPhoneNumber.getText();
			Log.d("mq"," mPhoneNumber text is " + num);	
			// A non-digit entry restores the stored number and shows an error; an empty entry
			// passes this test and clears the area code instead of being looked up.
			if(TextUtils.isDigitsOnly(num)){
				if(!TextUtils.isEmpty(num))
				{   
					Log.d("mq","myLocal "+getlocal(num));
					myLocal = getlocal(num);
					// getlocal returns an empty string for an unknown number, so it is rejected
					// and the stored number put back without saving anything.
					if(TextUtils.isEmpty(myLocal))
					{   
						oldNum = getValue(this,PHONE_NUMBER);
						mPhoneNumber.setText(oldNum);
						Toast.makeText(this, R.string.wrong_number, Toast.LENGTH_SHORT).show();
					    return ;			
					}
					local = myLocal;
				}
				else
				{   
					local = "";
				}
				Log.d("mq"," local text is " + local);	
				Log.d("mq"," mfnum text is " + mfnum);
				// Fields are updated before sendIntent so the receiver, which reads local and
				// mipnum, judges the switch from the new values.
				mfnum = num;
				setPhoneNumberSummary();
				putValue(this,PHONE_NUMBER,mfnum);
				putValue(this,LOCAL_NUMBER, local);
				sendIntent();
			}
			else
			{   oldNum = getValue(this,PHONE_NUMBER);
			    mPhoneNumber.setText(oldNum);
				Toast.makeText(this, R.string.wrong_number, Toast.LENGTH_SHORT).show();
			}
	    }
		else if(key.equals("ip_dial2")) 
		{
			pnum = mIPNumber.getText();
			// Mirrors the phone branch: a non-digit prefix is reverted to the stored one, while an
			// empty prefix is saved and so disables the switch through the broadcast.
			if(!TextUtils.isDigitsOnly(pnum)){
				oldNum = getValue(this,IP_NUMBER);
				mIPNumber.setText(oldNum);
				Toast.makeText(this, R.string.wrong_ip_number, Toast.LENGTH_SHORT).show();
			} else {
				 mipnum = pnum;
                 setIPNumberSummary();
			     Log.d("mq"," mIPNumber text is " + mipnum);
				 putValue(this,IP_NUMBER,mipnum);
				 sendIntent();
			}
		} 
	}
    
    private void sendIntent() {
      Intent myNumBroadcast = new Intent("Intent_ACTION_SMART_IP_DIAL");
      sendBroadcast(myNumBroadcast);
      Log.d("mq","sendIntent");	
    }

	/**
	 * Appends the number to Locator.CONTENT_URI and returns the first row's area code with a
	 * leading "0", so a stored "755" becomes "0755". Returns an empty string when the cursor is
	 * null or has no rows, which callers treat as an invalid number.
	 */
	private String getlocal(String n)
	{
		String areaCode="";    
		Uri numlocatorUri=Uri.withAppendedPath(NumberLocator.Locator.CONTENT_URI,n); 
		Cursor cursor=getContentResolver().query(numlocatorUri,null,null,null,null);
		if(cursor==null)
		{
			Log.d("mq","cursor == null");
		}
		else if(!cursor.moveToFirst())
		{
			Log.d("mq","!cursor.moveToFirst()");
			if(cursor!=null)
			{
				cursor.close();
			}

		}
		else
		{
			// prefix the stored area code with '0' and strip surrounding blanks
			int areacodeColumn=cursor.getColumnIndex("areacode");
			areaCode="0"+cursor.getString(areacodeColumn).trim();
			Log.d("mq","areaCode"+areaCode);
			if(cursor!=null)
			{
				cursor.close();
			}
		}
		return areaCode;
	}
	
	private void setPhoneNumberSummary() {
        if(TextUtils.isEmpty(local))
            mPhoneNumber.setSummary(R.string.phone_num_not_set_sum);
        else
            mPhoneNumber.setSummary(getString(R.string.phone_num_sum, local));
	}

    private void setIPNumberSummary() {
        if(TextUtils.isEmpty(mipnum))
            mIPNumber.setSummary(R.string.ip_num_not_set_sum);
        else
            mIPNumber.setSummary(getString(R.string.ip_num_sum, mipnum));
	}
	
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Log.d("mq","**********onPreferenceTreeClick***********");
		// The checkbox has already toggled when this runs, so isChecked gives the state the user
		// just chose.
		if(preference.getKey().equals("button_ipdial_key")){
			  Log.d("mq","button_ipdial_key");
			// Checking does not store "1" yet; only the dialog's positive button does, and it is
			// broadcast here in both branches before the dialog is answered.
			if(mIpDialButton.isChecked())
			{   mIpDialButton.setSummary(R.string.ip_dial_open);
				mOkClicked=false;
				ipdial = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.open_ipdail_warning)).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, this).setNegativeButton(android.R.string.no, this).show();
				ipdial.setOnDismissListener(this);
				Log.d("mq","copcheck!"+mIpDialButton.isChecked());
			}
			else
			{   mIpDialButton.setSummary(R.string.ip_dial_close);
				putValue(this,SMART_IP_DIAL_ENABLED,"0");
				Log.d("mq","copnotcheck!"+mIpDialButton.isChecked());
			}
			sendIntent();
			return true;
		}
		return false;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{ 
		// Any button other than positive unchecks the box without writing, so the stored value
		// stays as it was before the click.
		if(which==DialogInterface.BUTTON_POSITIVE)
		{
			mOkClicked=true;
            putValue(this,SMART_IP_DIAL_ENABLED,"1");
            sendIntent();
			Log.d("mq","mq~~~~DialogInterface.BUTTON1");
			
		}
		else
		{
			Log.d("mq","mq~~~~not DialogInterface.BUTTON1");
			mIpDialButton.setChecked(false);
			mIpDialButton.setSummary(R.string.ip_dial_close);
		}	
	}
	
	public void onDismiss(DialogInterface dialog)
	{
		// Runs after either button and also on back or an onPause dismissal; only an unconfirmed
		// dialog unchecks the box.
		if(!mOkClicked)
		{
			Log.d("mq","mq~~~~onDismiss");
			mIpDialButton.setChecked(false);
			mIpDialButton.setSummary(R.string.ip_dial_close);
		}
	}
    
    private class PhonenumberChangedBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides from the cached fields rather than re-reading the provider, so it reflects
            // the values this activity last loaded or saved.
            if (action.equals("Intent_ACTION_SMART_IP_DIAL"))
			{   Log.d("mq","mq~~~~onReceive action.phonenumber.changed");
			    Log.d("mq","mq~~~~onReceive local"+local);
				Log.d("mq","mq~~~~onReceive mipnum"+mipnum);
				if(!TextUtils.isEmpty(local) && !TextUtils.isEmpty(mipnum))
				{
					Log.d("mq","mq~~~~onReceive setEnabled(true)");
					mIpDialButton.setEnabled(true);
				}
				else
				{
					Log.d("mq","mq~~~~onReceive setEnabled(false)");
					mIpDialButton.setEnabled(false);
				}
			} 
           
        }
    }	 
	
}
