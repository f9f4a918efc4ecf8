/*
 * Checks that loading the module passes the web view's debug flag on to LogUtil, and that a call
 * made through the module host gets its callback.
 */
package com.dorrobex.socketserverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrobex.socketserverclient.utils.LogUtil;
import com.uzmap.pkg.uzkit.UZUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    @Test
    public void loadingSetsLogUtilsDebugFromTheWidgetAndCallsGetTheirCallback() throws Exception {
        // The log file the assertions look for; the storage path already ends with '/', so the
        // folder name is simply appended.
        File log = new File(UZUtility.getExternaStoragePath() + ".timer/info.log");
        ModuleHost.load(false);
        LogUtil.writeToFile("debug off");
        // With debug off the write is expected to leave no file, and this check runs before any
        // debug-on write could create one.
        assertFalse(log.exists());

        UZSocketServiceMoudle module = ModuleHost.load(true);
        LogUtil.writeToFile("debug on");
        assertTrue(log.exists());
        // No server was started, so getAddress is expected to answer at once with "no server".
        assertEquals("no server", Results.call(module, "getAddress", "{}").getString("msg"));
    }
}
