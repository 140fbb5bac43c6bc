/*
 * Performs HTTP requests through one OkHttp client set up with the interface's connection and
 * socket timeouts. getResponse builds either a multipart form body from the entries or a plain
 * body from the content string, runs the call synchronously and rejects statuses outside the
 * accepted set. getStringResponse reads the whole body as text, while getResponseStream hands back
 * the open body stream. Request and status failures surface as NetworkLayerException.
 */
package com.ralratia.lib.async;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

public class NetworkLayerOkHttp implements NetworkLayerAbstract
{
    /**
     * Shared by every request made through this instance, so all calls use the same timeouts.
     */
    private OkHttpClient client;

    public NetworkLayerOkHttp()
    {
        client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Blocks the calling thread until the response arrives, so it must be called off the Android
     * main thread.
     */
    private Response getResponse(URL url, String method, String contentBody, String contentType, List<MultiPartEntityParameter> requestEntries) throws NetworkLayerException
    {
        Response response;
        Timber.i("getResponse for url %s", url);

        try
        {
            Map<String, String> headers = new HashMap<String, String>();

            RequestBody body = null;
            // Non-empty entries take precedence, and contentBody and contentType are then ignored.
            // With no entries and no content string the body stays null.
            if (requestEntries != null && !requestEntries.isEmpty())
            {
                MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                for (MultiPartEntityParameter entry : requestEntries)
                {
                    // Only String, byte[] and File values are added; values of any other type are
                    // skipped without error.
                    Object value = entry.getValue();
                    if (value instanceof String)
                    {
                        //Convert to String and add as normal post parameter
                        requestBuilder.addFormDataPart(entry.getName(), (String) value);
                    }
                    else if (value instanceof byte[])
                    {
                        //Recast as byte[]
                        byte[] byteBuff = (byte[]) value;
                        requestBuilder.addFormDataPart(entry.getName(), entry.getFilename(), RequestBody.create(MediaType.parse("application/octet-stream"), byteBuff));
                    }
                    else if (value instanceof File)
                    {
                        // Direct support for file.
                        File file = (File) value;
                        MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
                        // File values are sent under the field name "file" with type image/jpeg,
                        // whatever name the entry carries.
                        requestBuilder.addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_JPG, (File) value));
                    }
                }
                body = requestBuilder.build();
            }
            else if (contentBody != null)
            {
                // if body string exists as well add it to request object
                body = RequestBody.create(MediaType.parse(contentType), contentBody);
            }

            Request request = null;
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);
            // OkHttp's method() throws IllegalArgumentException when a body is given for GET or
            // missing for POST. That exception is caught below and reported as a connection error.
            requestBuilder.method(method, body);
            request = requestBuilder.build();

            // execute response
            response = client.newCall(request).execute();

            int statusCode = response.code();
            if (!statusOk(statusCode))
            {
                // Closing here releases the connection, because the caller never receives this
                // response.
                response.close();
                throw new NetworkLayerException("Bad status code: " + statusCode);
            }
            // On success the response stays open; the public methods consume or return its body.
            return response;
        }
        catch (IOException | IllegalArgumentException e)
        {
            Timber.e(e, "Network Error");
            throw new NetworkLayerException("Connection error", e);
        }
    }


    @Override
    public String getStringResponse(URL url, String method, String contentBody, String contentType) throws NetworkLayerException
    {
        Response response = getResponse(url, method, contentBody, contentType, null);
        String result = null;
        try
        {
            // string() reads the whole body into memory and closes it. A null body ends up in the
            // catch as "Error reading response".
            result = response.body().string();
            Timber.i("Received response: %s", result);
        }
        catch (Exception e)
        {
            throw new NetworkLayerException("Error reading response", e);
        }

        return result;
    }

    @Override
    public InputStream getResponseStream(URL url, String method, String contentBody, String contentType, List<MultiPartEntityParameter> requestEntries) throws NetworkLayerException
    {
        Response response = getResponse(url, method, contentBody, contentType, requestEntries);

        if (null != response.body())
        {
            // The stream is returned still open, so the caller must close it to release the
            // connection.
            return response.body().byteStream();
        }
        //Response body is null.
        else
        {
            throw new NetworkLayerException("Null response");
        }
    }

    private static boolean statusOk(int statusCode)
    {
        // Only 200, 201 and 202 count as success; for example, a 204 makes getResponse throw "Bad
        // status code: 204".
        return (statusCode == 200 || statusCode == 202 || statusCode == 201);
    }
}
