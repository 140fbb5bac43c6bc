package com.braromex.smartMove.common.ralratia.model;

/**
 * Server environment an app talks to. Sent and stored by name, so names must match the server's.
 */
public enum Environment
{
    DEV,
    TEST,
    PROD
}
