/*
 * Exercises the UART manager: initialises it with the name PIC and the DsPic type, passing a
 * listener that prints each callback and writes a ping once initialisation succeeds, then
 * registers the manager's shutdown hook and spins forever.
 */
package com.talvotor.libs;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Test the uart manager with fake msg.
 *
 */
public class Main {

    public static void main(String[] args) {
        PICUartManager.uartManager().init("PIC", PicMessage.PicType.DsPic, new SerialListener() {
            @Override
            public void onInitSuccess(SerialPort serialPort) {
                System.out.println("Init succes: " + serialPort.getSystemPortName());
                // The ping is written from inside the success callback, so it goes out only after
                // init has reported success.
                PICUartManager.uartManager().write(PicMessage.createPing());
            }

            @Override
            public void onSerialError(String error) {
                System.out.println("Error: " + error);
            }

            @Override
            public void onNewMessage(PicMessage message) {
                System.out.println("Message received: " + message);
            }

            @Override
            public void onMessageSend(PicMessage message) {
                System.out.println("Message send: " + message);
            }
        });

        PICUartManager.uartManager().registerShutDownHook();

        // The empty loop keeps main from ever returning.
        while (true) {

        }

    }
}
