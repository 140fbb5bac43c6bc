package com.ralratia.lib.async;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One query parameter of an HttpRequester. Unless it is marked as already encoded, the name and
 * value are URL-encoded as UTF-8 here, so any text can be sent.
 */
public class HttpRequestParameter {
    private static final String ENCODING = "UTF-8";

    private final String name;
    private final String value;

    /**
     * @throws IllegalArgumentException if the name is null or empty, or the value is null.
     */
    public HttpRequestParameter(String name, String value, boolean encoded) throws UnsupportedEncodingException {
        if (name == null || name.isEmpty() || value == null) {
            throw new IllegalArgumentException("Parameter name and value must not be null: " + name);
        }
        this.name = encoded ? name : URLEncoder.encode(name, ENCODING);
        this.value = encoded ? value : URLEncoder.encode(value, ENCODING);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
