package com.ralratia.lib.codec;

/**
 * Thrown when a {@link BeanCodec} cannot encode or decode a bean.
 */
public class BeanCodecException extends Exception {

    public BeanCodecException(String message) {
        super(message);
    }

    public BeanCodecException(Throwable cause) {
        super(cause);
    }

    public BeanCodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
