/*
 * Tests the shared manager end to end. The listener records each callback as a line in events, and
 * next waits up to five seconds for the following one. The first test checks that an unusable port
 * and a write with no port both end in onSerialError. The second starts stubs/fake_pic.py, points
 * pic.port at the link it makes, and checks a ping's send, ack and echo. The order matters: once
 * the second test opens a port, a failing init leaves that port set.
 */
package com.talvotor.libs;

import com.fazecast.jSerialComm.SerialPort;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the manager against stubs/fake_pic.py on a pseudo-terminal.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PICUartManagerTest {

    /**
     * Filled by the serial reader thread and drained by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final SerialListener listener = new SerialListener() {
        @Override
        public void onInitSuccess(SerialPort serialPort) {
            events.add("init");
        }

        @Override
        public void onSerialError(String error) {
            events.add("error " + error);
        }

        @Override
        public void onNewMessage(PicMessage message) {
            events.add("received " + message);
        }

        @Override
        public void onMessageSend(PicMessage message) {
            events.add("send " + message);
        }
    };

    private String next() throws InterruptedException {
        // Returns null on timeout, so a missing event fails the assertion that follows.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    @Order(1)
    void unknownPortAndWriteWithoutPortEndInSerialError() throws Exception {
        // System properties last for the whole JVM; the second test overwrites this one before its
        // own init.
        System.setProperty("pic.port", "/nonexistent/ttyPIC");
        PICUartManager.uartManager().init("PIC", PicMessage.PicType.DsPic, listener);
        assertTrue(next().matches("error .*/nonexistent/ttyPIC.*"));
        // init failed and no port was opened before, so port is null and write reports an error
        // instead of writing.
        PICUartManager.uartManager().write(PicMessage.createPing());
        assertTrue(next().startsWith("error "));
    }

    @Test
    @Order(2)
    void pingIsSentAckedAndEchoed(@TempDir Path dir) throws Exception {
        String link = dir.resolve("ttyPIC").toString();
        Process pic = new ProcessBuilder("python3", "stubs/fake_pic.py", link).start();
        try {
            // Waits for the stub's first output line before init tries to open the link.
            new BufferedReader(new InputStreamReader(pic.getInputStream())).readLine();
            System.setProperty("pic.port", link);
            PICUartManager.uartManager().init("PIC", PicMessage.PicType.DsPic, listener);
            assertEquals("init", next());
            // Brings the shared id counter to where Main starts, so that the ping gets id 1.
            while (PicMessage.createPing().getId() != 0) {
            }
            PicMessage ping = PicMessage.createPing();
            PICUartManager.uartManager().write(ping);
            // The send comes first because write holds the lock the reader waits on.
            assertEquals("send &0:1:P::1:3$", next());
            assertEquals("received &A1$", next());
            // The ack was matched in sent before onNewMessage ran, so the ping is already marked.
            assertTrue(ping.isAcknowledged());
            assertEquals("received &0:1:P::1:3$", next());
        } finally {
            // Stops the stub even when an assertion fails.
            pic.destroy();
        }
    }
}
