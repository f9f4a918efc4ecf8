/*
 * An Android service that runs a socket server configured from the static socketSet, gives each
 * connected client an integer id, and sends strings to a client by id. getSocketServer builds the
 * server lazily on first use: it applies the charset and fixed heartbeat settings, then one send
 * framing and one receive framing, each chosen by whether its configured length is -1. Its
 * delegate registers a per-client response callback when a client connects. Connect, disconnect,
 * heartbeat and message events are reported to socketSet.uzModuleContext through MouleUtil.
 * socketSet must be assigned before getPort, beginListen or any other path into getSocketServer,
 * since the builder reads it without a null check.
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

public class ServerControle extends Service{

    /**
     * Shared by every instance of the service. It is read both when the server is built and again
     * inside each callback, so replacing it later changes the charset and module context used by
     * callbacks but not the framing already applied.
     */
    public static StartSocketBeen socketSet=null;

    /**
     * Sends run on these three worker threads, so sendById returns without waiting on the socket
     * write.
     */
    private ExecutorService sendThreadPool = Executors.newFixedThreadPool(3);
    /**
     * Incremented before each use, so the first client gets id 1 and 0 is never handed out, which
     * lets checkServerClient use 0 to mean "not found". Ids are not reused after a disconnect.
     */
    private int clientId = 0;
    /**
     * Written only by the connect and disconnect callbacks and read by sendById and
     * checkServerClient. getClients returns this same map object, so callers see later changes to
     * it.
     */
    private HashMap<Integer, SocketClient> clients = new HashMap<>();

    public HashMap<Integer, SocketClient> getClients() {
        return clients;
    }

    public String getIP(){
        return IPUtil.getLocalIPAddress(true);
    }

    public int getPort(){
        return getSocketServer().getPort();
    }

    /**
     * Returns true only when socketSet is present and the listen call was made; whether listening
     * actually started is reported separately through onServerBeginListen or onServerStopListen.
     */
    public boolean beginListen(){
        boolean flag=false;
        if (socketSet!=null) {
            getSocketServer().beginListenFromPort(socketSet.getPort());
            flag=true;
        }

         return flag;
    }

    // 可放入服务中使用
    private SocketServer socketServer;
    /**
     * Refers to the service from inside the anonymous delegate below, where this means the
     * delegate.
     */
    final ServerControle self = this;
    protected SocketServer getSocketServer() {
        // The server is built only once; later calls return the same configured instance, so
        // changes to socketSet after this point do not reconfigure framing or heartbeat.
        if (this.socketServer == null) {
            SocketServer socketServer = new SocketServer();
            this.__i__setupEncoding(socketServer);
            this.__i__setupConstantHeartBeat(socketServer);

            // A send length of -1 selects header and trailer framing; any other value selects
            // length-prefixed framing with that value as the segment length, e.g. 8 gives
            // segmented sends of 8.
            if (socketSet.getSendLenth()!=-1) {
                this.__i__setupReadByLengthForSender(socketServer);
            }else {
                this.__i__setupReadToTrailerForSender(socketServer);
            }

            // Likewise, -1 selects reading up to a trailer, and any other value is the byte count
            // of the incoming length field, e.g. 4 for a four-byte prefix.
            if (socketSet.getreceiveLenth()!=-1) {
                this.__i__setupReadByLengthForReceiver(socketServer);
            }else {
                this.__i__setupReadToTrailerForReceiver(socketServer);
            }

            socketServer.registerSocketServerDelegate(new SocketServerDelegate() {
                @Override
                public void onServerBeginListen(final SocketServer server, int port) {
                    LogUtil.logi("start socket listener");
                    MouleUtil.succes(socketSet.uzModuleContext);
                }

                @Override
                public void onServerStopListen(final SocketServer server, int port) {
                    LogUtil.logi("stop socket listener");
                    MouleUtil.error(socketSet.uzModuleContext,"server stop");
                }

                @Override
                public void onClientConnected(SocketServer server, SocketServerClient client) {
                    LogUtil.logi("connected");
                    // The response callback is attached before the client is stored, so the
                    // client's messages always reach the module even though the id lookup depends
                    // on the map.
                    self.setServerListeningSocketServerClient(client);
                    clientId++;
                    clients.put(clientId,client);

                    HashMap<String,Object> par = new HashMap<>();
                    par.put("link",true);
                    par.put("clientId",clientId);
                    MouleUtil.succes(socketSet.uzModuleContext,par,false);
                }

                @Override
                public void onClientDisconnected(SocketServer server, SocketServerClient client) {
                    LogUtil.logi("dis connected");
                    // If the client is not found the key is 0; removing key 0 changes nothing
                    // because 0 is never stored, and the event is still reported with clientId 0.
                    int clientKey = checkServerClient(client);
                    clients.remove(clientKey);
                    HashMap<String,Object> par = new HashMap<>();
                    par.put("link",false);
                    par.put("clientId",clientKey);
                    MouleUtil.succes(socketSet.uzModuleContext,par,false);
                }

            });

            this.socketServer = socketServer;
        }
        return this.socketServer;
    }

    // 为与SocketServer连接的SocketServerClient注册消息回调
    protected ServerControle setServerListeningSocketServerClient(SocketServerClient serverListeningSocketServerClient) {
        // A null client is ignored and no callback is registered; the instance is returned either
        // way so the call can be chained.
        if (serverListeningSocketServerClient != null) {
            serverListeningSocketServerClient.registerSocketClientDelegate(new SocketClientDelegate() {
                @Override
                public void onConnected(SocketClient client) {}

                @Override
                public void onDisconnected(SocketClient client) {}

                @Override
                public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                    // Bytes are decoded with the charset from socketSet at the moment the packet
                    // arrives.
                    String receiveStr = CharsetUtil.dataToString(responsePacket.getData(), socketSet.getCharSet());
                    LogUtil.logi("receive msg-"+receiveStr);

                    // Heartbeat packets are reported under the key heartMsg with false as the last
                    // argument, ordinary data under receiveMsg with true, each tagged with the
                    // client's id from the map.
                    if (responsePacket.isHeartBeat()){
                        HashMap<String,Object> par = new HashMap<>();
                        par.put("heartMsg",receiveStr);
                        par.put("clientId",checkServerClient(client));
                        MouleUtil.succes(socketSet.uzModuleContext,par,false);
                    }else{
                        HashMap<String,Object> par = new HashMap<>();
                        par.put("receiveMsg",receiveStr);
                        par.put("clientId",checkServerClient(client));
                        MouleUtil.succes(socketSet.uzModuleContext, par, true);
                    }

                }
            });
        }
        return this;
    }

    // 查找客户端对应的id，未找到时返回0
    public int checkServerClient(SocketClient client){
        // Scans every entry comparing with equals, so the cost grows with the number of clients;
        // client must not be null because equals is called on it.
        int clientKey = 0;
        for (Integer i:clients.keySet()){
            if (client.equals(clients.get(i))){
                clientKey = i;
            }
        }
        return clientKey;
    }

    // 获取与SocketServer连接的SocketServerClient实例
    protected SocketClient getServerListeningSocketServerClient(int cId) {
        // Returns null for an id that was never assigned or whose client has disconnected.
        return clients.get(cId);
    }

    public boolean sendById(int cId,final String msg){
        // For example sendById(3, "hi") with no client 3 returns false and queues nothing.
        final SocketClient client = getServerListeningSocketServerClient(cId);
        boolean st = false;
        if (client!=null) {
            // The message is encoded on the worker thread with the charset current at that time.
            // After onDestroy shuts the pool down, execute throws RejectedExecutionException.
            sendThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    client.sendData(CharsetUtil.stringToData(msg, socketSet.getCharSet()));
                }
            });
            // True means the send was queued, not that the client received it.
            st = true;
        }
        return st;
    }

    /**
     * 设置字符编码
     */
    private void __i__setupEncoding(SocketServer socketServer) {
        // 注意，此处的字符编码，服务器与客户端需设置为一样，否则解析数据时会出现乱码问题
        socketServer.setCharsetName(socketSet.getCharSet());
    }

    /**
     * 方式一：设置常规的心跳数据
     * 每隔N秒通知服务器发送你心跳数据
     */
    private void __i__setupConstantHeartBeat(SocketServer socketServer) {
        // 设置心跳的实现
        if (!TextUtils.isEmpty(socketSet.getSendHeartMsg())) {
            // Send and receive heartbeat payloads are set only for non-empty strings; otherwise
            // the helper keeps its own defaults.
            socketServer.getHeartBeatHelper().setDefaultSendData(CharsetUtil.stringToData(socketSet.getSendHeartMsg(), socketSet.getCharSet()));
        }
        if (!TextUtils.isEmpty(socketSet.getreceiveHeartMsg())) {
            socketServer.getHeartBeatHelper().setDefaultReceiveData(CharsetUtil.stringToData(socketSet.getreceiveHeartMsg(), socketSet.getCharSet()));
            LogUtil.logi("set receiveHeard"+socketSet.getreceiveHeartMsg());
        }

        // heartTime is in seconds and is converted to milliseconds, e.g. 5 becomes 5000. With 0 or
        // less, neither the interval nor the enabled flag is touched.
        if (socketSet.getHeartTime()>0) {
            socketServer.getHeartBeatHelper().setHeartBeatInterval(socketSet.getHeartTime() * 1000);
            // 设置发送心跳数据的生效状态
            // 说明：
            // 1、不发送心跳数据的话：心跳数据字节数组可以为空，心跳间隔可以为0，定时发送服务生效状态可以为false
            // 2、发送心跳数据的话：心跳数据字节数组不能为空，心跳间隔必须大于0，定时发送服务生效状态必须为true
            socketServer.getHeartBeatHelper().setSendHeartBeatEnabled(true);
        }
    }

    /**
     * 方式二：设置可变的心跳数据
     * 每隔N秒通知服务器发你变化的心跳数据
     */
    private void __i__setupVariableHeartBeat(SocketServer socketServer) {
        // 设置心跳的实现
        // 设置定时发送心跳的数据构造器
        socketServer.getHeartBeatHelper().setSendDataBuilder(new SocketHeartBeatHelper.SendDataBuilder() {
            // Builds a fresh payload for each heartbeat: a two-byte head, the current time as
            // text, and a two-byte foot.
            @Override
            public byte[] obtainSendHeartBeatData(SocketHeartBeatHelper heartBeatHelper) {
                // 你可以根据心跳间隔来定义你的心跳数据
                // 你可以让心跳数据每隔5秒是1，每隔10秒是2，每隔15秒是3
                // 此处我让你的心跳数据每次都是动态变化的
                byte[] heartBeatDataHead = new byte[]{31, 31,};
                byte[] heartBeatDataFoot = new byte[]{31, 31,};

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                byte[] heartBeatData = CharsetUtil.stringToData(format.format(new Date()), "UTF-8");

                // The timestamp pattern yields 23 ASCII characters, which UTF-8 encodes as 23
                // bytes, so the array is 2 + 2 + 23 = 27 bytes: head at 0 and 1, time at 2 through
                // 24, foot at 25 and 26.
                byte[] allData = new byte[heartBeatDataHead.length + heartBeatDataFoot.length + heartBeatData.length];
                System.arraycopy(heartBeatDataHead, 0, allData, 0, heartBeatDataHead.length);
                System.arraycopy(heartBeatData, 0, allData, heartBeatDataHead.length, heartBeatData.length);
                System.arraycopy(heartBeatDataFoot, 0, allData, heartBeatDataHead.length + heartBeatData.length, heartBeatDataFoot.length);

                return allData;
            }
        });

        // 设置接收到心跳数据的校验接口
        socketServer.getHeartBeatHelper().setReceiveHeartBeatPacketChecker(new SocketHeartBeatHelper.ReceiveHeartBeatPacketChecker() {
            @SuppressLint("NewApi")
            @Override
            public boolean isReceiveHeartBeatPacket(SocketHeartBeatHelper heartBeatHelper, SocketResponsePacket responsePacket) {
                // 你可以根据收到的心跳数据应答包是否是有效心跳数据应答包，返回true表示是，返回false表示不是
                byte[] heartBeatDataHead = new byte[]{31, 31,};
                byte[] heartBeatDataFoot = new byte[]{31, 31,};
                // A packet counts as a heartbeat only when its first two bytes equal the head and
                // its last two equal the foot. A packet shorter than two bytes makes the second
                // range start negative, which throws; a packet of exactly two bytes is checked
                // against both head and foot.
                return (Arrays.equals(heartBeatDataHead, Arrays.copyOfRange(responsePacket.getData(), 0, heartBeatDataHead.length))
                        && Arrays.equals(heartBeatDataFoot, Arrays.copyOfRange(responsePacket.getData(), responsePacket.getData().length - heartBeatDataFoot.length, responsePacket.getData().length)));
            }
        });

        // This variant uses a fixed 10 second interval instead of socketSet's heartTime.
        socketServer.getHeartBeatHelper().setHeartBeatInterval(10 * 1000);
        // 设置发送心跳数据的生效状态
        // 说明：
        // 1、不发送心跳数据的话：心跳数据字节数组可以为空，心跳间隔可以为0，定时发送服务生效状态可以为false
        // 2、发送心跳数据的话：心跳数据字节数组不能为空，心跳间隔必须大于0，定时发送服务生效状态必须为true
        socketServer.getHeartBeatHelper().setSendHeartBeatEnabled(true);
    }

    /**
     * 设置以特定包头特定包尾的方式发送数据
     */
    private void __i__setupReadToTrailerForSender(SocketServer socketServer) {
        // 设置发送数据的策略
        // 第一步
        // 设置包尾数据
        if (socketSet.getSendEnd()!=null) {
            // Header and trailer are applied only when configured; a null string leaves the
            // helper's setting unchanged.
            socketServer.getSocketPacketHelper().setSendTrailerData(CharsetUtil.stringToData(socketSet.getSendEnd(), socketSet.getCharSet()));
        }

        if (socketSet.getSendHead()!=null) {
            socketServer.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData(socketSet.getSendHead(), socketSet.getCharSet()));

        }
        // 第二步
        // 设置分段发送
        if (socketSet.getSendLenth()>0) {
            socketServer.getSocketPacketHelper().setSendSegmentLength(8);
            socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);
        }

        if (socketSet.getSendOutTime()>0) {
            // Timeouts are configured in seconds and converted to milliseconds, e.g. 3 becomes
            // 3000; 0 or less leaves the timeout disabled here.
            socketServer.getSocketPacketHelper().setSendTimeout(socketSet.getSendOutTime() * 1000);
            socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true);
        }
    }

    private void __i__setupReadToTrailerForReceiver(SocketServer socketServer) {
        // Incoming packets are delimited by the receive trailer, so a trailer must always be
        // present.
        socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadToTrailer);

        if (socketSet.getreceiveEnd()!=null) {
            socketServer.getSocketPacketHelper().setReceiveTrailerData(CharsetUtil.stringToData(socketSet.getreceiveEnd(), socketSet.getCharSet()));
        }else {
            // Without a configured trailer, a newline is used, so each line from the client
            // becomes one packet.
            socketServer.getSocketPacketHelper().setReceiveTrailerData(CharsetUtil.stringToData("\n", socketSet.getCharSet()));
        }

        if (socketSet.getreceiveHead()!=null) {
            socketServer.getSocketPacketHelper().setReceiveHeaderData(CharsetUtil.stringToData(socketSet.getreceiveHead(), socketSet.getCharSet()));
        }

        if (socketSet.getreceiveOutTime()>0) {
            socketServer.getSocketPacketHelper().setReceiveTimeout(socketSet.getreceiveOutTime() * 1000);
            socketServer.getSocketPacketHelper().setReceiveTimeoutEnabled(true);
        }
    }

    /**
     * 方式六：设置SocketServer---->SocketServerClient方向以特定包头特定包尾的方式以及包长度的方法发送数据
     */
    private void __i__setupReadByLengthForSender(SocketServer socketServer) {
        // 设置发送数据的策略
        // 第一步
        // 设置包的长度域字节长度转换器，客户端收到包后也会按照此格式进行转换获取包的长度，此转换器用来构造你发送数据的固定域
        socketServer.getSocketPacketHelper().setSendPacketLengthDataConvertor(new SocketPacketHelper.SendPacketLengthDataConvertor() {
            @Override
            public byte[] obtainSendPacketLengthDataForPacketLength(SocketPacketHelper packetHelper, int packetLength) {
                // Writes the packet length as four big-endian bytes, e.g. 300 = 0x0000012C becomes
                // {0, 0, 1, 44}. The field is always four bytes here, independent of sendLenth.
                byte[] tempPacketDataLengthBytes = new byte[4];
                tempPacketDataLengthBytes[3] = (byte) (packetLength & 0xff);
                tempPacketDataLengthBytes[2] = (byte) (packetLength >> 8 & 0xff);
                tempPacketDataLengthBytes[1] = (byte) (packetLength >> 16 & 0xff);
                tempPacketDataLengthBytes[0] = (byte) (packetLength >> 24 & 0xff);
                return tempPacketDataLengthBytes;
            }
        });
        // 第二步
        // 设置包头数据
        if (socketSet.getSendHead()!=null) {
            socketServer.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData(socketSet.getSendHead(), socketSet.getCharSet()));
        }

        // 第三步
        // 设置包尾数据
        if (socketSet.getSendEnd()!=null) {
            socketServer.getSocketPacketHelper().setSendTrailerData(CharsetUtil.stringToData(socketSet.getSendEnd(), socketSet.getCharSet()));
        }
        // 第四步
        // 设置分段发送的长度并启用分段发送
        socketServer.getSocketPacketHelper().setSendSegmentLength(socketSet.getSendLenth());
        // In this mode segmented sending is always on, with the segment length taken directly from
        // sendLenth.
        socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);

        if (socketSet.getSendOutTime()>0) {
            socketServer.getSocketPacketHelper().setSendTimeout(socketSet.getSendOutTime() * 1000);
            socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true);
        }
    }

    /**
     * Here receiveLenth is the size in bytes of the length field the client sends, and the
     * converter below must read it the same way the client writes it.
     */
    private void __i__setupReadByLengthForReceiver(SocketServer socketServer) {
        // 设置从客户端接收到的包数据的读取策略
        // 第一步
        // 设置从客户端接收到的包的读取策略
        socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadByLength);
        // 第二步
        // 设置从客户端接收到的包的长度域的字节数据的长度
        socketServer.getSocketPacketHelper().setReceivePacketLengthDataLength(socketSet.getreceiveLenth());
        // 第三步
        // 设置从客户端接收到的包的长度域数据的转换器
        socketServer.getSocketPacketHelper().setReceivePacketDataLengthConvertor(new SocketPacketHelper.ReceivePacketDataLengthConvertor() {
            @Override
            public int obtainReceivePacketDataLength(SocketPacketHelper packetHelper, byte[] bytes) {
                int packetLength = 0;
                for (byte b : bytes) {
                    // Folds the field as a big-endian unsigned number, e.g. {0, 0, 1, 44} gives
                    // ((0*256+0)*256+1)*256+44 = 300. A field longer than four bytes overflows
                    // int, keeping only the low 32 bits.
                    packetLength = (packetLength << 8) + (b & 0xFF);
                }
                return packetLength;
            }
        });

        // As on the send side, header and trailer are optional and are set only when configured.
        if (socketSet.getreceiveHead()!=null) {
            socketServer.getSocketPacketHelper().setReceiveHeaderData(CharsetUtil.stringToData(socketSet.getreceiveHead(), socketSet.getCharSet()));
        }

        if (socketSet.getreceiveEnd()!=null) {
            socketServer.getSocketPacketHelper().setReceiveTrailerData(CharsetUtil.stringToData(socketSet.getreceiveEnd(), socketSet.getCharSet()));
        }

        if (socketSet.getreceiveOutTime()>0) {
            socketServer.getSocketPacketHelper().setReceiveTimeout(socketSet.getreceiveOutTime() * 1000);
            socketServer.getSocketPacketHelper().setReceiveTimeoutEnabled(true);
        }
    }

    /**
     * 方式七：不设置头和尾，手动编码发送的数据，手动编码接收的数据
     */
    private void __i__setupReadManuallyForSender(SocketServer socketServer) {
        // 设置发送数据的策略
        // 第一步
        // 设置分段发送的长度
        socketServer.getSocketPacketHelper().setSendSegmentLength(8);
        // 第二步
        // 启用分段发送并设置发送超时
        socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);
        // This manual variant always sends in 8-byte segments with a fixed 30 second send timeout.
        socketServer.getSocketPacketHelper().setSendTimeout(30 * 1000);
        socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true);
    }

    /**
     * With the Manually strategy the helper does not split incoming bytes into packets using a
     * header, trailer or length field.
     */
    private void __i__setupReadManuallyForReceiver(SocketServer socketServer) {
        // 设置从客户端接收到的包的读取策略
        socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.Manually);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
    /**
     * Handed to bound callers; sendMessage forwards to sendById with the arguments swapped into
     * id-then-message order, and getMyService exposes the service itself for calls such as
     * beginListen or getClients.
     */
    public  class Binder extends android.os.Binder{
        public boolean sendMessage(String data,int clientId){
            return sendById(clientId,data);
        }
        public ServerControle getMyService(){
            return ServerControle.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logi("serverci startCommand");
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new Binder is created for each bind; all of them act on the same service instance.
        return new Binder();
    }
    @Override
    public void onDestroy() {
        // 在这里释放资源
        if (socketServer!=null) {
            // The server is stopped only if it was ever built, so destroying the service never
            // creates one just to stop it.
            socketServer.stopListen();
        }
        // Shutting down lets already-queued sends run but refuses new ones, so it comes after
        // listening stops and before the service itself is torn down.
        sendThreadPool.shutdown();
        super.onDestroy();

    }
}
