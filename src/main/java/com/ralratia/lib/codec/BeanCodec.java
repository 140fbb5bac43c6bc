package com.ralratia.lib.codec;

/**
 * Turns a bean into a String and back.
 *
 * @param <T> The bean type
 */
public interface BeanCodec<T> {

    String encode(T t) throws BeanCodecException;

    T decode(String str) throws BeanCodecException;
}
