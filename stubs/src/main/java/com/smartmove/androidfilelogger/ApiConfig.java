// Replacement for the maker's file-log library (com.smartmove.androidfilelogger), which is not served: a
// small working version written from the app's calls. Where logs are uploaded: the logging URL and the form fields sent with every upload.
package com.smartmove.androidfilelogger;

import java.util.HashMap;
import java.util.Map;

public class ApiConfig {

    private final String url;
    private final Map<String, String> parameters;

    public ApiConfig(String url, Map<String, String> parameters) {
        this.url = url;
        this.parameters = parameters == null ? new HashMap<>() : parameters;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
