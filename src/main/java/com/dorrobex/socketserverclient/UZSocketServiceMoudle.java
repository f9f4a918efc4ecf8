/*
 * Exposes a socket server and an HTTP file server to the page's script as module methods, each in
 * two flavours chosen by the "single" option. A socket server starts in three steps: the parsed
 * options are published on the service class, the service is bound, and beginListen is called once
 * the binding reports back. Later calls reach the bound service through the stored reference. The
 * single-mode service reference, its connection and its file server live in static fields, so
 * every instance of the module shares them, while the other flavour belongs to one module
 * instance. Most methods answer the caller through MouleUtil success or error.
 */
package com.dorrobex.socketserverclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorrobex.socketserverclient.been.StartSocketBeen;
import com.dorrobex.socketserverclient.http.FileServer;
import com.dorrobex.socketserverclient.utils.LogUtil;
import com.dorrobex.socketserverclient.utils.MouleUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class UZSocketServiceMoudle extends UZModule {
    private ServerControle serverControle = null;
    private  FileServer fileServer=null;
    /**
     * This connection fills in serverControle asynchronously. The reference stays null until the
     * bind started in jsmethod_startServer connects, and that callback is where listening begins.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServerControle.Binder mBinder = (ServerControle.Binder) iBinder;
            serverControle = mBinder.getMyService();
            serverControle.beginListen();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service is lost unexpectedly, not after
            // unbindService, so stopServer clears the field itself.
            serverControle = null;
        }
    };
    /**
     * This field is static, unlike serverControle, so a single-mode server is visible to every
     * module instance and outlives any one of them.
     */
    private static SingleServerControle singleServerControle=null;
    private static  FileServer singleFileServer=null;
    static ServiceConnection singleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LogUtil.logi("sigle server bind");
            SingleServerControle.Binder mBinder=(SingleServerControle.Binder)iBinder;
            singleServerControle=mBinder.getMyService();
            singleServerControle.beginListen();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            singleServerControle=null;
        }
    };


    public UZSocketServiceMoudle(UZWebView webView) {
        super(webView);
        // Logging follows the widget's debug flag for the life of the module.
        if(getWidgetInfo().debug){
            LogUtil.setDebug(true);
        }else{
            LogUtil.setDebug(false);
        }
    }

    /**
     * Only the "already start" error is reported here, because startup finishes later in
     * onServiceConnected. A null reference is the only "not started" test, so a second call made
     * before onServiceConnected runs still finds the reference null.
     */
    public void jsmethod_startServer(UZModuleContext uzModuleContext){
        StartSocketBeen socketBeen=new StartSocketBeen(uzModuleContext);
        boolean single=uzModuleContext.optBoolean("single",false);
        if(single){
            if(singleServerControle==null){
                // The options must be set before binding, because the Intent carries no extras for
                // the service.
                SingleServerControle.socketSet=socketBeen;
                Intent intent=new Intent(context(), SingleServerControle.class);
                context().bindService(intent,singleConnection, Context.BIND_AUTO_CREATE);
                LogUtil.logi("single bind");
            }else{
                MouleUtil.error(uzModuleContext,"already start");
            }
        }else{
            if(serverControle==null){
                ServerControle.socketSet=socketBeen;
                Intent intent=new Intent(context(), ServerControle.class);
                context().bindService(intent,connection, Context.BIND_AUTO_CREATE);
            }else{
                MouleUtil.error(uzModuleContext,"already start");
            }
        }
    }
    /**
     * Listening stops before the service is unbound. The reference is then cleared by hand,
     * because unbinding does not invoke onServiceDisconnected, and the cleared field is what lets
     * startServer bind again.
     */
    public void jsmethod_stopServer(UZModuleContext uzModuleContext){
        boolean single=uzModuleContext.optBoolean("single",false);
        if(single){
            if(singleServerControle!=null){
                singleServerControle.getSocketServer().stopListen();
                context().unbindService(singleConnection);
                singleServerControle=null;
                MouleUtil.succes(uzModuleContext);
            }else{
                MouleUtil.error(uzModuleContext,"has no start");
            }
        }else{
            if(serverControle!=null){
                serverControle.getSocketServer().stopListen();
                context().unbindService(connection);
                serverControle=null;
                MouleUtil.succes(uzModuleContext);
            }else{
                MouleUtil.error(uzModuleContext,"has no start");
            }
        }
    }
    public void jsmethod_sendMessage(UZModuleContext uzModuleContext){
        boolean single=uzModuleContext.optBoolean("single",false);
        if(single){
            if(singleServerControle!=null){
                // A missing id becomes -1, so if sendById then returns false the error reads "has
                // no client--1".
                int id=uzModuleContext.optInt("id",-1);
                String data= uzModuleContext.optString("data");
                if(singleServerControle.sendById(id,data)){
                    MouleUtil.succes(uzModuleContext);
                }else{
                    MouleUtil.error(uzModuleContext,"has no client-"+id);
                }
            }else{
                MouleUtil.error(uzModuleContext,"no server");
            }
        }else{
            if(serverControle!=null){
                int id=uzModuleContext.optInt("id",-1);
                String data= uzModuleContext.optString("data");
                if(serverControle.sendById(id,data)){
                    MouleUtil.succes(uzModuleContext);
                }else{
                    MouleUtil.error(uzModuleContext,"has no client-"+id);
                }
            }else{
                MouleUtil.error(uzModuleContext,"no server");
            }
        }
    }
    /**
     * Replies with an object holding "ip" and "port", read from whichever bound service the flag
     * selects.
     */
    public void jsmethod_getAddress(UZModuleContext uzModuleContext){
        boolean single=uzModuleContext.optBoolean("single",false);
        if(single){
            if(singleServerControle!=null){
                String ip=singleServerControle.getIP();
                int port=singleServerControle.getPort();
                HashMap<String,Object>par=new HashMap<>();
                par.put("ip",ip);
                par.put("port",port);
                MouleUtil.succes(uzModuleContext,par,true);
            }else{
                MouleUtil.error(uzModuleContext,"no server");
            }
        }else{
            if(serverControle!=null){
                String ip=serverControle.getIP();
                int port=serverControle.getPort();
                HashMap<String,Object>par=new HashMap<>();
                par.put("ip",ip);
                par.put("port",port);
                MouleUtil.succes(uzModuleContext,par,true);
            }else{
                MouleUtil.error(uzModuleContext,"no server");
            }
        }
    }
    /**
     * Set by clientConnect; until then clientSend does nothing.
     */
    TestClient client;

    public void jsmethod_clientConnect(UZModuleContext uzModuleContext){
        client = new TestClient();
        client.connect(null,3);
    }
    public void jsmethod_clientSend(UZModuleContext uzModuleContext){
        if(client!=null){
            client.getLocalSocketClient().sendString("123456\n");
        }

    }

    /**
     * Shares a file over HTTP and replies with its "url". The first call in a flavour creates a
     * FileServer on the given port (default 8080) and starts it. Later calls only add the file to
     * the running server and ignore their port: starting on 8080 and then calling with 9090 shares
     * the second file on 8080 as well.
     */
    public void jsmethod_startHttpFileServer(UZModuleContext uzModuleContext){
        LogUtil.logi(Environment.getExternalStorageDirectory().getAbsolutePath());
        String filePath=uzModuleContext.optString("filePath");
        int port=uzModuleContext.optInt("port",8080);
        boolean single= uzModuleContext.optBoolean("single",false);
        if(!TextUtils.isEmpty(filePath)){
            // The path is resolved by makeRealPath first, so the existence check applies to the
            // resolved path.
            filePath=makeRealPath(filePath);
            File file=new File(filePath);
            if(file.exists()){
                if(single){
                    String url="";
                    if(singleFileServer==null){
                        singleFileServer=new FileServer(port);
                        // Only start() can raise the checked IOException, since addShareFile is
                        // called outside any try in the reuse branch. On failure the field is
                        // reset, so the next call builds a new server.
                        try {
                            url=singleFileServer.addShareFile(filePath);
                            singleFileServer.start();
                            HashMap<String,Object>par=new HashMap<>();
                            par.put("url",url);
                            MouleUtil.succes(uzModuleContext,par,true);
                        } catch (IOException e) {
                            singleFileServer=null;
                            e.printStackTrace();
                            MouleUtil.error(uzModuleContext,e.toString());
                        }
                    }else{
                        url=singleFileServer.addShareFile(filePath);
                        HashMap<String,Object>par=new HashMap<>();
                        par.put("url",url);
                        MouleUtil.succes(uzModuleContext,par,true);
                    }
                }else{
                    String url="";
                    if(fileServer==null){
                        fileServer=new FileServer(port);
                        try {
                            url=fileServer.addShareFile(filePath);
                            fileServer.start();
                            HashMap<String,Object>par=new HashMap<>();
                            par.put("url",url);
                            MouleUtil.succes(uzModuleContext,par,true);
                        } catch (IOException e) {
                            fileServer=null;
                            e.printStackTrace();
                            MouleUtil.error(uzModuleContext,e.toString());
                        }
                    }else{
                        url=fileServer.addShareFile(filePath);
                        HashMap<String,Object>par=new HashMap<>();
                        par.put("url",url);
                        MouleUtil.succes(uzModuleContext,par,true);
                    }
                }
            }else{
                MouleUtil.error(uzModuleContext,"has no file");
            }
        }else{
            MouleUtil.paramterError(uzModuleContext);
        }
    }
    /**
     * Clearing the field after stop() makes the next startHttpFileServer create a new server, on
     * the port that call passes.
     */
    public void jsmethod_stopHttpFileServer(UZModuleContext uzModuleContext){
        boolean single=uzModuleContext.optBoolean("single",false);
        if(single){
            if(singleFileServer!=null){
                singleFileServer.stop();
                singleFileServer=null;
                MouleUtil.succes(uzModuleContext);
            }else{
                MouleUtil.error(uzModuleContext,"no fileServer");
            }
        }else{
            if(fileServer!=null){
                fileServer.stop();
                fileServer=null;
                MouleUtil.succes(uzModuleContext);
            }else{
                MouleUtil.error(uzModuleContext,"no fileServer");
            }
        }
    }
}
