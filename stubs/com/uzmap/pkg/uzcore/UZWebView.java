// Stand-in for the hybrid-app engine, which no registry serves: the web view that a module is
// created for. It holds only what the module reads: its context and the widget's debug flag.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    public static class WidgetInfo {
        public boolean debug;
    }

    private final Context context;
    private final WidgetInfo widgetInfo = new WidgetInfo();

    public UZWebView(Context context, boolean debug) {
        this.context = context;
        widgetInfo.debug = debug;
    }

    public Context getContext() {
        return context;
    }

    public WidgetInfo getWidgetInfo() {
        return widgetInfo;
    }
}
