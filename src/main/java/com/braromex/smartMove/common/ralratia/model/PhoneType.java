package com.braromex.smartMove.common.ralratia.model;

/**
 * Platform of the phone app. Sent by name.
 */
public enum PhoneType
{
    ANDROID,
    IOS
}
