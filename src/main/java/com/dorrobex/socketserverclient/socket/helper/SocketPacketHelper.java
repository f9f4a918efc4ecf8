/*
 * Frames outgoing packets and cuts incoming ones for SocketClient. writePacket builds header,
 * optional length field, data and trailer in memory, then writes the result whole or in fixed-size
 * segments. readPacket skips a header's worth of bytes and then, by ReadStrategy, reads a declared
 * length, scans to the trailer, or takes one read of whatever arrived. The send and receive
 * timeouts are only stored here; SocketClient applies them.
 */
package com.dorrobex.socketserverclient.socket.helper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * How packets are framed on a connection: header, length field, data and trailer when sending,
 * and how a packet is cut out of what is received. An empty header or trailer counts as none.
 */
public class SocketPacketHelper implements Cloneable {

    public enum ReadStrategy {
        /**
         * Nothing is read by the connection itself.
         */
        Manually,
        /**
         * Reads until the receive trailer; with no trailer, one read of up to 1024 bytes is a
         * packet.
         */
        AutoReadToTrailer,
        /**
         * The header, then a length field that gives the count of bytes that follow it.
         */
        AutoReadByLength
    }

    /**
     * Gives the length field for the bytes that follow it: data plus trailer.
     */
    public interface SendPacketLengthDataConvertor {
        byte[] obtainSendPacketLengthDataForPacketLength(SocketPacketHelper packetHelper, int packetLength);
    }

    /**
     * Turns the receivePacketLengthDataLength bytes just read into the count of bytes after them,
     * trailer included.
     */
    public interface ReceivePacketDataLengthConvertor {
        int obtainReceivePacketDataLength(SocketPacketHelper packetHelper, byte[] packetLengthData);
    }

    private byte[] sendHeaderData = new byte[0];
    private byte[] sendTrailerData = new byte[0];
    private SendPacketLengthDataConvertor sendPacketLengthDataConvertor;
    private boolean sendSegmentEnabled;
    /**
     * Zero or less means no segmenting, even when sendSegmentEnabled is set.
     */
    private int sendSegmentLength;
    private boolean sendTimeoutEnabled;
    private long sendTimeout;

    /**
     * The default, Manually, means SocketClient starts no read thread.
     */
    private ReadStrategy readStrategy = ReadStrategy.Manually;
    private byte[] receiveHeaderData = new byte[0];
    private byte[] receiveTrailerData = new byte[0];
    private int receivePacketLengthDataLength;
    private ReceivePacketDataLengthConvertor receivePacketDataLengthConvertor;
    private boolean receiveTimeoutEnabled;
    /**
     * Milliseconds, passed to Socket.setSoTimeout after a cast to int.
     */
    private long receiveTimeout;

