/*
 * Callback contract through which the UART manager reports initialisation, errors, received
 * messages and sent messages.
 */
package com.talvotor.libs;

import com.fazecast.jSerialComm.SerialPort;

public interface SerialListener {
    void onInitSuccess(SerialPort serialPort);
    void onSerialError(String error);
    void onNewMessage(PicMessage message);
    void onMessageSend(PicMessage message);
}
