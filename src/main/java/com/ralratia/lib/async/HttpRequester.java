package com.ralratia.lib.async;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Wrapper for doing HTTP requests, the purpose being for classes that need to
 * do an HTTP request but don't want to reference the network layer directly.
 * In particular this is useful when trying to access network layer from a non-Android
 * dependent environments (e.g. running unit tests which can only use pure Java).
 *
 */
public class HttpRequester {
    /**
     * These delimiters join the query parameters in constructRequestString: "?" before the first
     * pair, "&" before each later pair, and "=" inside a pair.
     */
    private static final String FIRST_DELIMITER = "?", SUBSEQUENT_DELIMITER = "&", EQUALS = "=";

    public static final String CONTENT_TYPE_JSON = "application/json";

    private URL url;
    private String method;
    private String body;
    private String contentType;
    private NetworkLayerAbstract networkLayer;
    private List<MultiPartEntityParameter> multipart = new ArrayList<>();

    /**
     * Instances are created only through Builder.build.
     */
    private HttpRequester() {}

    /**
     * Decodes the HTTP response into a JSON object.
     *
     * @return The HTTP response, decoded into a JSONOBject.
     * @throws HttpRequesterException if the JSON is malformed or there is some other failure at the network layer.
     */
    public JSONObject getObjectResponse() throws HttpRequesterException {
        try {
            String response = networkLayer.getStringResponse(url, method, body, contentType);
            return new JSONObject(response);
        } catch (JSONException | NetworkLayerException e) {
            // The logged description omits the query string and the request body.
            Timber.e(e, "Error getting HTTP response for request: %s %s://%s%s",
                    method, url.getProtocol(), url.getHost(), url.getPath());
            throw new HttpRequesterException(e);
        }
    }

    /**
     * Gets the HTTP response as a raw string
     * @return the HTTP response as a string
     * @throws HttpRequesterException if there is some error at the networking layer.
     */
    public String getStringResponse() throws HttpRequesterException {
        try {
            return networkLayer.getStringResponse(url, method, body, contentType);
        } catch (NetworkLayerException e) {
            Timber.e(e, "Error getting HTTP response for request: %s", toString());
            throw new HttpRequesterException(e);
        }
    }

    /**
     * Gets the HTTP response as a stream.
     * @return The HTTP response as an inputstream.
     * @throws HttpRequesterException if there is some error at the network layer.
     */
    public InputStream getResponseContent() throws HttpRequesterException {
        try {
            // Only this getter passes the multipart entities to the network layer. The other
            // getters send only the method, body and content type.
            return networkLayer.getResponseStream(url, method, body, contentType, multipart);
        } catch (NetworkLayerException e) {
            Timber.e(e, "Error getting HTTP response for request: %s", toString());
            throw new HttpRequesterException(e);
        }
    }

