/*
 * Defines the contract for a payment record whose customer id type T depends on the provider, plus
 * the FieldName catalogue of JSON field names. Each FieldName lists the providers that use it and,
 * for text fields, a maximum length per provider. getFieldLength returns Integer.MAX_VALUE
 * wherever no limit is recorded, and forPaymentProviderName reports whether a provider uses the
 * field. Implementations such as the eWay class use FieldName.name() as the JSON key, so renaming
 * a constant changes the JSON format. The two regex constants describe customer id formats per
 * provider.
 */
package com.braromex.smartMove.common.ralratia.payments;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public abstract interface PaymentDetailsInterface<T>
{
    /**
     * Case-insensitive. It matches "cus_" followed by any run of non-whitespace, including none,
     * so "CUS_abc" and "cus_" both match.
     */
    public static final String STRIPE_CUSTOMER_ID_REGEX = "(?i)^cus_\\S*$";
    /**
     * Three or more digits and nothing else: "123" matches, while "12" and "12a" do not.
     */
    public static final String EWAY_CUSTOMER_ID_REGEX = "^[\\d]{3,}$";

    public static enum FieldName
    {
        /**
         * The provider set and the length map come from the same set. A one-element length array
         * takes the shared-length branch, so every provider gets 255.
         */
        paymentProvider(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{255})),
        paymentProviderPlatformCode(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{2})),
        /**
         * A null map means no limit, so getFieldLength returns Integer.MAX_VALUE for every
         * provider.
         */
        productionServerId(EnumSet.allOf(PaymentProviderName.class), null),
        fleetId(EnumSet.allOf(PaymentProviderName.class), null),
        bookingId(EnumSet.allOf(PaymentProviderName.class), null),
        vehicleId(EnumSet.allOf(PaymentProviderName.class), null),
        test(EnumSet.allOf(PaymentProviderName.class), null),
        customerId(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{255})),
        /**
         * Only eWay is listed: forPaymentProviderName(Stripe) is false, and getFieldLength(Stripe)
         * is Integer.MAX_VALUE because the map has no Stripe entry.
         */
        eWayCustomerTokenId(EnumSet.of(PaymentProviderName.eWay), getFieldLengthMap(EnumSet.of(PaymentProviderName.eWay), new int[]{16})),
        description(EnumSet.allOf(PaymentProviderName.class), null),
        statementDescriptor(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{22})),
        brand(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{45})),
        country(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{45})),
        email(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{255})),
        last4(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{4})),
        currency(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{20})),
        requestedFeePercent(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{10})),
        maxFeePercent(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{10})),
        taxRate(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{10})),

        /**
         * Rates live in separate fields per provider: stripeRates only for Stripe and eWayRates
         * only for eWay.
         */
        stripeRates(EnumSet.of(PaymentProviderName.Stripe), null),

        eWayRates(EnumSet.of(PaymentProviderName.eWay), null),

        amountTotal(EnumSet.allOf(PaymentProviderName.class), null),
        amountFare(EnumSet.allOf(PaymentProviderName.class), null),
        amountTip(EnumSet.allOf(PaymentProviderName.class), null),

        feeTotal(EnumSet.allOf(PaymentProviderName.class), null),
        feeStripe(EnumSet.of(PaymentProviderName.Stripe), null),
        feeEWay(EnumSet.of(PaymentProviderName.eWay), null),
        /**
         * feeTax, feeApplication and fareAdjustment are listed only for Stripe, while feeSmartMove
         * and feeSmartMovePercent are eWay-only.
         */
        feeTax(EnumSet.of(PaymentProviderName.Stripe), null),
        feeApplication(EnumSet.of(PaymentProviderName.Stripe), null),
        feeSmartMove(EnumSet.of(PaymentProviderName.eWay), null),
        feeSmartMovePercent(EnumSet.of(PaymentProviderName.eWay), null),
        fareAdjustment(EnumSet.of(PaymentProviderName.Stripe), null),

        authorisation(EnumSet.allOf(PaymentProviderName.class), null),
        processingStatus(EnumSet.allOf(PaymentProviderName.class), getFieldLengthMap(EnumSet.allOf(PaymentProviderName.class), new int[]{255})),
        chargeId(EnumSet.of(PaymentProviderName.Stripe), getFieldLengthMap(EnumSet.of(PaymentProviderName.Stripe), new int[]{255})),
        /**
         * Limited to 11 characters for eWay, where EWayPaymentDetails keeps the value as a Long.
         */
        transactionId(EnumSet.of(PaymentProviderName.eWay), getFieldLengthMap(EnumSet.of(PaymentProviderName.eWay), new int[]{11})),

        paid(EnumSet.allOf(PaymentProviderName.class), null),
        refunded(EnumSet.allOf(PaymentProviderName.class), null),
        dateCreated(EnumSet.allOf(PaymentProviderName.class), null);

        /**
         * Never null, since every constant passes a set.
         */
        private final EnumSet<PaymentProviderName> paymentProviderNames;
        /**
         * Null for fields without any length limit.
         */
        private final Map<PaymentProviderName, Integer> fieldLengthMap;

        private FieldName(EnumSet<PaymentProviderName> paymentProviderNames, Map<PaymentProviderName, Integer> fieldLengthMap)
        {
            this.paymentProviderNames = paymentProviderNames;
            this.fieldLengthMap = fieldLengthMap;
        }

        public int getFieldLength(PaymentProviderName paymentProviderName)
        {
            // A null map and a null provider both read as unlimited, so callers cannot tell "no
            // limit" from "no provider".
            if ((this.fieldLengthMap == null) || (paymentProviderName == null)) {
                return Integer.MAX_VALUE;
            }
            Integer fieldLength = (Integer)this.fieldLengthMap.get(paymentProviderName);
            if (fieldLength == null) {
                return Integer.MAX_VALUE;
            }
            return fieldLength.intValue();
        }

        public boolean forPaymentProviderName(PaymentProviderName paymentProviderName)
        {
            // EnumSet.contains returns false for null, so a null provider is reported as not using
            // the field.
            return this.paymentProviderNames.contains(paymentProviderName);
        }

        // Either one length per provider (in set order) or a single length shared by all providers.
        private static Map<PaymentProviderName, Integer> getFieldLengthMap(EnumSet<PaymentProviderName> paymentProviderNames, int... fieldLengths)
        {
            TreeMap<PaymentProviderName, Integer> fieldLengthMap;
            // EnumSet iterates in declaration order, so "set order" means enum order. A
            // one-provider set with one length matches this branch and gives the same map as the
            // shared-length branch.
            if (fieldLengths.length == paymentProviderNames.size())
            {
                // TreeMap orders its keys by the enum's natural order, which is declaration order.
                fieldLengthMap = new TreeMap<>();
                int index = 0;
                for (PaymentProviderName paymentProviderName : paymentProviderNames)
                {
                    fieldLengthMap.put(paymentProviderName, fieldLengths[index]);
                    index++;
                }
            }
            else if (fieldLengths.length == 1)
            {
                fieldLengthMap = new TreeMap<>();
                for (PaymentProviderName paymentProviderName : paymentProviderNames)
                {
                    fieldLengthMap.put(paymentProviderName, fieldLengths[0]);
                }
            }
            else
            {
                // This runs while the FieldName constants are being initialised. Any other count
                // prints a warning and a stack trace to standard output and yields a null map
                // instead of failing, so getFieldLength later treats the field as unlimited.
                System.out.println("\n### \n### \n### Invalid PaymentDetailsInterface.FieldName: paymentProviderNames size ["
                        + paymentProviderNames.size() + "] fieldLengths length [" + fieldLengths.length + "] \n### \n### ");
                new Throwable("Invalid PaymentDetailsInterface.FieldName").printStackTrace(System.out);
                fieldLengthMap = null;
            }
            return fieldLengthMap;
        }
    }

    PaymentProviderName getPaymentProvider();

    String getPaymentProviderPlatformCode();

    int getProductionServerId();

    int getFleetId();

    int getBookingId();

    int getVehicleId();

    boolean isTest();

    /**
     * The customer id type varies by provider; EWayPaymentDetails fixes T to Integer.
     */
    T getCustomerId();

    String getDescription();

    String getStatementDescriptor();

    String getBrand();

    String getCountry();

    String getEmail();

    String getLast4();

    String getMaxFeePercent();

    String getTaxRate();

    String getRequestedFeePercent();

    PaymentProviderRates getPaymentProviderRates();

    int getAmountTotal();

    int getAmountFare();

    int getAmountTip();

    int getFeeTotal();

    int getTransactionFee();

    String getCurrency();

    String getCardTypeFeePercent();

    int getFareAdjustment();

    AuthorisationType getAuthorisation();

    long getDateCreated();

    String getProcessingStatus();

    boolean isPaid();

    boolean isRefunded();

    void setAuthorisation(AuthorisationType paramAuthorisationType);

    void setPaid(boolean paramBoolean);

    void setTest(boolean paramBoolean);

    void setBrand(String paramString);

    void setAmountTip(int paramInt);

    void setAmountTotal(int paramInt);

    void setFeeTotal(int paramInt);

    void setCountry(String paramString);

    void setEmail(String paramString);

    void setLast4(String paramString);

    void setRefunded(boolean paramBoolean);

    void setProcessingStatus(String paramString);

    void setDateCreated(long paramLong);

    void setFareAdjustment(int paramInt);

    /**
     * EWayPaymentDetails combines the superclass check with a provider check and a non-zero
     * customer id.
     */
    boolean isValid();
}
