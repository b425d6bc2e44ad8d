/*
 * An EditTextPreference that adds nothing but the two-argument constructor, which lets preference
 * XML inflate it with its attributes.
 */
package zte.com.cn.numberlocator;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit box preference for the numbers on the IP dial settings screen.
 */
public class EditTextNumberPreference extends EditTextPreference {
    public EditTextNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
