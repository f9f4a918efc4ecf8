// Stand-in for the hybrid-app engine, which no registry serves: one script call, with its JSON
// parameters and the callback that results go back through.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    public interface Callback {
        /**
         * @param delete whether the engine drops the script's callback after this result
         */
        void onResult(JSONObject result, boolean delete);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void callback(JSONObject result, boolean delete) {
        callback.onResult(result, delete);
    }
}
