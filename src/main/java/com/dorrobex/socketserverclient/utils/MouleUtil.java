package com.dorrobex.socketserverclient.utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Turns a result into the engine's callback: {"status":true} with the map's entries, or
 * {"status":false,"msg":...}.
 */
public class MouleUtil {

    public static void succes(UZModuleContext uzModuleContext) {
        // Empty map: the result is just status true, and the script's callback is dropped.
        succes(uzModuleContext, new HashMap<String, Object>(), true);
    }

    /**
     * @param delete handed to the engine: whether the script's callback is dropped after this one
     */
    public static void succes(UZModuleContext uzModuleContext, HashMap<String, Object> par, boolean delete) {
        // Copied so the caller's map stays as it was; a status entry in it is overwritten.
        HashMap<String, Object> ret = new HashMap<>(par);
        ret.put("status", true);
        uzModuleContext.callback(new JSONObject(ret), delete);
    }

    public static void error(UZModuleContext uzModuleContext, String msg) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("status", false);
        ret.put("msg", msg);
        // Errors always drop the script's callback.
        uzModuleContext.callback(new JSONObject(ret), true);
    }

    public static void paramterError(UZModuleContext uzModuleContext) {
        error(uzModuleContext, "parameter error");
    }
}
