/*
 * Maps a payment card's details to and from a JSON object through the PItem readObject and
 * writeObject pair. readObject accepts every key as optional, and writeObject emits the same keys.
 * toJSONString and fromJSONString wrap these for whole strings, log any failure and return null
 * instead of throwing. The public key constants name the wire fields for other code.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.payments.JSONStringable;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment card registered with the payment provider. The number itself never travels: the
 * provider's id for the card (or its token, when registering), the customer it belongs to and the
 * fingerprint that identifies the card on the phone. Every key is optional on read.
 */
public class PCreditCardDetails extends PItem implements JSONStringable
{
    private static final String CLASS_NAME = PCreditCardDetails.class.getName();
    /**
     * Used only to log serialisation and parse failures at WARNING.
     */
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_FINGERPRINT = "fingerprint";
    public static final String FIELD_NAME_CUSTOMER_ID = "paymentProviderCustomerId";
    public static final String FIELD_NAME_BRAND = "brand";
    public static final String FIELD_NAME_COUNTRY = "country";
    public static final String FIELD_NAME_LAST4 = "last4";
    public static final String FIELD_NAME_EXP_MONTH = "expMonth";
    public static final String FIELD_NAME_EXP_YEAR = "expYear";
    public static final String FIELD_NAME_NAME = "name";
    public static final String FIELD_NAME_IS_TEST = "isTest";

    private String id = null;
    private String fingerprint = null;
    private String paymentProviderCustomerId = null;
    private String brand = null;                // e.g. "Visa"
    private String country = null;
    private String last4 = null;
    /**
     * Zero means unset, and it is what a missing or non-numeric expiry reads as.
     */
    private int expMonth = 0;
    private int expYear = 0;
    private String name = null;                 // the card holder
    private boolean isTest = false;             // registered with the provider's test keys

    public PCreditCardDetails()
    {
    }

    /**
     * Null text fields stay null; JSONObject.put leaves their keys out on write.
     */
    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        // Text fields go through optString below, so a missing key and a JSON null both become
        // Java null.
        id = optString(jsonObject, FIELD_NAME_ID);
        fingerprint = optString(jsonObject, FIELD_NAME_FINGERPRINT);
        paymentProviderCustomerId = optString(jsonObject, FIELD_NAME_CUSTOMER_ID);
        brand = optString(jsonObject, FIELD_NAME_BRAND);
        country = optString(jsonObject, FIELD_NAME_COUNTRY);
        last4 = optString(jsonObject, FIELD_NAME_LAST4);
        // optInt gives the default 0 when the key is missing or its value is not a number.
        expMonth = jsonObject.optInt(FIELD_NAME_EXP_MONTH, 0);
        expYear = jsonObject.optInt(FIELD_NAME_EXP_YEAR, 0);
        name = optString(jsonObject, FIELD_NAME_NAME);
        // A missing or unreadable flag reads as false, which counts as a card that is not a test
        // card.
        isTest = jsonObject.optBoolean(FIELD_NAME_IS_TEST, false);
    }

    private static String optString(JSONObject jsonObject, String key)
    {
        // isNull is true both for a missing key and for a JSON null, so both give null instead of
        // the text optString would return.
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        jsonObject.put(FIELD_NAME_ID, id);
        jsonObject.put(FIELD_NAME_FINGERPRINT, fingerprint);
        jsonObject.put(FIELD_NAME_CUSTOMER_ID, paymentProviderCustomerId);
        jsonObject.put(FIELD_NAME_BRAND, brand);
        jsonObject.put(FIELD_NAME_COUNTRY, country);
        jsonObject.put(FIELD_NAME_LAST4, last4);
        // Numbers and the flag are always written, so an unset expiry goes out as 0 and reads back
        // as unset.
        jsonObject.put(FIELD_NAME_EXP_MONTH, expMonth);
        jsonObject.put(FIELD_NAME_EXP_YEAR, expYear);
        jsonObject.put(FIELD_NAME_NAME, name);
        jsonObject.put(FIELD_NAME_IS_TEST, isTest);
    }

    @Override
    public String toJSONString()
    {
        // Compact form, with no indentation or line breaks.
        return toJSONString(false);
    }

    /**
     * Any failure is logged and gives null.
     */
    @Override
    public String toJSONString(boolean pretty)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            writeObject(jsonObject);
            // Pretty output indents each level by three spaces.
            return pretty ? jsonObject.toString(3) : jsonObject.toString();
        }
        catch (Exception e)
        {
            // Checking the level first avoids building the message, which includes toString, when
            // warnings are off.
            if (LOGGER.isLoggable(Level.WARNING))
            {
                LOGGER.log(Level.WARNING, "Unable to write [" + this + "] as JSON String", e);
            }
            return null;
        }
    }

    /**
     * Returns null for malformed JSON, after logging it.
     */
    public static PCreditCardDetails fromJSONString(String jsonString)
    {
        try
        {
            PCreditCardDetails card = new PCreditCardDetails();
            // A parse failure from the JSONObject constructor is caught below, so the half-built
            // card is never returned.
            card.readObject(new JSONObject(jsonString));
            return card;
        }
        catch (Exception e)
        {
            if (LOGGER.isLoggable(Level.WARNING))
            {
                // The raw input string is logged with the exception.
                LOGGER.log(Level.WARNING, "Unable to read PCreditCardDetails from [" + jsonString + "]", e);
            }
            return null;
        }
    }

    @Override
    public String toString()
    {
        // The holder name is not part of this text.
        return "PCreditCardDetails [id=" + id + ", fingerprint=" + fingerprint
                + ", paymentProviderCustomerId=" + paymentProviderCustomerId + ", brand=" + brand
                + ", country=" + country + ", last4=" + last4 + ", expMonth=" + expMonth
                + ", expYear=" + expYear + ", isTest=" + isTest + "]";
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getFingerprint()
    {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint)
    {
        this.fingerprint = fingerprint;
    }

    public String getPaymentProviderCustomerId()
    {
        return paymentProviderCustomerId;
    }

    public void setPaymentProviderCustomerId(String paymentProviderCustomerId)
    {
        this.paymentProviderCustomerId = paymentProviderCustomerId;
    }

    public String getBrand()
    {
        return brand;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getLast4()
    {
        return last4;
    }

    public void setLast4(String last4)
    {
        this.last4 = last4;
    }

    public int getExpMonth()
    {
        return expMonth;
    }

    /**
     * No range check is made, and 0 stands for unset.
     */
    public void setExpMonth(int expMonth)
    {
        this.expMonth = expMonth;
    }

    public int getExpYear()
    {
        return expYear;
    }

    public void setExpYear(int expYear)
    {
        this.expYear = expYear;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean getIsTest()
    {
        return isTest;
    }

    public void setIsTest(boolean isTest)
    {
        this.isTest = isTest;
    }
}
