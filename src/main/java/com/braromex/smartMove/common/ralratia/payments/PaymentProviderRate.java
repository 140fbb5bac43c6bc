/*
 * Holds one payment-provider fee rate: a percent kept as text, an integer transaction fee, a card
 * country or the "*" wildcard, and a sorted set of card brands. readObject and writeObject map
 * these four values to and from a JSONObject under one-letter keys. matchesCountry and
 * matchesCardBrand test a card's country and brand against this rate. equals and hashCode compare
 * all four values.
 */
package com.braromex.smartMove.common.ralratia.payments;

import com.braromex.smartMove.common.ralratia.json.PItem;

import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProviderRate extends PItem
{
  
  private static final String CLASS_NAME = PaymentProviderRate.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASS_NAME); 

  private String percent = "";
  private int transactionFee = 0;
  private String cardCountry = "";
  private final TreeSet<String> brands = new TreeSet<>();

  /**
   * JSON keys used by both readObject and writeObject; changing one breaks reading of JSON written
   * with the old key.
   */
  public static final String FIELD_NAME_stripeCardTypeFeePercent = "p";
  public static final String FIELD_NAME_brands = "b";
  public static final String FIELD_NAME_stripeTransactionFee = "t";
  public static final String FIELD_NAME_cardCountry = "c";
  
  /**
   * A cardCountry equal to this value makes the rate match every country.
   */
  public static final String FIELD_cardCountry_MATCH_ANY = "*";

  @Override
  public void readObject(JSONObject jsonObject) throws JSONException
  {
    if (LOGGER.isLoggable(Level.INFO))
      LOGGER.log(Level.INFO, "JSON Object: [" + jsonObject.toString(3)+"].");
    // getString, getInt and getJSONArray throw JSONException when a key is absent, so all four
    // keys are required.
    this.percent = jsonObject.getString(FIELD_NAME_stripeCardTypeFeePercent);
    this.transactionFee = jsonObject.getInt(FIELD_NAME_stripeTransactionFee);
    this.cardCountry = jsonObject.getString(FIELD_NAME_cardCountry);
    JSONArray jsonBrands = jsonObject.getJSONArray(FIELD_NAME_brands);
    for (int i=0; i<jsonBrands.length(); i++)
    {
      String brand = jsonBrands.getString(i);
      // Null or empty brand entries are skipped, and the TreeSet drops duplicates and keeps brands
      // sorted, so writeObject emits them in sorted order.
      if (brand != null && !brand.isEmpty())
        this.brands.add(brand);
    }
  }

  @Override
  public void writeObject(JSONObject jsonObject) throws JSONException
  {
    if (LOGGER.isLoggable(Level.INFO))
      LOGGER.log(Level.INFO, "Writing JSON Object: [" + this.toString()+"].");
    jsonObject.put(FIELD_NAME_stripeCardTypeFeePercent, this.percent);
    jsonObject.put(FIELD_NAME_stripeTransactionFee, this.transactionFee);
    jsonObject.put(FIELD_NAME_cardCountry, this.cardCountry);
    JSONArray jsonBrands = new JSONArray();
    for (String brand: this.brands)
      jsonBrands.put(brand);
    jsonObject.put(FIELD_NAME_brands, jsonBrands);
  }
  
  public boolean matchesCountry(String cardCountry)
  {
    // The country test ignores case, so a rate for "AU" matches "au", and a "*" rate matches any
    // argument, even null. A null argument matches only the wildcard, because
    // equalsIgnoreCase(null) is false.
    return this.cardCountry.equalsIgnoreCase(cardCountry) || 
            FIELD_cardCountry_MATCH_ANY.equals(this.cardCountry);
  }
  
  public boolean matchesCardBrand(String cardBrand)
  {
    // The brand test is exact and case-sensitive. A null brand throws NullPointerException,
    // because TreeSet uses natural ordering.
    return this.brands.contains(cardBrand);
  }

  public String getPercent()
  {
    return percent;
  }

  public int getTransactionFee()
  {
    return transactionFee;
  }

  public String getCardCountry()
  {
    return cardCountry;
  }

  /**
   * Returns the live set, so a caller's changes alter this rate and its equality.
   */
  public TreeSet<String> getBrands()
  {
    return brands;
  }
  
  @Override
  public String toString()
  {
    return "StripeRate{" + "percent=" + percent + ", transactionFee=" + transactionFee + ", cardCountry=" + cardCountry + ", brands=" + brands + '}';
  }
  
  @Override
  public int hashCode()
  {
    // Uses the same four fields as equals, so equal rates hash equally.
    int hash = 3;
    hash = 73 * hash + PaymentDetails.getHashCode(this.percent);
    hash = 73 * hash + this.transactionFee;
    hash = 73 * hash + PaymentDetails.getHashCode(this.cardCountry);
    hash = 73 * hash + PaymentDetails.getHashCode(this.brands);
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
    final PaymentProviderRate other = (PaymentProviderRate) obj;
    if (!PaymentDetails.getEquals(this.percent, other.percent))
    {
      return false;
    }
    if (this.transactionFee != other.transactionFee)
    {
      return false;
    }
    if (!PaymentDetails.getEquals(this.cardCountry, other.cardCountry))
    {
      return false;
    }
    if (!PaymentDetails.getEquals(this.brands, other.brands))
    {
      return false;
    }
    return true;
  }



}
