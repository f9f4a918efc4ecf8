/*
 * Reads the socket start options from a script call into one settings holder, fills in defaults
 * where the call omits them, and keeps the call's context alongside. Values are set at
 * construction and read through getters, and the setters can change them afterwards.
 */
package com.dorrobex.socketserverclient.been;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class StartSocketBeen {

    /**
     * The script call these options were read from, kept with them.
     */
    public UZModuleContext uzModuleContext;
    private String charSet="UTF-8";
    private int port=2199;
    /**
     * The -1 and null starting values here and below survive only when the enclosing heart, send
     * or receive object is absent from the call.
     */
    private int heartTime=-1;
    private String sendHeartMsg=null;
    private String receiveHeartMsg=null;
    private String sendHead = null;
    private String sendEnd = null;
    private int sendOutTime = -1;
    private int sendLenth = -1;
    private String receiveHead = null;
    private String receiveEnd = null;
    private int receiveOutTime = -1;
    private int receiveLenth = -1;

    /**
     * Options come from three optional objects: heart, send and receive. The org.json
     * optString(name) returns "" and optInt(name) returns 0 for a missing key. So with send given
     * as {}, sendHead and sendEnd become "" and sendOutTime becomes 0, not null and -1. Only
     * heartTime and receiveEnd pass explicit fallbacks.
     */
    public StartSocketBeen(UZModuleContext uzModuleContext){
        this.uzModuleContext=uzModuleContext;
        charSet=uzModuleContext.optString("charset","UTF-8");
        port=uzModuleContext.optInt("port",2199);
        JSONObject jsonObject=uzModuleContext.optJSONObject("heart");
        if(jsonObject!=null) {
            heartTime = jsonObject.optInt("heartTime",-1);
            sendHeartMsg = jsonObject.optString("sendHeartMsg");
            receiveHeartMsg = jsonObject.optString("receiveHeartMsg");
        }
        JSONObject send = uzModuleContext.optJSONObject("send");
        if(send!=null){
            sendHead = send.optString("head");
            sendEnd = send.optString("end");
            sendOutTime = send.optInt("outTime");
            // The length is read only when a nested sendByLength object exists, and
            // {"sendByLength":{}} gives 0.
            JSONObject sendByLength = send.optJSONObject("sendByLength");
            if(sendByLength != null){
                sendLenth = sendByLength.optInt("length");
            }
        }
        JSONObject receive = uzModuleContext.optJSONObject("receive");
        if(receive!=null){
            receiveHead = receive.optString("head");
            // Unlike head, a missing end stays null here because of the explicit null fallback.
            receiveEnd = receive.optString("end",null);
            receiveOutTime = receive.optInt("outTime");
            JSONObject receiveByLength = receive.optJSONObject("receiveByLength");
            if(receiveByLength != null){
                receiveLenth = receiveByLength.optInt("length");
            }
        }

    }
    public String getCharSet() {
        return charSet;
    }
    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public int getHeartTime() {
        return heartTime;
    }
    public void setHeartTime(int heartTime) {
        this.heartTime = heartTime;
    }
    public String getSendHeartMsg() {
        return sendHeartMsg;
    }
    public void setSendHeartMsg(String sendHeartMsg) {
        this.sendHeartMsg = sendHeartMsg;
    }
    public String getreceiveHeartMsg() {
        return receiveHeartMsg;
    }
    public void setreceiveHeartMsg(String receiveHeartMsg) {
        this.receiveHeartMsg = receiveHeartMsg;
    }

    public String getSendHead() {
        return sendHead;
    }

    public void setSendHead(String sendHead) {
        this.sendHead = sendHead;
    }

    public String getSendEnd() {
        return sendEnd;
    }

    public void setSendEnd(String sendEnd) {
        this.sendEnd = sendEnd;
    }

    public int getSendOutTime() {
        return sendOutTime;
    }

    public void setSendOutTime(int sendOutTime) {
        this.sendOutTime = sendOutTime;
    }

    public int getSendLenth() {
        return sendLenth;
    }

    public void setSendLenth(int sendLenth) {
        this.sendLenth = sendLenth;
    }

    public String getreceiveHead() {
        return receiveHead;
    }

    public void setreceiveHead(String receiveHead) {
        this.receiveHead = receiveHead;
    }

    /**
     * Returns null unless receive.end was given, whereas receiveHead is "" whenever receive is
     * present.
     */
    public String getreceiveEnd() {
        return receiveEnd;
    }

    public void setreceiveEnd(String receiveEnd) {
        this.receiveEnd = receiveEnd;
    }

    public int getreceiveOutTime() {
        return receiveOutTime;
    }

    public void setreceiveOutTime(int receiveOutTime) {
        this.receiveOutTime = receiveOutTime;
    }

    /**
     * Returns -1 when receiveByLength is absent and 0 when that object has no length.
     */
    public int getreceiveLenth() {
        return receiveLenth;
    }

    public void setreceiveLenth(int receiveLenth) {
        this.receiveLenth = receiveLenth;
    }
}
