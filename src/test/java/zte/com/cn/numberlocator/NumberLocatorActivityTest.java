package zte.com.cn.numberlocator;

import static org.junit.Assert.assertEquals;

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
    static String rows(NumberLocatorActivity activity) {
        ListView list = activity.findViewById(R.id.ListViewlocator);
        String text = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text += ((Map<?, ?>) list.getAdapter().getItem(i)).get("text") + "|";
        }
        boolean error = activity.findViewById(R.id.error_number).getVisibility() == View.VISIBLE;
        return text + (error ? "error" : "");
    }

    static String lookup(NumberLocatorActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.NumInput)).setText(number);
        return rows(activity);
    }

    @Test
    public void looksUpNumbers() {
        NumberLocatorActivity activity =
                Robolectric.buildActivity(NumberLocatorActivity.class).setup().get();
        assertEquals("Shenzhen|0755|", lookup(activity, "13812345678"));
    }
}
