// Replacement for the maker's file-log library (com.smartmove.androidfilelogger), which is not served: a
// small working version written from the app's calls. Uploads log files to the logging URL
// as one multipart/form-data POST: the ApiConfig's fields and the call's fields as form fields, each
// file as a part named "file". It blocks, so it runs off the main thread.
package com.smartmove.androidfilelogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import timber.log.Timber;

public class LogSender {

    private final ApiConfig apiConfig;
    private final LogManagerInterface logManager;

    public LogSender(ApiConfig apiConfig, LogManagerInterface logManager) {
        this.apiConfig = apiConfig;
        this.logManager = logManager;
    }

    /** maxFiles: how many of the newest log files to send; below 0, all of them. */
    public void sendLogs(LogSenderCallback callback, int maxFiles, Map<String, String> parameters) {
        List<File> files = logManager.getLogFiles();
        if (maxFiles >= 0 && files.size() > maxFiles) {
            files = files.subList(files.size() - maxFiles, files.size());
        }
        if (send(files, parameters)) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    boolean send(List<File> files, Map<String, String> parameters) {
        Map<String, String> fields = new HashMap<>(apiConfig.getParameters());
        if (parameters != null) {
            fields.putAll(parameters);
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.addFormDataPart(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        for (File file : files) {
            // Read now: the app goes on logging while the upload runs, and a file that grows or
            // rolls over under a body being sent breaks the request.
            try {
                body.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                Timber.w(e, "Log file gone before upload: %s", file);
            }
        }
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(apiConfig.getUrl()).post(body.build()).build()).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            Timber.w(e, "Log upload failed");
            return false;
        }
    }
}
