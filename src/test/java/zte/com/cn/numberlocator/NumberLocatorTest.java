/*
 * Checks NumberLocator.checkInputNum, which strips prefixes and classifies a dialed string. The
 * types are 0 for unusable, 1 for mobile (kept as its first seven digits), 2 for a city code, 3
 * for international and 4 for a service number.
 */
package zte.com.cn.numberlocator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberLocatorTest {
    /**
     * Shows the result as "type:text", for example "1:1381234".
     */
    private static String check(String input, String userIP) {
        NumberType type = NumberLocator.checkInputNum(input, userIP);
        return type.getNumType() + ":" + type.getNumText();
    }

    @Test
    public void stripsCountryCodeButKeepsBare0086() {
        assertEquals("1:1381234", check("+8613812345678", ""));
        assertEquals("2:0755", check("0086755123456", ""));
        // A bare "0086" has nothing after the country code, so it is kept and typed international.
        assertEquals("3:0086", check("0086", ""));
    }

    @Test
    public void stripsUserIpPrefixAnd17901() {
        assertEquals("1:1381234", check("1795813812345678", "17958"));
        // 17901 is stripped even when no user prefix is given.
        assertEquals("1:1381234", check("1790113812345678", ""));
    }

    @Test
    public void cutsFromFirstComma() {
        assertEquals("1:1381234", check("13812345678,123", ""));
    }

    @Test
    public void classifiesServiceInternationalAndCityCodes() {
        assertEquals("4:10086", check("10086123", ""));
        assertEquals("3:0085223456789", check("0085223456789", ""));
        assertEquals("2:010", check("01012345678", ""));
        assertEquals("2:0755", check("07551234", ""));
        // "075" is not a complete city code, so it gives type 0.
        assertEquals("0:075", check("075", ""));
    }

    @Test
    public void mobileNumbersNeedSevenToElevenDigits() {
        assertEquals("1:1381234", check("1381234", ""));
        assertEquals("0:138123", check("138123", ""));
        // Twelve digits is past the eleven-digit limit for a mobile number, so the type is 0 and
        // the text is kept whole.
        assertEquals("0:138123456789", check("138123456789", ""));
    }

    @Test
    public void tooShortIsTypeZero() {
        assertEquals("0:12", check("12", ""));
        // Null input gives type 0 with null text rather than an exception.
        assertEquals("0:null", check(null, ""));
    }
}
