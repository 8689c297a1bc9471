/*
 * Stand-in for the SMS centre of the phone network, which can't be had here. MicroEmulator's
 * Connector.open("sms://NUMBER:PORT") loads this class by name and calls open with the whole address;
 * send delivers a binary message by printing its number, port and payload, and keeps it for tests.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** The message sent last. */
    public static BinaryMessage lastSent;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * The type is ignored and every message is binary; WMA gives a TextMessage for "text".
     */
    public Message newMessage(String type, String address) {
        SmsMessage message = new SmsMessage();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        BinaryMessage sms = (BinaryMessage) message;
        String to = sms.getAddress().substring("sms://".length());
        int colon = to.lastIndexOf(':');
        StringBuilder hex = new StringBuilder();
        for (byte b : sms.getPayloadData()) {
            hex.append(String.format("%02x", b));
        }
        System.out.println("SMS: number=" + to.substring(0, colon) + " port=" + to.substring(colon + 1)
            + " payload=" + hex);
        lastSent = sms;
    }

    /**
     * WMA returns a segment count here.
     */
    public int numberOfSegments(Message message) { throw new UnsupportedOperationException(); }

    public Message receive() throws IOException { throw new IOException("receiving is not served"); }

    public void setMessageListener(MessageListener listener) throws IOException { throw new IOException("receiving is not served"); }

    public void close() { }

    static class SmsMessage implements BinaryMessage {
        private String address;
        private byte[] payload;

        public String getAddress() { return address; }

        public void setAddress(String address) { this.address = address; }

        public Date getTimestamp() { return null; }

        public byte[] getPayloadData() { return payload; }

        public void setPayloadData(byte[] data) { payload = data; }
    }
}
