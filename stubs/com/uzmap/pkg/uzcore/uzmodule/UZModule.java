// Stand-in for the hybrid-app engine, which no registry serves: the base class of a module that
// the engine loads into a web view and whose jsmethod_<name> methods it calls.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public UZWebView.WidgetInfo getWidgetInfo() {
        return webView.getWidgetInfo();
    }

    /**
     * The engine maps its own path schemes to files; a plain path passes through.
     */
    public String makeRealPath(String path) {
        return path;
    }
}
