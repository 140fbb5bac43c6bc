package com.ralratia.lib.async;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Transport used by the async tasks, so they can run against any HTTP implementation.
 */
public interface NetworkLayerAbstract {

    /**
     * Both timeouts are in milliseconds: 5 s to connect, 15 s for each socket read or write.
     */
    int TIMEOUT_CONNECTION = 5000;
    int TIMEOUT_SOCKET = 15000;

    /**
     * Makes a request and returns the response as a string
     *
     * @param url         address to open the connection to
     * @param method      HTTP method
     * @param contentBody request body
     * @param contentType content type of the request body
     * @return string representation of the response
     * @throws NetworkLayerException on connection error or bad status
     */
    String getStringResponse(URL url, String method, String contentBody, String contentType)
            throws NetworkLayerException;

    /**
     * Makes a request, multi-part if request entries are given, and returns the response body as a stream
     *
     * @param url            address to open the connection to
     * @param method         HTTP method
     * @param contentBody    request body
     * @param contentType    content type of the request body
     * @param requestEntries parameters for multi-part entity. If null then the request will not be multi-part
     * @return stream of the response body
     * @throws NetworkLayerException on connection error, bad status or missing response body
     */
    InputStream getResponseStream(URL url, String method, String contentBody, String contentType,
                                  List<MultiPartEntityParameter> requestEntries)
            throws NetworkLayerException;
}
