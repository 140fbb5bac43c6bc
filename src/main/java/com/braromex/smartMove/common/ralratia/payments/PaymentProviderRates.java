/*
 * Holds an ordered list of PaymentProviderRate entries, read from and written to a JSON array
 * under key "r". parseJSONString builds an instance from text. getPaymentProviderRate chooses the
 * rate for a card's country and brand, and it prefers a country-specific match over a wildcard
 * one. The list order therefore decides which rate wins when several match.
 */
package com.braromex.smartMove.common.ralratia.payments;

import com.braromex.smartMove.common.ralratia.json.PItem;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProviderRates extends PItem
{
  
  private static final String CLASS_NAME = PaymentProviderRates.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASS_NAME); 
  
  public static final String FIELD_NAME_rates = "r";

  private final ArrayList<PaymentProviderRate> rates = new ArrayList<>();
  private PaymentProviderRate defaultRate = null;

  public static PaymentProviderRates parseJSONString(String str)
  {
    // Null or empty text returns null without logging. Any exception during parsing, such as a
    // missing "r" key, is logged at WARNING and also gives null, so callers must handle null.
    if (str != null && !str.isEmpty())
    {
      try
      {
        PaymentProviderRates stripeRates = new PaymentProviderRates();
        JSONObject jsonObject = new JSONObject(str);
        stripeRates.readObject(jsonObject);
        return stripeRates;
      }
      catch (Exception ex)
      {
        LOGGER.log(Level.WARNING, "Failed to parse JSON String to StripeRates: ["+str+"].", ex);
      }
    }
    return null;
  }

  @Override
  public void readObject(JSONObject jsonObject) throws JSONException
  {
    if (LOGGER.isLoggable(Level.INFO))
      LOGGER.log(Level.INFO, "JSON Object: [" + jsonObject.toString(3)+"].");
    // The "r" key is required; getJSONArray throws JSONException when it is absent.
    JSONArray jsonGlobalRates = jsonObject.getJSONArray(FIELD_NAME_rates);
    for (int i=0; i<jsonGlobalRates.length(); i++)
    {
      JSONObject jsonGlobalRate = jsonGlobalRates.getJSONObject(i);
      if (jsonGlobalRate != null)
      {
        PaymentProviderRate stripeRate = new PaymentProviderRate();
        stripeRate.readObject(jsonGlobalRate);
        this.rates.add(stripeRate);
        // Each wildcard-country rate replaces the last one seen, so with several "*" rates
        // defaultRate holds the last.
        if (PaymentProviderRate.FIELD_cardCountry_MATCH_ANY.equals(stripeRate.getCardCountry()))
          this.defaultRate = stripeRate;
      }
    }
  }

  @Override
  public void writeObject(JSONObject jsonObject) throws JSONException
  {
    if (LOGGER.isLoggable(Level.INFO))
      LOGGER.log(Level.INFO, "Writing JSON Object: [" + this.toString()+"].");
    JSONArray jsonGlobalRates = new JSONArray();
    for (PaymentProviderRate stripeRate: this.rates)
    {
      JSONObject jsonGlobalRate = new JSONObject();
      stripeRate.writeObject(jsonGlobalRate);
      jsonGlobalRates.put(jsonGlobalRate);
    }
    jsonObject.put(FIELD_NAME_rates, jsonGlobalRates);
  }
  
  /**
   * Returns the first non-wildcard rate whose country and brand both match. Failing that, it
   * returns the last wildcard rate whose brand matches, or null. Example: with rates [{c:"*",
   * b:[visa]}, {c:"AU", b:[visa]}], ("au","visa") gives the AU rate and ("US","visa") gives the
   * "*" rate.
   */
  public PaymentProviderRate getPaymentProviderRate(String cardCountry, String cardBrand)
  {
    PaymentProviderRate defaultStripeRate = null;
    for (PaymentProviderRate stripeRate: this.rates)
    {
      if (stripeRate.matchesCountry(cardCountry))
      {
        // This check is needed because matchesCountry is also true for wildcard rates, and only
        // non-wildcard matches may return at once.
        if (PaymentProviderRate.FIELD_cardCountry_MATCH_ANY.equals(stripeRate.getCardCountry()))
        {
          if (stripeRate.matchesCardBrand(cardBrand))
            defaultStripeRate = stripeRate;
        }
        else
        {
          if (stripeRate.matchesCardBrand(cardBrand))
            return stripeRate;
        }
      }
    }
    return defaultStripeRate;
  }

  @Override
  public String toString()
  {
    return "StripeRates{" + "rates=" + rates + '}';
  }

  @Override
  public int hashCode()
  {
    int hash = 3;
    // Includes defaultRate as well as the list, matching equals.
    hash = 41 * hash + PaymentDetails.getHashCode(this.rates);
    hash = 41 * hash + PaymentDetails.getHashCode(this.defaultRate);
    return hash;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final PaymentProviderRates other = (PaymentProviderRates) obj;
    if (!PaymentDetails.getEquals(this.rates, other.rates))
    {
      return false;
    }
    if (!PaymentDetails.getEquals(this.defaultRate, other.defaultRate))
    {
      return false;
    }
    return true;
  }
  
}
