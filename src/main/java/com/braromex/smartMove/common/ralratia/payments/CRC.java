/*
 * Extends the standard CRC32 checksum with update overloads for primitives, strings, dates and
 * arrays. Each overload turns its value into big-endian bytes and feeds them to the inherited
 * byte-array update. The result depends on both the bytes and their order, so callers that must
 * reproduce a checksum have to call the updates in the same sequence. getInt31 then yields a
 * non-negative int, and quick does both steps for a single string.
 */
package com.braromex.smartMove.common.ralratia.payments;

import java.util.Date;
import java.util.zip.CRC32;

public class CRC
        extends CRC32
{
    public void update(int val)
    {
        // Most significant byte first: 0x01020304 feeds the bytes 01 02 03 04.
        byte[] buf = {
                (byte) (val >>> 24),
                (byte) (val >>> 16),
                (byte) (val >>> 8),
                (byte) val
        };
        update(buf);
    }

    public void update(byte val)
    {
        byte[] buf = {
                val
        };
        update(buf);
    }

    public void update(short val)
    {
        byte[] buf = {
                (byte) (val >>> 8),
                (byte) val
        };
        update(buf);
    }

    public void update(char val)
    {
        // Uses the same two-byte layout as short, so a char and a short with equal bits add the
        // same bytes.
        byte[] buf = {
                (byte) (val >>> 8),
                (byte) val
        };
        update(buf);
    }

    public void update(long val)
    {
        byte[] buf = {
                (byte) (val >>> 56),
                (byte) (val >>> 48),
                (byte) (val >>> 40),
                (byte) (val >>> 32),
                (byte) (val >>> 24),
                (byte) (val >>> 16),
                (byte) (val >>> 8),
                (byte) val
        };
        update(buf);
    }

    public void update(Date val)
    {
        // A null Date adds no bytes, leaving the checksum unchanged.
        if (val == null)
        {
            return;
        }
        update(val.getTime());
    }

    public void update(double val)
    {
        // Feeds the 64-bit IEEE pattern. doubleToLongBits maps every NaN to one canonical pattern,
        // so all NaNs checksum alike.
        update(Double.doubleToLongBits(val));
    }

    public void update(float val)
    {
        update(Float.floatToIntBits(val));
    }

    public void update(boolean val)
    {
        // true adds the single byte 1 and false adds 0, the same as update((byte) 1) or
        // update((byte) 0).
        byte[] buf = new byte[1];
        if (val)
        {
            buf[0] = 1;
        }
        else
        {
            buf[0] = 0;
        }
        update(buf);
    }

    public void update(String val)
    {
        if (val == null)
        {
            return;
        }
        int len = val.length();
        char[] chars = new char[len];
        val.getChars(0, len, chars, 0);
        byte[] buf = new byte[len * 2];
        // Each UTF-16 unit adds two bytes, high byte first, so "A" feeds 00 41. Nothing marks
        // where a string ends, so {"ab"} and {"a","b"} give the same checksum.
        for (int i = 0; i < len; i++)
        {
            buf[(i * 2)] = ((byte) (chars[i] >>> 8));
            buf[(i * 2 + 1)] = ((byte) chars[i]);
        }
        update(buf);
    }

    public void update(String[] val)
    {
        if (val == null)
        {
            return;
        }
        for (String string : val)
        {
            // A null element adds nothing, because update(String) returns early on null.
            update(string);
        }
    }

    public void update(Integer[] val)
    {
        if (val == null)
        {
            return;
        }
        for (Integer integer : val)
        {
            // intValue() throws NullPointerException on a null element, unlike the String array
            // overload.
            update(integer.intValue());
        }
    }

    public void update(int[] val)
    {
        if (val == null)
        {
            return;
        }
        for (int integer : val)
        {
            update(integer);
        }
    }

    public int getInt31()
    {
        // Clears the top bit of the 32-bit value: 0xFFFFFFFF becomes 0x7FFFFFFF, or 2147483647, so
        // the result is never negative.
        return (int) (getValue() & 0x7FFFFFFF);
    }

    public static int quick(String string)
    {
        CRC crc = new CRC();
        // A null string adds no bytes, and CRC32 over no input is 0, so quick(null) returns 0.
        crc.update(string);
        return crc.getInt31();
    }
}
