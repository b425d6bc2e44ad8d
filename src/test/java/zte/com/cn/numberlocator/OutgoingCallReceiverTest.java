/*
 * Checks the outgoing-call receiver, which adds the IP prefix to calls outside the local area.
 * Each call is sent as an ordered broadcast, and the number that comes out at the end is the one
 * dialed. Card 0 uses the values stored through IPDialSettings, while card 1 reads them from
 * system settings.
 */
package zte.com.cn.numberlocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends the outgoing call as the phone does and returns the number it ends up dialing. */
    static String call(Context context, String number, int subscription) {
        // The final receiver runs after the app's receiver, so the result data it reads is the
        // number after any rewrite; the array lets the anonymous class hand it back.
        final String[] dialed = new String[1];
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra("subscription", subscription);
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                dialed[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return dialed[0];
    }

    @Before
    public void setUp() {
        IPDialSettings.putValue(context, "IP_NUMBER", "17951");
        IPDialSettings.putValue(context, "LOCAL_NUMBER", "0755");
    }

    @Test
    public void prefixesCallsToOtherAreas() {
        // A Beijing number gets 17951 in front. A Shenzhen number matches the local 0755 and is
        // left alone. "+86" is stripped before the prefix is added. A number that already starts
        // with 17951 is not prefixed again.
        assertEquals("1795113801234567", call(context, "13801234567", 0));
        assertEquals("13812345678", call(context, "13812345678", 0));
        assertEquals("1795113901234567", call(context, "+8613901234567", 0));
        assertEquals("1795113801234567", call(context, "1795113801234567", 0));
    }

    @Test
    public void leavesCallsAloneWhenSwitchedOff() {
        IPDialSettings.putValue(context, "SMART_IP_DIAL_ENABLED", "0");
        assertEquals("13801234567", call(context, "13801234567", 0));
    }

    @Test
    public void cardTwoTakesItsSettingsFromSystemSettings() {
        // For card 1 the switch, prefix and area code come from these system settings keys. With
        // area code 010, the Shenzhen number gets 12593 and the Beijing number is left alone.
        Settings.System.putInt(context.getContentResolver(), "telecom_smart_dial_enable_second", 1);
        Settings.System.putString(context.getContentResolver(),
                "telecom_smart_ip_dial_number_second", "12593");
        Settings.System.putString(context.getContentResolver(),
                "telecom_phone_area_code_second", "010");
        assertEquals("1259313812345678", call(context, "13812345678", 1));
        assertEquals("13801234567", call(context, "13801234567", 1));
    }
}
