/*
 * Stripe payment details: the superclass's payment data plus a customer id, three integer fee
 * amounts and a charge id. Each JSON read or write handles the superclass fields first, then
 * these. The copy constructor checks its result with equals and logs when the copy differs.
 * isValid adds two conditions to the superclass check: the provider must be Stripe and the
 * customer id must be non-empty.
 */
package com.braromex.smartMove.common.ralratia.payments;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StripePaymentDetails extends PaymentDetails<String>
{

  private static final String CLASS_NAME = StripePaymentDetails.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

  /**
   * Required for validity. Set by the detailed constructor, the copy constructor or readObject,
   * and has no setter.
   */
  private String customerId = null;
  private int feeStripe = 0;
  private int feeTax = 0;
  private int feeApplication = 0;
  private String chargeId = null;          

  public StripePaymentDetails()
  {
    super(PaymentProviderName.Stripe);
  }

  /**
   * After copying, the new object is compared with the original through equals, covering
   * superclass state and these five fields. A mismatch only logs a WARNING with a stack trace, and
   * the object is still built.
   */
  public StripePaymentDetails(StripePaymentDetails original)
  {
    super(original);
    this.customerId = original.customerId;
    this.feeStripe = original.feeStripe;
    this.feeTax = original.feeTax;
    this.feeApplication = original.feeApplication;
    this.chargeId = original.chargeId;
    if (!this.equals(original))
    {
      if (LOGGER.isLoggable(Level.WARNING))
      {
        LOGGER.log(Level.WARNING, "#### objects are not equal new ["+ this+"] != original ["+original+"] ####", new Throwable("Stack trace"));
      }
    }
  }

  /**
   * The fees stay 0 and chargeId stays null here; they are set later through their setters.
   */
  public StripePaymentDetails(String customerTransactionId, int notificationAmount, int feeAmount, int miscellaneousAmount, int tax, String currency, String loginHandle, String toString, PaymentProviderRates stripeRates, int distance, String cardBrand, String customerId, String cardCountry, String intentId)
  {
    super(PaymentProviderName.Stripe, customerTransactionId, notificationAmount, feeAmount, miscellaneousAmount, tax, currency, loginHandle, toString, stripeRates, distance, cardBrand, cardCountry, intentId);
    this.customerId = customerId;
  }

  @Override
  public boolean isValid()
  {
    // The superclass check runs first, so its failures return false before the Stripe-specific
    // checks.
    if (!super.isValid())
    {
      return false;
    }
    if (!PaymentProviderName.Stripe.equals(this.getPaymentProvider()))
    {
      return false;
    }
    if (this.customerId == null || this.customerId.isEmpty())
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * Compares only the superclass's fixed fields and customerId. Objects that differ only in fees
   * or chargeId still count as equal here.
   */
  public boolean equalsFixedFields(StripePaymentDetails other)
  {
    if (!super.equalsFixedFields(other))
    {
      return false;
    }
    if (!getEquals(this.customerId, other.customerId))
    {
      return false;
    }
    
    return true;
  }
  
  @Override
  public int hashCode()
  {
    // Starts from the superclass hash and folds in every field that equals compares, so equal
    // objects hash equally.
    int hash = super.hashCode();
    hash = 19 * hash + getHashCode(this.customerId);
    hash = 19 * hash + this.feeStripe;
    hash = 19 * hash + this.feeTax;
    hash = 19 * hash + this.feeApplication;
    hash = 19 * hash + getHashCode(this.chargeId);
    return hash;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!super.equals(obj))
    {
      return false;
    }
    // An exact class check, so an instance of a subclass is never equal to this class.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final StripePaymentDetails other = (StripePaymentDetails) obj;
    if (this.feeStripe != other.feeStripe)
    {
      return false;
    }
    if (this.feeTax != other.feeTax)
    {
      return false;
    }
    if (this.feeApplication != other.feeApplication)
    {
      return false;
    }
    if (!getEquals(this.customerId, other.customerId))
    {
      return false;
    }
    if (!getEquals(this.chargeId, other.chargeId))
    {
      return false;
    }
    return true;
  }

  @Override
  public void readObject(JSONObject jsonObject) throws JSONException
  {
    // The superclass fields are read before these, the same order writeObject uses.
    super.readObject(jsonObject);
    // customerId is required, because getString throws when it is absent. Missing fees read as 0,
    // and a missing chargeId reads as null.
    this.customerId = jsonObject.getString(PaymentDetailsInterface.FieldName.customerId.name());    
    this.feeStripe = jsonObject.optInt(PaymentDetailsInterface.FieldName.feeStripe.name());
    this.feeTax = jsonObject.optInt(PaymentDetailsInterface.FieldName.feeTax.name());
    this.feeApplication = jsonObject.optInt(PaymentDetailsInterface.FieldName.feeApplication.name());
    this.chargeId = jsonObject.optString(PaymentDetailsInterface.FieldName.chargeId.name(), null);
  }

  @Override
  public void writeObject(JSONObject jsonObject) throws JSONException
  {
    super.writeObject(jsonObject);
    jsonObject.put(PaymentDetailsInterface.FieldName.customerId.name(), this.customerId);
    // putOpt with an int always writes, because a boxed int is never null, so fees are stored even
    // when 0. chargeId is written only when non-null, which matches the null default on read.
    jsonObject.putOpt(PaymentDetailsInterface.FieldName.feeStripe.name(), this.feeStripe);
    jsonObject.putOpt(PaymentDetailsInterface.FieldName.feeTax.name(), this.feeTax);
    jsonObject.putOpt(PaymentDetailsInterface.FieldName.feeApplication.name(), this.feeApplication);
    if (this.chargeId != null)
    {
      jsonObject.putOpt(PaymentDetailsInterface.FieldName.chargeId.name(), this.chargeId);
    }
  }

  @Override
  public String getCustomerId()
  {
    return customerId;
  }

  public int getFeeApplication()
  {
    return feeApplication;
  }

  public void setFeeApplication(int feeApplication)
  {
    this.feeApplication = feeApplication;
  }

  public String getChargeId()
  {
    return chargeId;
  }

  public void setChargeId(String chargeId)
  {
    this.chargeId = chargeId;
  }

  public int getFeeStripe()
  {
    return feeStripe;
  }

  public void setFeeStripe(int feeStripe)
  {
    this.feeStripe = feeStripe;
  }

  public int getFeeTax()
  {
    return feeTax;
  }

  public void setFeeTax(int feeTax)
  {
    this.feeTax = feeTax;
  }

  @Override
  public String toString()
  {
    StringBuilder strBuilder = new StringBuilder();
    // Appends these fields and then a closing brace after the superclass's text.
    strBuilder.append(super.toString());
    strBuilder.append(", customerId=").append(customerId);
    strBuilder.append(", fee_application=").append(feeApplication);
    strBuilder.append(", fee_stripe=").append(feeStripe);
    strBuilder.append(", fee_tax=").append(feeTax);
    strBuilder.append(", chargeId=").append(chargeId);
    strBuilder.append('}');
    return strBuilder.toString();
  }

}
