package hk.renronor.smv.androidlibrary.bg.logger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.network.HttpClient;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Operational log that is also sent to the log service when the server configuration's logger
 * section enables it: each entry at or above logger.level (every entry with allLog) is posted as
 * JSON {Level, Tag, Message, Time (ms)} to logger.url, with the manifest's logger key as
 * X-API-KEY. Sending is fire-and-forget; a failure is only written to the local log.
 */
public class SMVLogger {

    private static final String TAG = "SMVLogger";
    private static final String API_KEY_METAKEY = "hk.renronor.smv.smvapplogger.ApiKey";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String mApiKey;

    /**
     * If the package is not found, only a warning is logged. Sending still works, just without the
     * key.
     */
    public SMVLogger(Context context) {
        String apiKey = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none. A missing key leaves mApiKey null,
            // and entries are then posted without X-API-KEY.
            apiKey = metaData != null ? metaData.getString(API_KEY_METAKEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        mApiKey = apiKey;
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        send(Log.INFO, "INFO", tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
        send(Log.WARN, "WARN", tag, msg);
    }

    private void send(int priority, String level, String tag, String msg) {
        // The configuration is read for every entry, so enabling or changing the logger section
        // takes effect without a new SMVLogger.
        ServerConfigDTO config = ServerConfiguration.getServerConfigDTO();
        ServerConfigDTO.Logger logger = config != null ? config.logger : null;
        // For example, with level WARN, w() is sent and i() is not; with allLog set, both are
        // sent.
        if (logger == null || !logger.enable || logger.url == null || logger.url.isEmpty()
                || !(logger.allLog || priority >= priorityOf(logger.level))) {
            return;
        }
        try {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Level", level);
            entry.put("Tag", tag);
            entry.put("Message", msg);
            entry.put("Time", System.currentTimeMillis());
            Request.Builder builder = new Request.Builder().url(logger.url)
                    .post(RequestBody.create(JSON, DefaultObjectMapper.get().writeValueAsString(entry)));
            if (mApiKey != null) {
                builder.header("X-API-KEY", mApiKey);
            }
            // Asynchronous, so the caller never waits, and the server's status code is not
            // checked.
            HttpClient.get().newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "Log entry not sent: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is never read. Closing releases the connection.
                    response.close();
                }
            });
        } catch (Exception e) {
            // This catch also covers a malformed logger.url, since Request.Builder.url throws
            // IllegalArgumentException for it, so a bad setting never reaches the caller.
            Log.w(TAG, "Log entry not sent: " + e.getMessage());
        }
    }

    /**
     * Level names as android.util.Log calls them (VERBOSE, DEBUG, INFO, WARN, ERROR); an unknown
     * or missing name lets everything through.
     */
    private static int priorityOf(String level) {
        if (level == null) return Log.VERBOSE;
        // Locale.ENGLISH keeps "info" mapping to INFO even under locales such as Turkish.
        switch (level.toUpperCase(java.util.Locale.ENGLISH)) {
            case "DEBUG": return Log.DEBUG;
            case "INFO": return Log.INFO;
            case "WARN": return Log.WARN;
            case "ERROR": return Log.ERROR;
            default: return Log.VERBOSE;
        }
    }
}
