package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server data: server id, URL and REST path
 *
 */
public class RServerData
{
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_REST_PATH = "restPath";
    public static final String KEY_SERVER_ID = "serverId";

    private String serverUrl;
    private String restPath;
    private int serverId;

    public RServerData()
    {
        super();
    }

    /**
     * @return the serverUrl
     */
    public String getServerUrl()
    {
        return serverUrl;
    }

    /**
     * @param serverUrl the serverUrl to set
     */
    public void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    /**
     * @return the restPath
     */
    public String getRestPath()
    {
        return restPath;
    }

    /**
     * @param restPath the restPath to set
     */
    public void setRestPath(String restPath)
    {
        this.restPath = restPath;
    }

    /**
     * @return the serverId
     */
    public int getServerId()
    {
        return serverId;
    }

    /**
     * @param serverId the serverId to set
     */
    public void setServerId(int serverId)
    {
        this.serverId = serverId;
    }

    /**
     * All three keys are required. A missing key or a non-numeric serverId throws JSONException.
     */
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        this.serverUrl = jsonObject.getString(KEY_SERVER_URL);
        this.restPath = jsonObject.getString(KEY_REST_PATH);
        this.serverId = jsonObject.getInt(KEY_SERVER_ID);
    }

    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        // A null URL or path leaves its key out, and readObject on that output would then throw.
        jsonObject.put(KEY_SERVER_URL, serverUrl);
        jsonObject.put(KEY_REST_PATH, restPath);
        jsonObject.put(KEY_SERVER_ID, serverId);
    }

    @Override
    public String toString()
    {
        // Joins without a separator. For example, serverId 7, serverUrl "host" and restPath
        // "/rest" give "7:host/rest".
        return "" + serverId + ":" +serverUrl + restPath;

    }
}
