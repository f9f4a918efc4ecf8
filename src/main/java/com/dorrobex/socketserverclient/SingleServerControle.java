/*
 * An Android service that runs one socket server, configured from the static socketSet, and
 * reports its events back through MouleUtil to socketSet.uzModuleContext. A caller assigns
 * socketSet, binds to get the Binder, and calls beginListen. That triggers getSocketServer, which
 * builds the server once and sets its charset, heartbeat, send framing and receive framing. Each
 * accepted client is stored under an increasing integer id and gets a delegate that decodes its
 * packets and forwards them with that id. Outgoing text goes from Binder.sendMessage through
 * sendById to a three-thread pool.
 */
package com.dorrobex.socketserverclient;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dorrobex.socketserverclient.been.StartSocketBeen;
import com.dorrobex.socketserverclient.socket.SocketClient;
import com.dorrobex.socketserverclient.socket.SocketServer;
import com.dorrobex.socketserverclient.socket.SocketServerClient;
import com.dorrobex.socketserverclient.socket.SocketServerDelegate;
import com.dorrobex.socketserverclient.socket.helper.CharsetUtil;
import com.dorrobex.socketserverclient.socket.helper.IPUtil;
import com.dorrobex.socketserverclient.socket.helper.SocketClientDelegate;
import com.dorrobex.socketserverclient.socket.helper.SocketHeartBeatHelper;
import com.dorrobex.socketserverclient.socket.helper.SocketPacketHelper;
import com.dorrobex.socketserverclient.socket.helper.SocketResponsePacket;
import com.dorrobex.socketserverclient.utils.LogUtil;
import com.dorrobex.socketserverclient.utils.MouleUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleServerControle extends  Service{

    /**
     * Static and read without a null check by getSocketServer, its callbacks and sendById, so it
     * must be assigned before beginListen, getPort or any send; the charset is re-read on every
     * encode and decode.
     */
    public static StartSocketBeen  socketSet = null;
    private SocketServer socketServer; //socket服务器对象
    private ExecutorService sendThreadPool = Executors.newFixedThreadPool(3); //发送消息的线程池
    /**
     * Incremented before each insert, so the first client gets id 1 and 0 never names a client;
     * ids are not reused after a disconnect.
     */
    private int clientId = 0; //用户自增得到的id
    /**
     * Filled in onClientConnected and emptied in onClientDisconnected; sendById and
     * checkServerClient look clients up here.
     */
    private HashMap<Integer,SocketClient> clients = new HashMap<>(); //连接上的客户端
    /**
     * Gives the anonymous delegates in getSocketServer a name for the service, since this inside
     * them refers to the delegate.
     */
    final SingleServerControle self = this;
    public HashMap<Integer,SocketClient> getClients() {
        return clients;
    }
    public String getIP() {
        return IPUtil.getLocalIPAddress(true);
    }
    /**
     * Calls getSocketServer, so calling it first builds and configures the server from socketSet
     * just as beginListen would.
     */
    public int getPort() {
        return getSocketServer().getPort();
    }
    /**
     * Returns false without touching the server when socketSet is unset; otherwise it listens on
     * socketSet's port and returns true once listening has been requested, before
     * onServerBeginListen reports the result.
     */
    public boolean beginListen(){
        LogUtil.logi("begin listener socket - " + socketSet );
        if (socketSet != null){
            getSocketServer().beginListenFromPort(socketSet.getPort());
            return  true ;
        }else {
            return false ;
        }
    }
    /**
     * Builds the server lazily on first use, so settings in socketSet are applied once and later
     * changes only affect charset lookups. A send or receive length of -1 selects trailer-based
     * framing, and any other value selects length-based framing. For example, receive length 4
     * makes each packet start with a 4-byte size.
     */
    protected SocketServer getSocketServer() {
        if (socketServer == null) {
            socketServer = new SocketServer();
            /**
             * 设置编码
             */
            __i__setupEncoding(socketServer);

            /**
             * 设置常规心跳
             */
            __i__setupConstantHeartBeat(socketServer);
            // 发送时拆包方式选择
            if (socketSet.getSendLenth() != -1){
                __i__setupReadByLengthForSender(socketServer);
            }else {
                __i__setupReadToTrailerForSender(socketServer);
            }
            //数据接收时拆包方式选择
            if ( socketSet.getreceiveLenth()!= -1){
                __i__setupReadByLengthForReceiver(socketServer);
            }else {
                __i__setupReadToTrailerForReceiver(socketServer);
            }
            // Listening start and stop are reported to the module context as success and error,
            // and each connect or disconnect is reported with a link flag and the client's id.
            socketServer.registerSocketServerDelegate(new SocketServerDelegate() {
                @Override
                public void onServerBeginListen(SocketServer server, int port) {
                    LogUtil.logi("start socket listener");
                    MouleUtil.succes(socketSet.uzModuleContext);
                }
                @Override
                public void onServerStopListen(SocketServer server, int port) {
                    LogUtil.logi("stop socket listener");
                    MouleUtil.error(socketSet.uzModuleContext,"server stop");
                }
                @Override
                public void onClientConnected(SocketServer server, SocketServerClient client) {
                    LogUtil.logi("connected");
                    // Attaches the response delegate before the client is stored, so packets are
                    // decoded from the moment of connection.
                    self.setServerListeningSocketServerClient(client);
                    clientId++;
                    clients.put(clientId,client);
                    HashMap<String,Object>  par = new HashMap<>();
                    par.put("link",true);
                    par.put("clientId",clientId);
                    MouleUtil.succes(socketSet.uzModuleContext,par,false);
                }
                @Override
                public void onClientDisconnected(SocketServer server, SocketServerClient client) {
                    // 监听客户端并他断开连接
                    LogUtil.logi("dis connected");
                    // Looks up the id before removing it. If the client was never stored, the id
                    // is 0, the remove does nothing, and clientId 0 is reported.
                    int  id =  checkServerClient( client);
                    clients.remove(id);
                    HashMap<String,Object>  par = new HashMap<>();
                    par.put("link",false);
                    par.put("clientId",id);
                    MouleUtil.succes(socketSet.uzModuleContext,par,false);
                }
            });
        }
        return socketServer;
    }
    /**
     * Scans every entry and compares with equals, so the last matching key wins. It returns 0 when
     * no entry matches, which callers can tell apart because real ids start at 1.
     */
    public  int checkServerClient(SocketClient client){
        int  id = 0;
        for (int idc:clients.keySet()) {
            if (client.equals(clients.get(idc))){
                id = idc ;
            }
        }
        return id;
    }
    /**
     * A null client is ignored; the method returns this so calls can be chained. Connect and
     * disconnect on the client itself are handled by the server delegate instead, which is why
     * those two callbacks are empty.
     */
    protected SingleServerControle setServerListeningSocketServerClient(SocketServerClient serverListeningSocketServerClient) {
        if (serverListeningSocketServerClient != null) {
            serverListeningSocketServerClient.registerSocketClientDelegate(new SocketClientDelegate() {
                @Override
                public void onConnected(SocketClient client) {
                }
                @Override
                public void onDisconnected(SocketClient client) {
                }
                @Override
                public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                    // Decodes with the charset current at receive time, so heartbeats and normal
                    // messages share the same text conversion.
                    String receiveStr = CharsetUtil.dataToString(responsePacket.getData(),socketSet.getCharSet());
                    LogUtil.logi("receive msg" + "-" + receiveStr);
                    // Heartbeat packets are sent under the key heartMsg and ordinary data under
                    // receiveMsg, each tagged with the client's id, so the listener can tell them
                    // apart. The two reports pass different boolean flags to MouleUtil.succes.
                    if (responsePacket.isHeartBeat()){
                        HashMap<String,Object> par = new HashMap<>();
                        par.put("heartMsg",receiveStr);
                        par.put("clientId",checkServerClient(client));
                        MouleUtil.succes(socketSet.uzModuleContext,par,false);
                    }else {
                        HashMap<String,Object> par = new HashMap<>();
                        par.put("receiveMsg",receiveStr);
                        par.put("clientId",checkServerClient(client));
                        MouleUtil.succes(socketSet.uzModuleContext,par,true);
                    }
                }
            });
        }
        return this;
    }
    /**
     * Returns null for an id that is not connected, including 0 and ids of clients that have
     * disconnected.
     */
    protected SocketClient getServerListeningSocketServerClient(int id) {
        return clients.get(id);
    }

    /**
     * Returns true as soon as the send is queued, not when it completes; false only when the id
     * has no client.
     */
    public boolean sendById(int id,final String msg){
        final SocketClient client = getServerListeningSocketServerClient(id);
        if (client != null) {
            // Sending runs on the pool so the caller's thread is not blocked; at most three sends
            // proceed at once and the rest wait in the queue.
            sendThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    client.sendData(CharsetUtil.stringToData(msg,socketSet.getCharSet()));
                }
            });
            return true ;
        }else {
            return false ;
        }
    }
    /**
     * 设置编码
     */
    private void __i__setupEncoding(SocketServer socketServer) {
        socketServer.setCharsetName(socketSet.getCharSet());
    }

    /**
     * 设置常规心跳，常规心跳可以简单理解为，预先设定好一个需要发送的字符串；按照一定时间，发送此字符串。
     * 收到与设定的接收心跳数据一致的数据时，SocketResponsePacket.isHeartBeat 为 true。
     */
    private void __i__setupConstantHeartBeat(SocketServer socketServer) {
        // An empty or null send string leaves the helper's default send data unset, and the same
        // holds for the receive string.
        if (!TextUtils.isEmpty(socketSet.getSendHeartMsg())) {
            socketServer.getHeartBeatHelper().setDefaultSendData(CharsetUtil.stringToData(socketSet.getSendHeartMsg(),socketSet.getCharSet()));  // 定时发送的心跳数据
        }
        if (!TextUtils.isEmpty(socketSet.getreceiveHeartMsg())) {
            socketServer.getHeartBeatHelper().setDefaultReceiveData(CharsetUtil.stringToData(socketSet.getreceiveHeartMsg(),socketSet.getCharSet()));   // 接收的心跳数据，用于判断 SocketResponsePacket 是否为心跳
            LogUtil.logi("set receiveHeard" + socketSet.getreceiveHeartMsg());
        }
        // The interval is in seconds and is multiplied by 1000, so 5 becomes 5000 ms. Automatic
        // sending is switched on only when the interval is positive.
        if (socketSet.getHeartTime() > 0) {
            socketServer.getHeartBeatHelper().setHeartBeatInterval(socketSet.getHeartTime() * 1000); // 心跳间隔，单位秒转换为毫秒
            socketServer.getHeartBeatHelper().setSendHeartBeatEnabled(true); // 必须启动发送
        }
    }

    /**
     * 设置多变心跳包，多变心跳包可以简单理解为，一个心跳数据不是固定的字符串了。
     * 这个时候我们要借助SocketHeartBeatHelper的两个接口。
     * SendDataBuilder用于接入组装心跳数据的代码块。
     * ReceiveHeartBeatPacketChecker用于接入判断收到的数据是否为心跳的代码块
     */
    private void __i__setupVariableHeartBeat(SocketServer socketServer) {
        // 接入创建心跳数据的代码块
        socketServer.getHeartBeatHelper().setSendDataBuilder(new SocketHeartBeatHelper.SendDataBuilder() {
            @Override
            public byte[] obtainSendHeartBeatData(SocketHeartBeatHelper socketHeartBeatHelper) {
                // Frames a timestamp between two 0x1F bytes on each side. The 23-character pattern
                // gives 23 UTF-8 bytes, so the packet is 2 + 23 + 2 = 27 bytes.
                byte[] packetPrefix = new byte[] {0x1F,0x1F};
                byte[] packetSuffix = new byte[] {0x1F,0x1F};
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                byte[] heartBeat = CharsetUtil.stringToData(simpleDateFormat.format(new Date()), "UTF-8");
                byte[] packet = new byte[packetPrefix.length + packetSuffix.length + heartBeat.length];
                System.arraycopy(packetPrefix, 0, packet, 0, packetPrefix.length);
                System.arraycopy(heartBeat, 0, packet, packetPrefix.length, heartBeat.length);
                System.arraycopy(packetSuffix, 0, packet, packetPrefix.length + heartBeat.length, packetSuffix.length);
                return packet;
            }
        });

        // 接入接收心跳数据，判断是否心跳包的代码块
        socketServer.getHeartBeatHelper().setReceiveHeartBeatPacketChecker(new SocketHeartBeatHelper.ReceiveHeartBeatPacketChecker() {
            @SuppressLint("NewApi")
            @Override
            public boolean isReceiveHeartBeatPacket(SocketHeartBeatHelper socketHeartBeatHelper, SocketResponsePacket socketResponsePacket) {
                // A packet counts as a heartbeat when its first two and last two bytes equal the
                // same 0x1F pair that obtainSendHeartBeatData writes.
                byte[] packetPrefix = new byte[] {0x1F,0x1F};
                byte[] packetSuffix = new byte[] {0x1F,0x1F};
                return Arrays.equals(packetPrefix, Arrays.copyOfRange(socketResponsePacket.getData(), 0, packetPrefix.length))
                        && Arrays.equals(packetSuffix, Arrays.copyOfRange(socketResponsePacket.getData(), socketResponsePacket.getData().length - packetSuffix.length, socketResponsePacket.getData().length));
            }
        });
        // Fixed at ten seconds here, independent of socketSet's heart time.
        socketServer.getHeartBeatHelper().setHeartBeatInterval(1000 * 10); // 心跳间隔10s
        socketServer.getHeartBeatHelper().setSendHeartBeatEnabled(true); // 必须启动发送
    }

    /**
     * 设置以尾字节方式截取发送分段数据的拆包方式
     */
    private void __i__setupReadToTrailerForSender(SocketServer socketServer) {
        // Sets the trailer and the header only when socketSet provides them, and encodes each with
        // the configured charset.
        if (socketSet.getSendEnd()!=null) {
            socketServer.getSocketPacketHelper().setSendTrailerData(CharsetUtil.stringToData(socketSet.getSendEnd(),socketSet.getCharSet()));
        }
        if ( socketSet.getSendHead() != null ){
            socketServer.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData(socketSet.getSendHead(),socketSet.getCharSet()));
        }
        if (socketSet.getSendLenth() > 0 ){
            socketServer.getSocketPacketHelper().setSendSegmentLength(8);
            socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);
        }
        // The timeout is given in seconds and takes effect only when greater than zero and when
        // the enabled flag is set with it.
        if (socketSet.getSendOutTime() > 0 ){
            socketServer.getSocketPacketHelper().setSendTimeout(socketSet.getSendOutTime() * 1000); // 设置发送超时时间，单位秒转换为毫秒
            socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true); // 必须启动，否则超时监测是无效的
        }
    }

    /**
     * 设置以尾字节方式截取接收数据的拆包方式
     */
    private void __i__setupReadToTrailerForReceiver(SocketServer socketServer) {
        // Reads until the trailer bytes appear. Without a configured end string, a newline encoded
        // in the chosen charset is the default, so each line becomes one packet.
        socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadToTrailer);
        if (socketSet.getreceiveEnd() != null) {
            socketServer.getSocketPacketHelper().setReceiveTrailerData(CharsetUtil.stringToData(socketSet.getreceiveEnd(),socketSet.getCharSet()));
        }else {
            socketServer.getSocketPacketHelper().setReceiveTrailerData(CharsetUtil.stringToData("\n",socketSet.getCharSet()));
        }
        if (socketSet.getreceiveHead() != null ){
            socketServer.getSocketPacketHelper().setReceiveHeaderData(CharsetUtil.stringToData(socketSet.getreceiveHead(),socketSet.getCharSet()));
        }
        if (socketSet.getreceiveOutTime() > 0 ) {
            socketServer.getSocketPacketHelper().setReceiveTimeout(socketSet.getreceiveOutTime() * 1000); // 设置接收超时时间，单位秒转换为毫秒
            socketServer.getSocketPacketHelper().setReceiveTimeoutEnabled(true); // 必须启动，否则超时监测是无效的
        }
    }

    /**
     * 设置以数据长度方式截取发送数据的拆包方式
     */
    private void __i__setupReadByLengthForSender(SocketServer socketServer) {
        socketServer.getSocketPacketHelper().setSendPacketLengthDataConvertor(new SocketPacketHelper.SendPacketLengthDataConvertor() {
            @Override
            public byte[] obtainSendPacketLengthDataForPacketLength(SocketPacketHelper socketPacketHelper, int packetLength) {
                // Writes the length as four bytes, most significant first. For example, 300 is
                // 0x0000012C and becomes {0x00, 0x00, 0x01, 0x2C}; the masks keep only one byte of
                // each shift.
                byte[] sendPacketLengthData = new byte[4];
                sendPacketLengthData[3] = (byte) (packetLength & 0xFF);
                sendPacketLengthData[2] = (byte) ((packetLength >> 8) & 0xFF);
                sendPacketLengthData[1] = (byte) ((packetLength >> 16) & 0xFF);
                sendPacketLengthData[0] = (byte) ((packetLength >> 24) & 0xFF);
                return sendPacketLengthData;
            }
        });
        if (socketSet.getSendHead() != null) {
            socketServer.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData(socketSet.getSendHead(),socketSet.getCharSet()));
        }
        if (socketSet.getSendEnd() != null) {
            socketServer.getSocketPacketHelper().setSendTrailerData(CharsetUtil.stringToData(socketSet.getSendEnd(),socketSet.getCharSet()));
        }
        // The segment length comes from socketSet's send length, which is never -1 on this path,
        // because -1 selects the trailer method instead.
        socketServer.getSocketPacketHelper().setSendSegmentLength(socketSet.getSendLenth());
        socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);
        if (socketSet.getSendOutTime() > 0 ) {
            socketServer.getSocketPacketHelper().setSendTimeout(socketSet.getSendOutTime() * 1000); // 设置发送超时时间，单位秒转换为毫秒
            socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true); // 必须启动，否则超时监测是无效的
        }
    }


    /**
     * 设置以数据长度方式截取接收数据的拆包方式
     */
    private void __i__setupReadByLengthForReceiver(SocketServer socketServer) {
        // The receive length from socketSet is the number of bytes in the size prefix, not the
        // size of the packet.
        socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadByLength);
        socketServer.getSocketPacketHelper().setReceivePacketLengthDataLength(socketSet.getreceiveLenth()); // 数据长度信息所占的字节数
        socketServer.getSocketPacketHelper().setReceivePacketDataLengthConvertor(new SocketPacketHelper.ReceivePacketDataLengthConvertor() {
            @Override
            public int obtainReceivePacketDataLength(SocketPacketHelper socketPacketHelper, byte[] packetLengthData) {
                // Reverses the sender's big-endian layout. {0x01, 0x2C} gives (0 << 8) + 1 = 1,
                // then (1 << 8) + 44 = 300. The & 0xFF step stops a byte such as 0x80 from being
                // read as -128.
                int packetLength = 0;
                for (byte b : packetLengthData) {
                    packetLength = (packetLength << 8) + (b & 0xFF);
                }
                return packetLength;
            }
        });
        if (socketSet.getreceiveHead()!=null) {
            socketServer.getSocketPacketHelper().setReceiveHeaderData(CharsetUtil.stringToData(socketSet.getreceiveHead(),socketSet.getCharSet()));
        }
        if (socketSet.getreceiveEnd()!=null){
            socketServer.getSocketPacketHelper().setReceiveTrailerData(CharsetUtil.stringToData(socketSet.getreceiveEnd(),socketSet.getCharSet()));
        }
        if (socketSet.getreceiveOutTime() > 0 ) {
            socketServer.getSocketPacketHelper().setReceiveTimeout(socketSet.getreceiveOutTime() * 1000); // 设置接收超时时间，单位秒转换为毫秒
            socketServer.getSocketPacketHelper().setReceiveTimeoutEnabled(true); // 必须启动，否则超时监测是无效的
        }
    }

    /**
     * 设置以手动方式截取发送分段数据的拆包方式，此方式需要用户自己去控制数据的完整性，属于自定义的拆包方式
     */
    private void __i__setupReadManuallyForSender(SocketServer socketServer) {
        // Splits sends into fixed 8-byte segments with a fixed 30-second timeout, and uses nothing
        // from socketSet.
        socketServer.getSocketPacketHelper().setSendSegmentLength(8);
        socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);

        socketServer.getSocketPacketHelper().setSendTimeout(1000 * 30); // 设置发送超时时间，这里为30秒
        socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true); // 必须启动，否则超时监测是无效的
    }

    /**
     * 设置以手动方式截取接收数据的拆包方式，此方式需要用户自己去控制数据的完整性，属于自定义的拆包方式
     */
    private void __i__setupReadManuallyForReceiver(SocketServer socketServer) {
        // With the Manually strategy the helper leaves packet boundaries to the caller.
        socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.Manually);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logi( "serverci startCommand");
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Binder. Every Binder reaches the same service instance, so all
        // clients and the shared server are common to them.
        return new Binder();
    }
    @Override
    public void onDestroy() {
        // Stops listening only if the server was ever built, because getPort or beginListen is
        // what creates it.
        if (socketServer != null) {
            socketServer.stopListen();
        }
        // Shut down after the server stops. Sends already queued can still run, but new sends
        // cannot be submitted once this has happened.
        sendThreadPool.shutdown();
        super.onDestroy();
    }

    public class Binder extends android.os.Binder{
        /**
         * Takes the message first and the id second, the reverse of sendById's order, and returns
         * sendById's result unchanged.
         */
        public boolean sendMessage(String msg,int id){
            return sendById(id,msg);
        }
        public SingleServerControle getMyService(){
            return SingleServerControle.this;
        }
    }
}
