/*
 * Normalizes a dialed number and classifies it for area lookup, returning a NumberType holding the
 * category and the prefix to look up. It also holds the provider authority and the column names of
 * the location table that IPDialSettings queries.
 */
package zte.com.cn.numberlocator;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public final class NumberLocator {

    /**
     * Error results carry origninput, repInput (after the "+" and dash rewriting) or the reduced
     * input, depending on which check fails.
     */
    public static NumberType checkInputNum(String origninput, String userIP) {
        String input = origninput;
        if (origninput == null || origninput.length() <= 2) {
            return new NumberType(NumberType.NUM_TYPE_ERROR, origninput);
        }

        // Turning "+" into "00" brings international numbers into the 00-prefixed form tested
        // below.
        input = input.replace("+", "00");
        input = input.replace("-", "");
        String repInput = input;

        // Just check CHINA number 
        if (input.startsWith("+86")) {
            input = input.substring(3);
            if (input.length() <=2) {
                return new NumberType(NumberType.NUM_TYPE_ERROR, repInput);
            }
            if ((input.charAt(0)!='0' && input.charAt(0)!='1') 
                    || (input.charAt(0)=='1' && input.charAt(1)=='0')) {
                input = "0"+input;
            }
        }
        // Strips the China country code and adds the trunk "0" unless the rest looks like a mobile
        // number: "00861012345678" becomes "1012345678" and then "01012345678", while
        // "008613812345678" keeps "13812345678".
        if (input.startsWith("0086") && !input.equals("0086")) {
            input = input.substring(4);
            if (input.length() <=2) {
                return new NumberType(NumberType.NUM_TYPE_ERROR, repInput);
            }
            if ((input.charAt(0)!='0' && input.charAt(0)!='1') 
                    || (input.charAt(0)=='1' && input.charAt(1)=='0')) {
                input = "0"+input;
            }
        }

        // The user's IP prefix and the 17901 prefix are removed so the lookup sees the dialed
        // number itself.
        if (!TextUtils.isEmpty(userIP) && input.startsWith(userIP)) {
            input = input.substring(userIP.length());
        }
        if (input.startsWith("17901")) {
            input = input.substring(5);
        }

        // Text from the first comma on is cut off; a comma at index 0 is left in place.
        if (input.indexOf(",") > 0) {
            input = input.substring(0, input.indexOf(","));
        }

        // Checks run in order: 100xx service numbers, then 00 international, then 0-prefixed
        // landlines, then 7 to 11 digit mobiles; "10086" yields service prefix "10086".
        if (input.length() <= 1) {
            return new NumberType(NumberType.NUM_TYPE_ERROR, repInput);
        } else if (input.charAt(0) != '0'
                && input.charAt(1) == '0'
                && input.startsWith("100") && input.length() >= 5) {
            // Special number of 100
            return new NumberType(NumberType.NUM_TYPE_MOBIE_SERVICE, input.substring(0, 5));
        } else if (input.charAt(0) == '0' 
                && input.charAt(1) == '0') {
            // International numbers
            return new NumberType(NumberType.NUM_TYPE_INTERNATIONAL, input);
        } else if (input.charAt(0) == '0' 
                && input.charAt(1) != '0') {
            // These area codes yield a 3-character prefix, "02112345678" giving "021"; other
            // landlines use 4 characters, "075512345678" giving "0755", and a shorter 0-number is
            // an error.
            if (input.startsWith("010") || input.startsWith("020") 
                    || input.startsWith("021") || input.startsWith("022") 
                    || input.startsWith("023") || input.startsWith("024") 
                    || input.startsWith("025") || input.startsWith("026") 
                    || input.startsWith("027") || input.startsWith("028") 
                    || input.startsWith("029")) {
                return new NumberType(NumberType.NUM_TYPE_FIXED, input.substring(0, 3));
            } else if (input.length() < 4) {
                return new NumberType(NumberType.NUM_TYPE_ERROR, input);
            } else {
                // Domestic long distance call numbers.
                return new NumberType(NumberType.NUM_TYPE_FIXED, input.substring(0, 4));
            }
        } else if (input.length() >= 7 && input.length() <= 11) {
            // Mobile numbers are looked up by their first seven digits, "13812345678" giving
            // "1381234".
            return new NumberType(NumberType.NUM_TYPE_MOBLE, input.substring(0, 7));
        } else {
            return new NumberType(NumberType.NUM_TYPE_ERROR, input);
        }
    }

    public static final String AUTHORITY = "zte.com.cn.providers.numberlocatorprovider";

    private NumberLocator() {
    }

    public static final class Locator implements BaseColumns {
        /**
         * IPDialSettings.getlocal appends the dialed number to this URI and reads the areacode
         * column from the result.
         */
        public static final Uri CONTENT_URI=Uri.parse("content://"+NumberLocator.AUTHORITY+"/location");

        /**
         * MIME type for the location directory.
         */
        public static final String CONTENT_TYPE="vnd.android.cursor.dir//vnd.google.location";

        /**
         * MIME type for a single location.
         */
        public static final String CONTENT_ITEM_TYPE="vnd.android.cursor.item//vnd.google.location";


        /**
         * The phone number column name.
         */
        public static final String PHONENUM="phonenum";

        /**
         * The city name column.
         */
        public static final String CITYNAME="cityname";

        /**
         * The area code column. 
         */
        public static final String AREACODE="areacode";

        /**
         * The card type column.
         */
        public static final String CARDTYPE="cardtype";
    }
}
