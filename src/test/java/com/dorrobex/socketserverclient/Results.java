/*
 * Gathers the callbacks of one module call in a blocking queue, so a test can wait for each in the
 * order it arrived. A wait fails the test if nothing comes within five seconds.
 */
package com.dorrobex.socketserverclient;

import static org.junit.Assert.assertNotNull;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects one call's callbacks in order.
 */
class Results implements UZModuleContext.Callback {

    /**
     * A LinkedBlockingQueue lets onResult add from any thread while next waits on the test's
     * thread.
     */
    private final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();

    @Override
    public void onResult(JSONObject result, boolean delete) {
        results.add(result);
    }

    JSONObject next() throws InterruptedException {
        // poll gives null after five seconds with nothing queued, and the assertion turns that
        // into a "no callback" failure.
        JSONObject result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    /**
     * Calls the method and returns its first callback.
     */
    static JSONObject call(UZSocketServiceMoudle module, String method, String params) throws Exception {
        Results results = new Results();
        ModuleHost.call(module, method, new JSONObject(params), results);
        // Only the first callback is taken; any later ones stay queued and are dropped with this
        // object.
        return results.next();
    }
}
