/*
 * Queries the lookup content provider directly, both for locations and for the stored IP dial
 * values. Location results give the area code without its leading zero, unlike the screen.
 */
package zte.com.cn.numberlocator;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberLocatorContentProviderTest {
    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Appends the number to the locator URI and joins the first row's city, card type and area
     * code with commas.
     */
    private String location(String number) {
        try (Cursor c = resolver.query(
                Uri.withAppendedPath(NumberLocator.Locator.CONTENT_URI, number),
                null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex("cityname")) + ","
                    + c.getString(c.getColumnIndex("cardtype")) + ","
                    + c.getString(c.getColumnIndex("areacode"));
        }
    }

    @Test
    public void queriesLocationOfEachKind() {
        assertEquals("Shenzhen,mobilephone,755", location("13812345678"));
        assertEquals("Shanghai,fixedphone,21", location("02112345678"));
        assertEquals("USA,intlphone,1", location("0012125550100"));
        // Service numbers come back as mobilephone with an empty area code.
        assertEquals("China Mobile,mobilephone,", location("10086"));
    }

    @Test
    public void putValueShowsInGetValueAndNextCall() {
        ContentValues values = new ContentValues();
        values.put("IP_NUMBER", "17909");
        values.put("LOCAL_NUMBER", "0755");
        resolver.update(Uri.parse("content://" + NumberLocator.AUTHORITY + "/put_value"),
                values, null, null);
        try (Cursor c = resolver.query(Uri.parse("content://" + NumberLocator.AUTHORITY
                + "/get_value"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("17909", c.getString(c.getColumnIndex("IP_NUMBER")));
            assertEquals("1", c.getString(c.getColumnIndex("SMART_IP_DIAL_ENABLED")));
        }
        assertEquals("1790913801234567", OutgoingCallReceiverTest.call(
                RuntimeEnvironment.getApplication(), "13801234567", 0));
    }

    @Test
    public void failedDatabaseReplacementKeepsOldDatabase() {
        ContentValues values = new ContentValues();
        values.put("db_uri", "file:///nonexistent/location.db");
        values.put("version", 2);
        resolver.update(Uri.parse("content://" + NumberLocator.AUTHORITY + "/update_db"),
                values, null, null);
        assertEquals("Shenzhen,mobilephone,755", location("13812345678"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUrlIsRefused() {
        resolver.query(Uri.parse("content://" + NumberLocator.AUTHORITY + "/other"),
                null, null, null, null);
    }
}
