package com.braromex.smartMove.common.ralratia.payments;

/**
 * How a payment was authorised: Unchecked until the user authorises it in the app.
 */
public enum AuthorisationType
{
    Unchecked,
    InApp
}
