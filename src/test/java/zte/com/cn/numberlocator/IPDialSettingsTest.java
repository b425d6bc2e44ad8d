/*
 * Checks the IP dial settings screen by editing its two number preferences and reading the stored
 * values back through IPDialSettings.getValue. Entering a phone number also stores its area code
 * as the local number and shows that code in the summary. The smart-dial switch stays disabled
 * until both the phone number and the IP prefix are set. Turning the switch off is stored at once,
 * but turning it on waits for a dialog answer.
 */
package zte.com.cn.numberlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IPDialSettingsTest {
    private IPDialSettings activity;
    private EditTextNumberPreference phone;
    private EditTextNumberPreference ip;
    private CheckBoxPreference ipDial;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(IPDialSettings.class).setup().get();
        phone = (EditTextNumberPreference) activity.findPreference("ip_dial1");
        ip = (EditTextNumberPreference) activity.findPreference("ip_dial2");
        ipDial = (CheckBoxPreference) activity.findPreference("button_ipdial_key");
    }

    /**
     * Setting the text and then draining the looper lets any work the screen posts, such as
     * storing values or enabling the switch, finish before the assertions run.
     */
    private void edit(EditTextNumberPreference preference, String text) {
        preference.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(String key) {
        return IPDialSettings.getValue(activity, key);
    }

    private void clickSwitch() {
        // The click on list position 2 is what the tests use to toggle the switch row; a null view
        // is enough for the screen's item-click handling.
        activity.getListView().performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesNumberAndPrefixThenEnablesSwitch() {
        assertFalse(ipDial.isEnabled());
        edit(phone, "13812345678");
        assertEquals("13812345678", stored("PHONE_NUMBER"));
        // 13812345678 resolves to Shenzhen, so its area code 0755 is stored as the local number.
        assertEquals("0755", stored("LOCAL_NUMBER"));
        assertEquals(activity.getString(R.string.phone_num_sum, "0755"), phone.getSummary());
        assertFalse(ipDial.isEnabled());
        edit(ip, "17951");
        assertEquals("17951", stored("IP_NUMBER"));
        assertTrue(ipDial.isEnabled());
    }

    @Test
    public void refusesNumberWithoutAreaCode() {
        edit(phone, "13812345678");
        // 99999999999 resolves to no area code, so the screen shows a toast and keeps the previous
        // value in both the preference and the store.
        edit(phone, "99999999999");
        assertEquals(activity.getString(R.string.wrong_number), ShadowToast.getTextOfLatestToast());
        assertEquals("13812345678", phone.getText());
        assertEquals("13812345678", stored("PHONE_NUMBER"));
    }

    @Test
    public void switchOffStoresAtOnceSwitchOnAsksFirst() {
        edit(phone, "13812345678");
        edit(ip, "17951");
        // Once both numbers are set the switch is checked, so the first click turns it off and
        // stores "0" without a dialog.
        clickSwitch();
        assertEquals("0", stored("SMART_IP_DIAL_ENABLED"));

        clickSwitch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining leaves the switch unchecked and the stored value unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ipDial.isChecked());
        assertEquals("0", stored("SMART_IP_DIAL_ENABLED"));

        clickSwitch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ipDial.isChecked());
        assertEquals("1", stored("SMART_IP_DIAL_ENABLED"));
    }
}
