/*
 * Holds a phone number's text together with a type code taken from the constants below. The
 * provider's handleNumber switches on that code to choose a table and a match rule. An instance
 * made with the default constructor stays NUM_TYPE_ERROR until a type is set.
 */
package zte.com.cn.numberlocator;

/**
 * Number type for query database via number.
 */
public class NumberType {
    /** error input number. */
    public static final int NUM_TYPE_ERROR = 0;
    /** mobile phone. */
    public static final int NUM_TYPE_MOBLE = 1;
    /** fixed phone number. */
    public static final int NUM_TYPE_FIXED = 2;
    /** international number. */
    public static final int NUM_TYPE_INTERNATIONAL = 3;
    /** mobile servicenumber such as 110,112,120. */
    public static final int NUM_TYPE_MOBIE_SERVICE = 4;

    /** save the text number. */
    private String mNumText;
    /** save the number type according according to number format. */
    private int mNumType = NUM_TYPE_ERROR;

    /**
     * default constructor.
     */
    public NumberType() {
    }

    /**
     * constructor.
     *
     * @param numtype Number type.
     * @param numtext Number text.
     */
    public NumberType(int numtype, String numtext) {
        // Goes through the setters, so both fields are stored with no checks, and a null text is
        // kept as is.
        setNumType(numtype);
        setNumText(numtext);
    }

    /**
     * set the number type.
     *
     * @param numType the number type
     */
    public void setNumType(int numType) {
        // Any int is accepted; codes other than the constants match no case in handleNumber and
        // give a null cursor.
        mNumType = numType;
    }

    /**
     * return the number type.
     *
     * @return number type
     */
    public int getNumType() {
        return mNumType;
    }

    /**
     * set the number text.
     *
     * @param numText the number text
     */
    public void setNumText(String numText) {
       this.mNumText = numText;
    }

    /**
     * return the text of number.
     *
     * @return the text of number
     */
    public String getNumText() {
       return mNumText;
    }
}
