package com.braromex.smartMove.common.ralratia.model;

/**
 * Operator id a booking carries to say which app made it. The id, not the ordinal, goes on the
 * wire.
 */
public enum AppOperatorId
{
    RalraTiaAndroid(2),
    RalraTiaIOS(1);

    private final int id;

    AppOperatorId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
