/*
 * Starts the lookup screen with a number handed in and prints each row's title and text, plus
 * whether the error line shows.
 */
package zte.com.cn.numberlocator;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the lookup screen under Robolectric with -Dphonenum handed in as a calling app does,
 * and prints what the screen shows. Run it with: mvn test -Dtest=StartNumberLocator -Dphonenum=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartNumberLocator {
    @Test
    public void start() {
        // Without -Dphonenum an empty number is handed in.
        Intent intent = new Intent().putExtra("phonenum", System.getProperty("phonenum", ""));
        NumberLocatorActivity activity =
                Robolectric.buildActivity(NumberLocatorActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.ListViewlocator);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated through the adapter, so the printed text is what the list would
            // display.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.ItemTitle)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.ItemText)).getText());
        }
        System.out.println("error line: " + (activity.findViewById(R.id.error_number)
                .getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
