// Stands in for the phone's SMS service (JSR-120 "sms://"), which MicroEmulator lacks: microemu-jsr-120's own
// org.microemu.cldc.sms.Connection opens nothing. This one must come before that jar on the class path. Each sent
// text message is appended to ${user.home}/sms-outbox.txt (time, number, text) and printed; an address that is
// not a phone number is refused with an IOException, as the network would refuse it.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
        Text message = new Text();
        message.address = address;
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages here");
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress() == null ? "" : message.getAddress().replaceFirst("^sms://", "");
        if (!number.matches("\\+?[0-9]{3,15}")) throw new IOException("not a phone number: " + message.getAddress());
        String line = new Date() + "  to " + number + ": " + ((TextMessage) message).getPayloadText() + "\n";
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("user.home") + "/sms-outbox.txt", true), "UTF-8");
        try {
            out.write(line);
        } finally {
            out.close();
        }
        System.out.print("SMS sent " + line);
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address, text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