    /**
     * Decodes the HTTP response into a JSON array.
     * @return The HTTP response, decoded into a JSONArray.
     * @throws HttpRequesterException if the JSON is malformed or there is some other failure at the network layer.
     */
    public JSONArray getArrayResponse() throws HttpRequesterException {
        try {
            String response = networkLayer.getStringResponse(url, method, body, contentType);
            return new JSONArray(response);
        } catch (JSONException | NetworkLayerException e) {
            Timber.e(e, "Error getting HTTP response for request: %s", toString());
            throw new HttpRequesterException(e);
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. Any other text,
     * including "1" or null, gives false instead of an error.
     */
    public Boolean getBooleanResponse() throws HttpRequesterException {
        try {
            String response = networkLayer.getStringResponse(url, method, body, contentType);
            return Boolean.parseBoolean(response);
        } catch (RuntimeException | NetworkLayerException e) {
            Timber.e(e, "Error getting HTTP response for request: %s", toString());
            throw new HttpRequesterException(e);
        }
    }

    @Override
    public String toString() {
        return "HttpRequester{" +
                "url=" + this.url +
                ", method='" + this.method + '\'' +
                ", body='" + this.body + '\'' +
                ", contentType='" + this.contentType + '\'' +
                '}';
    }

    /**
     * Defaults are a GET request with no body, no content type and no parameters.
     */
    public static class Builder {

        private String url;
        private String body = null;
        private String contentType;
        private RequestType requestType = RequestType.GET;
        private List<HttpRequestParameter> params = new ArrayList<>();
        private List<MultiPartEntityParameter> multipart = new ArrayList<>();

        /**
         * This throws IllegalArgumentException rather than HttpRequesterBuilderException, so
         * callers catch IllegalArgumentException around the builder chain.
         */
        public Builder(String url) {
            if (url == null || url.isEmpty()) {
                Timber.e("Error creating HTTP request: URL must not be null or empty");
                throw new IllegalArgumentException("URL must not be null or empty");
            }
            this.url = url;
        }

        /**
         * Appends the specified query parameter to the end of the URL. Parameters will
         * be sanitised and encoded so the provided value and name can contain any
         * valid UTF characters.
         *
         * @param paramName The name of the query parameter.
         * @param paramValue The value of the query parameter.
         * @return A reference to this Builder.
         * @throws HttpRequesterBuilderException if the given parameter is invalid.
         */
        public Builder addParameter(String paramName, String paramValue) throws HttpRequesterBuilderException {
            try {
                // Any encoding happens in the HttpRequestParameter constructor, which is why its
                // UnsupportedEncodingException is caught here. A null value is not replaced here.
                params.add(new HttpRequestParameter(paramName, paramValue, false));
                return this;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Timber.e(e, "Error creating HTTP request for %s", toString());
                throw new HttpRequesterBuilderException(e);
            }
        }

        /**
         * Appends the specified query parameter to the end of the URL. This method will
         * not perform any escaping of the provided name or value so they must be
         * properly encoded prior to calling this method or the resulting URL might be
         * invalid.
         *
         * @param paramName The name of the query parameter.
         * @param paramValue The value of the query parameter.
         * @return A reference to this Builder.
         * @throws HttpRequesterBuilderException if the given parameter is invalid.
         */
        public Builder addEncodedParameter(String paramName, String paramValue) throws HttpRequesterBuilderException {
            try {
                // A null value becomes an empty string, so the URL gets "name=" with no value.
                if(paramValue == null) {
                    paramValue = "";
                }
                params.add(new HttpRequestParameter(paramName, paramValue, true));
                return this;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Timber.e(e, "Error creating HTTP request for %s", toString());
                throw new HttpRequesterBuilderException(e);
            }
        }

        /**
         * Sets the body content and the content-type.
         *
         * @param body The body of the request.
         * @param contentType You can supply your own Content-Type,
         *                    although typically {@link HttpRequester#CONTENT_TYPE_JSON} is used.
         */
        public Builder addRequestBody(String body, String contentType) {
            this.body = body;
            this.contentType = contentType;

            return this;
        }

        public Builder addMultipartEntity(String name, Object value, String filename) throws HttpRequesterBuilderException {
            try {
                multipart.add(new MultiPartEntityParameter(name, value, filename));
            } catch(IllegalArgumentException e) {
                Timber.e(e, "Error creating HTTP request for %s", toString());
                throw new HttpRequesterBuilderException(e);
            }

            return this;
        }

        /**
         * Builds the URL and returns a new HttpRequester that uses the given
         * network layer.
         *
         * @param networkLayer The network layer for accessing the network.
         * @return An HttpRequester for this Builder.
         * @throws HttpRequesterBuilderException if there is an error building the requester.
         */
        public HttpRequester build(NetworkLayerAbstract networkLayer) throws HttpRequesterBuilderException {
            // Parameters are appended and the result is parsed as a URI before any field is
            // copied. A bad URL therefore fails before a requester is returned.
            HttpRequester requester = new  HttpRequester();

            // Encode the URL
            URI requestUri = constructRequestUri();
            try {
                requester.url = requestUri.toURL();
            } catch (MalformedURLException  e) {
                throw new HttpRequesterBuilderException("Invalid URL", e);
            }

            requester.method = requestType.name();
            requester.body = body;
            requester.contentType = contentType;

            requester.networkLayer = networkLayer;

            // The list is handed over, not copied. Later addMultipartEntity calls on this Builder
            // also change this requester's entities.
            requester.multipart = multipart;

            return requester;
        }

        /**
         * Sets the type of request (GET or POST).
         *
         * @param requestType The type of request.
         * @return A reference to this Builder.
         */
        public Builder setRequestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        /**
         * Appends the specified query parameters to the end of the URL.
         * This gets called inside {@link #build(NetworkLayerAbstract)}.
         */
        public String constructRequestString() {
            StringBuilder urlString = new StringBuilder();
            urlString.append(url);
            for (int i = 0; i < params.size(); i++) {
                HttpRequestParameter param = params.get(i);

                if (i == 0) {
                    urlString.append(FIRST_DELIMITER);
                } else {
                    urlString.append(SUBSEQUENT_DELIMITER);
                }

                urlString.append(param.getName());
                urlString.append(EQUALS);
                urlString.append(param.getValue());
            }
            return urlString.toString();
        }

        /**
         * Constructs the request URI, sanitising and encoding parameters if necessary.
         *
         *
         * @return The resulting URI.
         * @throws HttpRequesterBuilderException if there is an error creating the request.
         */
        private URI constructRequestUri() throws HttpRequesterBuilderException {
            try {
                // Characters not allowed in a URI cause a URISyntaxException, which is wrapped as
                // a builder exception.
                return new URI(constructRequestString());
            } catch (URISyntaxException e) {
                Timber.e(e, "Error creating HTTP request for %s", toString());
                throw new HttpRequesterBuilderException(e);
            }
        }

        public enum RequestType {
            GET, POST
        }
    }
}
