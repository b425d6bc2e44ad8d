/*
 * Checks the lookup screen: typing a number, receiving one in the start intent, and clearing. Each
 * result is read as a compact string built from the list rows and the error line.
 */
package zte.com.cn.numberlocator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberLocatorActivityTest {
    /** The city and area code rows, and "error" when the error line shows. */
    static String rows(NumberLocatorActivity activity) {
        ListView list = activity.findViewById(R.id.ListViewlocator);
        String text = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text += ((Map<?, ?>) list.getAdapter().getItem(i)).get("text") + "|";
        }
        boolean error = activity.findViewById(R.id.error_number).getVisibility() == View.VISIBLE;
        return text + (error ? "error" : "");
    }

    /**
     * No looper idle follows setText, so the screen must update its rows synchronously on the text
     * change.
     */
    static String lookup(NumberLocatorActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.NumInput)).setText(number);
        return rows(activity);
    }

    @Test
    public void looksUpNumbers() {
        NumberLocatorActivity activity =
                Robolectric.buildActivity(NumberLocatorActivity.class).setup().get();
        assertEquals("Shenzhen|0755|", lookup(activity, "13812345678"));
        assertEquals("Beijing|010|", lookup(activity, "+8613801234567"));
        assertEquals("Guangzhou|020|", lookup(activity, "02087654321"));
        assertEquals("Hong Kong|00852|", lookup(activity, "0085223456789"));
        // A service number fills only the name row, and the area code row stays empty.
        assertEquals("China Mobile||", lookup(activity, "10086"));
        // "12" is too short, so both rows are empty and the error line shows.
        assertEquals("||error", lookup(activity, "12"));
    }

    @Test
    public void looksUpNumberHandedIn() {
        // The number handed in under the "phonenum" extra is looked up when the screen starts.
        Intent intent = new Intent().putExtra("phonenum", "13912345678");
        NumberLocatorActivity activity =
                Robolectric.buildActivity(NumberLocatorActivity.class, intent).setup().get();
        assertEquals("Guangzhou|020|", rows(activity));
    }

    @Test
    public void clearEmptiesInputAndRows() {
        NumberLocatorActivity activity =
                Robolectric.buildActivity(NumberLocatorActivity.class).setup().get();
        lookup(activity, "13812345678");
        activity.findViewById(R.id.ClearButton).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.NumInput)).getText().toString());
        // Whether the error line shows after clearing is not pinned down, so "error" is removed
        // before comparing.
        assertEquals("||", rows(activity).replace("error", ""));
    }
}
