/*
 * Adds the fields one eWay payment needs to the shared PaymentDetails: an integer customer id, an
 * optional customer token id, two fee amounts, a fee percent string and a transaction id. Every
 * read, write, hash, comparison and print calls the superclass first and then handles these
 * fields. readObject requires a customerId key and fills the rest with defaults. isValid accepts
 * only an eWay provider with a non-zero customer id. The copy constructor checks its result with
 * equals and logs a warning with a stack trace when the copy differs.
 */
package com.braromex.smartMove.common.ralratia.payments;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EWayPaymentDetails
        extends PaymentDetails<Integer>
{
    private static final String CLASS_NAME = EWayPaymentDetails.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * Boxed so that "no customer" can be null. No setter exists, so only readObject or the full
     * constructor supply one.
     */
    private Integer customerId = null;
    private Long eWayCustomerTokenId = null;
    private int feeEWay = 0;
    private int feeSmartMove = 0;
    private String feeSmartMovePercent = "";
    private Long transactionId = null;

    public EWayPaymentDetails()
    {
        // Sets the provider only, and customerId stays null, so isValid is false until readObject
        // fills it.
        super(PaymentProviderName.eWay);
    }

    public EWayPaymentDetails(EWayPaymentDetails original)
    {
        super(original);
        // Integer, Long and String are immutable, so sharing these references between the copy and
        // the original cannot let one change the other.
        this.customerId = original.customerId;
        this.eWayCustomerTokenId = original.eWayCustomerTokenId;
        this.feeEWay = original.feeEWay;
        this.feeSmartMove = original.feeSmartMove;
        this.feeSmartMovePercent = original.feeSmartMovePercent;
        this.transactionId = original.transactionId;

        // All own fields were just copied, so a mismatch comes from the superclass part or from
        // original being a subclass, because equals requires the exact same class.
        if (!equals(original))
        {
            if (LOGGER.isLoggable(Level.WARNING))
            {
                LOGGER.log(Level.WARNING,
                        "#### objects are not equal new [" + this +
                                "] != original [" + original + "] ####",
                        new Throwable("Stack trace"));
            }
        }
    }

    public EWayPaymentDetails(String paymentProviderPlatformCode, int productionServerId, int fleetId, int bookingId, int vehicleId,
                              String description, String brand, String country, String feeSmartMovePercent,
                              PaymentProviderRates paymentProviderRates, int amountTotal, String email,
                              int customerId, String last4, String processingStatus)
    {
        super(PaymentProviderName.eWay, paymentProviderPlatformCode, productionServerId, fleetId, bookingId, vehicleId,
                description, brand, country, paymentProviderRates, amountTotal, email, last4, processingStatus);

        this.feeSmartMovePercent = feeSmartMovePercent;
        // The int is boxed. The token id and transaction id stay null and both fees stay 0.
        this.customerId = Integer.valueOf(customerId);
    }

    @Override
    public boolean isValid()
    {
        if (!super.isValid())
        {
            return false;
        }
        // The provider must be eWay even when the superclass checks pass.
        if (!PaymentProviderName.eWay.equals(getPaymentProvider()))
        {
            return false;
        }

        // Zero counts as no customer, the same as null.
        if ((this.customerId == null) || (this.customerId.intValue() == 0))
        {
            return false;
        }
        return true;
    }

    public boolean equalsFixedFields(EWayPaymentDetails original)
    {
        if (!super.equalsFixedFields(original))
        {
            return false;
        }

        // Only customerId is added to the superclass fixed fields, so fees, token and transaction
        // id may differ between objects that pass this check.
        if (!getEquals(this.customerId, original.customerId))
        {
            return false;
        }
        return true;
    }

    public int hashCode()
    {
        // Starts from the superclass hash and folds in each own field with multiplier 19. These
        // are the same six fields that equals compares.
        int hash = super.hashCode();

        hash = hash * 19 + getHashCode(this.customerId);
        hash = hash * 19 + this.feeEWay;
        hash = hash * 19 + this.feeSmartMove;
        hash = hash * 19 + getHashCode(this.feeSmartMovePercent);
        hash = hash * 19 + getHashCode(this.transactionId);
        hash = hash * 19 + getHashCode(this.eWayCustomerTokenId);
        return hash;
    }

    public boolean equals(Object object)
    {
        if (!super.equals(object))
        {
            return false;
        }
        // Requires the exact class, so an instance never equals a subclass instance even when all
        // fields match.
        if (getClass() != object.getClass())
        {
            return false;
        }
        EWayPaymentDetails original = (EWayPaymentDetails) object;
        if (this.feeEWay != original.feeEWay)
        {
            return false;
        }
        if (this.feeSmartMove != original.feeSmartMove)
        {
            return false;
        }
        if (!getEquals(this.feeSmartMovePercent, original.feeSmartMovePercent))
        {
            return false;
        }
        if (!getEquals(this.transactionId, original.transactionId))
        {
            return false;
        }
        if (!getEquals(this.customerId, original.customerId))
        {
            return false;
        }
        if (!getEquals(this.eWayCustomerTokenId, original.eWayCustomerTokenId))
        {
            return false;
        }
        return true;
    }

    public void readObject(JSONObject jsonObject)
            throws JSONException
    {
        super.readObject(jsonObject);

        // getInt throws JSONException when customerId is missing or not numeric, making it the one
        // required key here.
        this.customerId = Integer.valueOf(jsonObject.getInt(FieldName.customerId.name()));
        // optLong returns 0 for a missing key and the value is boxed. After a read, the token id
        // and the transaction id are therefore 0, not null, and writeObject will then emit them.
        this.eWayCustomerTokenId = jsonObject.optLong(FieldName.eWayCustomerTokenId.name());

        this.feeEWay = jsonObject.optInt(FieldName.feeEWay.name());
        this.feeSmartMove = jsonObject.optInt(FieldName.feeSmartMove.name());
        this.feeSmartMovePercent = jsonObject.optString(FieldName.feeSmartMovePercent.name());
        this.transactionId = Long.valueOf(jsonObject.optLong(FieldName.transactionId.name()));
    }

    public void writeObject(JSONObject jsonObject)
            throws JSONException
    {
        super.writeObject(jsonObject);

        // In org.json, put with a null value removes the key rather than writing it, so an unset
        // customer id leaves no customerId entry.
        jsonObject.put(FieldName.customerId.name(), this.customerId);
        // putOpt skips null values, so token and transaction ids that were never set are left out.
        jsonObject.putOpt(FieldName.eWayCustomerTokenId.name(), this.eWayCustomerTokenId);
        jsonObject.putOpt(FieldName.feeEWay.name(), Integer.valueOf(this.feeEWay));
        jsonObject.putOpt(FieldName.feeSmartMove.name(), Integer.valueOf(this.feeSmartMove));
        jsonObject.putOpt(FieldName.feeSmartMovePercent.name(), this.feeSmartMovePercent);
        jsonObject.putOpt(FieldName.transactionId.name(), this.transactionId);
    }

    public Integer getCustomerId()
    {
        return this.customerId;
    }

    public Long getEWayCustomerTokenId()
    {
        return this.eWayCustomerTokenId;
    }

    public void setEWayCustomerTokenId(Long eWayCustomerTokenId)
    {
        this.eWayCustomerTokenId = eWayCustomerTokenId;
    }

    public int getFeeEWay()
    {
        return this.feeEWay;
    }

    public void setFeeEWay(int feeEWay)
    {
        this.feeEWay = feeEWay;
    }

    public int getFeeSmartMove()
    {
        return this.feeSmartMove;
    }

    public void setFeeSmartMove(int feeSmartMove)
    {
        this.feeSmartMove = feeSmartMove;
    }

    public String getFeeSmartMovePercent()
    {
        return this.feeSmartMovePercent;
    }

    public void setFeeSmartMovePercent(String feeSmartMovePercent)
    {
        this.feeSmartMovePercent = feeSmartMovePercent;
    }

    public Long getTransactionId()
    {
        return this.transactionId;
    }

    public void setTransactionId(Long transactionId)
    {
        this.transactionId = transactionId;
    }

    public String toString()
    {
        String compoundString = super.toString();
        // The closing brace is appended here, after the subclass fields.
        compoundString = compoundString +
                ", customerId=" + this.customerId +
                ", eWayCustomerTokenId=" + this.eWayCustomerTokenId +
                ", feeEWay=" + this.feeEWay +
                ", feeSmartMove=" + this.feeSmartMove +
                ", feeSmartMovePercent=" + this.feeSmartMovePercent +
                ", transactionId=" + this.transactionId + "}";
        return compoundString;
    }
}
