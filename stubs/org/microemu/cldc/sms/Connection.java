package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service, which MicroEmulator lacks: it serves Connector.open("sms://number")
 * and sends a text message by printing "SMS to number: text" on standard output.
 */
public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) {
        this.number = name.substring("sms://".length());
        if (this.number.length() == 0) {
            throw new IllegalArgumentException("No phone number in the address " + name);
        }
        return this;
    }

    /**
     * The type is ignored, so every type gives a text message, unlike JSR-120.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) {
        System.out.println("SMS to " + this.number + ": " + ((Text) msg).text);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {

        private String text;

        public void setPayloadText(String data) {
            this.text = data;
        }
    }
}