    /**
     * clone is shallow: the copy shares the header and trailer arrays and the convertors.
     */
    public SocketPacketHelper copy() {
        try {
            return (SocketPacketHelper) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes header, length field, data and trailer, in segments when they are enabled.
     */
    public void writePacket(OutputStream out, byte[] data) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(sendHeaderData);
        if (sendPacketLengthDataConvertor != null) {
            // The length covers data plus trailer, not the header: 10 data bytes with a 2-byte
            // trailer give 12.
            packet.write(sendPacketLengthDataConvertor.obtainSendPacketLengthDataForPacketLength(this, data.length + sendTrailerData.length));
        }
        packet.write(data);
        packet.write(sendTrailerData);
        byte[] bytes = packet.toByteArray();
        // For example, a 25-byte packet with segment length 10 goes out as 10, 10 and 5 bytes,
        // flushed after each. An empty packet writes nothing.
        int segment = sendSegmentEnabled && sendSegmentLength > 0 ? sendSegmentLength : bytes.length;
        for (int offset = 0; offset < bytes.length; offset += segment) {
            out.write(bytes, offset, Math.min(segment, bytes.length - offset));
            out.flush();
        }
    }

    /**
     * Reads one packet and returns its data without header and trailer.
     *
     * @throws EOFException when the connection ends
     */
    public byte[] readPacket(InputStream in) throws IOException {
        // The header bytes are consumed but not compared with receiveHeaderData.
        readFully(in, receiveHeaderData.length);
        if (readStrategy == ReadStrategy.AutoReadByLength) {
            byte[] lengthData = readFully(in, receivePacketLengthDataLength);
            // The convertor's count must be at least the trailer length. For example, 12 with a
            // 2-byte trailer yields 10 data bytes, and the trailer bytes are dropped unchecked.
            byte[] rest = readFully(in, receivePacketDataLengthConvertor.obtainReceivePacketDataLength(this, lengthData));
            return Arrays.copyOf(rest, rest.length - receiveTrailerData.length);
        }
        if (receiveTrailerData.length == 0) {
            byte[] buffer = new byte[1024];
            // A read into a non-empty buffer blocks for at least one byte, so count is 1 to 1024
            // or -1. Packet edges follow how the bytes happened to arrive.
            int count = in.read(buffer);
            if (count < 0) {
                throw new EOFException();
            }
            return Arrays.copyOf(buffer, count);
        }
        byte trailerEnd = receiveTrailerData[receiveTrailerData.length - 1];
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            packet.write(b);
            // read returns 0 to 255, so the cast is needed to compare with the signed trailer
            // byte. The full compare runs only when the last byte matches.
            if ((byte) b == trailerEnd && packet.size() >= receiveTrailerData.length) {
                byte[] bytes = packet.toByteArray();
                int dataLength = bytes.length - receiveTrailerData.length;
                // For example, with trailer CR LF and input a LF b CR LF, the first LF fails the
                // compare and reading goes on; at the final LF the last two bytes match, and a LF
                // b is returned.
                if (Arrays.equals(receiveTrailerData, Arrays.copyOfRange(bytes, dataLength, bytes.length))) {
                    return Arrays.copyOf(bytes, dataLength);
                }
            }
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        // read may return fewer bytes than asked, so this loops. A length of zero returns an empty
        // array without reading.
        for (int read = 0; read < length; ) {
            int count = in.read(bytes, read, length - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
        return bytes;
    }

    public void setSendHeaderData(byte[] sendHeaderData) {
        this.sendHeaderData = sendHeaderData;
    }

    public void setSendTrailerData(byte[] sendTrailerData) {
        this.sendTrailerData = sendTrailerData;
    }

    public void setSendPacketLengthDataConvertor(SendPacketLengthDataConvertor sendPacketLengthDataConvertor) {
        this.sendPacketLengthDataConvertor = sendPacketLengthDataConvertor;
    }

    public void setSendSegmentEnabled(boolean sendSegmentEnabled) {
        this.sendSegmentEnabled = sendSegmentEnabled;
    }

    public void setSendSegmentLength(int sendSegmentLength) {
        this.sendSegmentLength = sendSegmentLength;
    }

    public boolean isSendTimeoutEnabled() {
        return sendTimeoutEnabled;
    }

    public void setSendTimeoutEnabled(boolean sendTimeoutEnabled) {
        this.sendTimeoutEnabled = sendTimeoutEnabled;
    }

    public long getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(long sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    public ReadStrategy getReadStrategy() {
        return readStrategy;
    }

    public void setReadStrategy(ReadStrategy readStrategy) {
        this.readStrategy = readStrategy;
    }

    public void setReceiveHeaderData(byte[] receiveHeaderData) {
        this.receiveHeaderData = receiveHeaderData;
    }

    public void setReceiveTrailerData(byte[] receiveTrailerData) {
        this.receiveTrailerData = receiveTrailerData;
    }

    public void setReceivePacketLengthDataLength(int receivePacketLengthDataLength) {
        this.receivePacketLengthDataLength = receivePacketLengthDataLength;
    }

    public void setReceivePacketDataLengthConvertor(ReceivePacketDataLengthConvertor receivePacketDataLengthConvertor) {
        this.receivePacketDataLengthConvertor = receivePacketDataLengthConvertor;
    }

    public boolean isReceiveTimeoutEnabled() {
        return receiveTimeoutEnabled;
    }

    public void setReceiveTimeoutEnabled(boolean receiveTimeoutEnabled) {
        this.receiveTimeoutEnabled = receiveTimeoutEnabled;
    }

    public long getReceiveTimeout() {
        return receiveTimeout;
    }

    public void setReceiveTimeout(long receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }
}
