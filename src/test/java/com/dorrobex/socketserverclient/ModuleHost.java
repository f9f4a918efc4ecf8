package com.dorrobex.socketserverclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The example host. It does the engine's part and no more, under Robolectric as the Android host:
 * it loads the module for a web view and calls jsmethod_&lt;method&gt; for each line
 * "&lt;method&gt; &lt;json parameters&gt;" of the file named by -Dcalls, as the lines arrive, so that a
 * named pipe can feed calls while the servers run. Every callback is printed as one line with the
 * method's name and its JSON. It ends at the end of its input.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {

    /**
     * Creates the module for a web view, as the engine does, with the two services that it binds.
     */
    static UZSocketServiceMoudle load(boolean debug) {
        // Both services are declared before the module exists, so any bindService it makes can
        // connect to an instance.
        Application application = RuntimeEnvironment.getApplication();
        declare(application, ServerControle.class);
        declare(application, SingleServerControle.class);
        return new UZSocketServiceMoudle(new UZWebView(application, debug));
    }

    /**
     * What Android does for a declared service: bindService connects to a created instance.
     */
    private static void declare(Application application, Class<? extends Service> service) {
        Intent intent = new Intent(application, service);
        // Each call creates a new service instance, so every load gets services of its own.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), Robolectric.setupService(service).onBind(intent));
    }

    /**
     * Calls jsmethod_&lt;method&gt;, then lets the main looper run so that a bound service's
     * connection arrives.
     */
    static void call(UZSocketServiceMoudle module, String method, JSONObject params, UZModuleContext.Callback callback) throws Exception {
        UZSocketServiceMoudle.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, new UZModuleContext(params, callback));
        // Runs the tasks posted to the main looper, among them a bound service's
        // onServiceConnected, before the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        UZSocketServiceMoudle module = load(false);
        // A missing -Dcalls property makes FileReader throw. With a named pipe, readLine blocks
        // until a line arrives and gives null only when the writer closes.
        BufferedReader calls = new BufferedReader(new FileReader(System.getProperty("calls")));
        String line;
        while ((line = calls.readLine()) != null) {
            // Splits into at most two parts, so the JSON may hold spaces. "getAddress {\"single\":
            // true}" gives the method name and the whole object. A blank line gives [""].
            final String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            // A line with no parameters is called with {}.
            call(module, call[0], new JSONObject(call.length > 1 ? call[1] : "{}"), new UZModuleContext.Callback() {
                @Override
                public void onResult(JSONObject result, boolean delete) {
                    // Printed from whichever thread makes the callback.
                    System.out.println(call[0] + " " + result);
                }
            });
        }
    }
}
