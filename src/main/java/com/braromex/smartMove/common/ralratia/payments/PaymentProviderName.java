package com.braromex.smartMove.common.ralratia.payments;

/**
 * Card payment providers. Sent by name, and valueOf is case-sensitive.
 */
public enum PaymentProviderName
{
    Stripe,
    eWay
}
