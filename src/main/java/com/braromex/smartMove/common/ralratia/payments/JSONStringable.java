/*
 * Declares conversion of an object to a JSON string, plus a variant taking a boolean flag.
 */
package com.braromex.smartMove.common.ralratia.payments;

public abstract interface JSONStringable
{
    public abstract String toJSONString();

    public abstract String toJSONString(boolean paramBoolean);
}
