/*
 * Keeps one shared manager that opens a serial port to the PIC, writes message frames to it and
 * passes every frame read back to a SerialListener. init must run first, since it sets the
 * PicMessage name and type, stores the listener and attaches the reader, and both write and the
 * reader report through that listener. Each written message is kept by id in sent, and when the
 * reader gets an ack frame with the same id it marks that message acknowledged before passing the
 * ack on. write and the reader lock the same manager, so a write's onMessageSend reaches the
 * listener before any frame read during that write.
 */
package com.talvotor.libs;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the PIC's serial port, writes messages, hands each message read to a SerialListener and
 * matches acks to written messages.
 */
public class PICUartManager {

    /**
     * Created when the class loads; every caller of uartManager gets it, so the port, listener and
     * sent map are shared program-wide.
     */
    private static final PICUartManager instance = new PICUartManager();

    /**
     * Stays null until an init succeeds; write and the shutdown hook test it for that.
     */
    private SerialPort port;
    private SerialListener listener;
    /**
     * Written messages by id, waiting for their ack.
     */
    private final Map<Integer, PicMessage> sent = new HashMap<>();

    /**
     * Reads each frame up to "$" and hands it on.
     */
    private final SerialPortMessageListener reader = new SerialPortMessageListener() {
        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
        }

        @Override
        public byte[] getMessageDelimiter() {
            // Because delimiterIndicatesEndOfMessage returns true, jSerialComm splits the stream
            // at each "$" and calls serialEvent once per frame.
            return "$".getBytes(StandardCharsets.US_ASCII);
        }

        @Override
        public boolean delimiterIndicatesEndOfMessage() {
            return true;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            // Waits for a write in progress, so that its onMessageSend comes before the answer.
            synchronized (PICUartManager.this) {
                String frame = new String(event.getReceivedData(), StandardCharsets.US_ASCII);
                // deserialize returns null for a frame it cannot parse, such as one with no "&"
                // before the "$".
                PicMessage message = PicMessage.deserialize(frame);
                if (message == null) {
                    // A bad frame is reported and dropped, and it never reaches onNewMessage.
                    listener.onSerialError("Could not read " + frame);
                    return;
                }
                // An ack carries the id of the message it answers: with DsPic, "&A1$" marks the
                // ping with id 1.
                if (message.getType().equals(PicMessage.getAcknowledgeChar())) {
                    PicMessage written = sent.get(message.getId());
                    if (written != null) {
                        written.setAcknowledged(message);
                    }
                }
                // Acks are passed on too, after any matching message has been marked.
                listener.onNewMessage(message);
            }
        }
    };

    public static PICUartManager uartManager() {
        return instance;
    }

    /**
     * Opens the port named by the system property pic.port, or else the first port found.
     */
    public void init(String picName, PicMessage.PicType picType, SerialListener listener) {
        // These are static, so every message created afterwards, and every frame parsed, uses this
        // name and format.
        PicMessage.setPicName(picName);
        PicMessage.setPicType(picType);
        this.listener = listener;
        // Read on each init, so setting the property before init points it at a chosen device such
        // as a pseudo-terminal.
        String name = System.getProperty("pic.port");
        SerialPort serialPort;
        try {
            if (name != null) {
                serialPort = SerialPort.getCommPort(name);
            } else {
                SerialPort[] ports = SerialPort.getCommPorts();
                if (ports.length == 0) {
                    listener.onSerialError("No serial port found");
                    return;
                }
                // Without the property, the first port listed is taken, whatever device it is.
                serialPort = ports[0];
            }
        } catch (Exception e) {
            listener.onSerialError("No serial port " + name + ": " + e.getMessage());
            return;
        }
        // Every failure returns before addDataListener, so port keeps its earlier value and
        // onInitSuccess is not called.
        if (!serialPort.openPort()) {
            listener.onSerialError("Could not open port " + serialPort.getSystemPortPath());
            return;
        }
        serialPort.addDataListener(reader);
        port = serialPort;
        listener.onInitSuccess(serialPort);
    }

    public synchronized void write(PicMessage message) {
        if (port == null) {
            listener.onSerialError("No port open to write " + message);
            return;
        }
        // Ids run 0 to 9 and then repeat, so a new message replaces the one written ten messages
        // earlier under the same id.
        sent.put(message.getId(), message);
        byte[] bytes = message.toString().getBytes(StandardCharsets.US_ASCII);
        // Anything other than the full frame length counts as failure; the message stays in sent.
        if (port.writeBytes(bytes, bytes.length) != bytes.length) {
            listener.onSerialError("Could not write " + message + " to port " + port.getSystemPortPath());
            return;
        }
        // Called while the lock is still held, so the listener sees the send before any answer the
        // reader is waiting to deliver.
        listener.onMessageSend(message);
    }

    /**
     * Closes the port when the program is stopped.
     */
    public void registerShutDownHook() {
        // The hook reads port at shutdown, so it closes whichever port the last successful init
        // opened.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (port != null) {
                port.closePort();
            }
        }));
    }
}
