/*
 * Models one message exchanged with the PIC and converts it to and from wire text framed by & and
 * $. Static state shared by every instance (the PIC type, the sender name and a rolling id
 * counter) decides which of two formats toString and deserialize use and which type marker the
 * factory methods stamp. For that reason, setPicType and setPicName must be called before messages
 * are built or parsed. Received text goes through deserialize, which cuts out the framed body and
 * hands it to the PIC18 or DsPic parser; an outgoing message can later be linked to its
 * acknowledgement with setAcknowledged.
 */
package com.talvotor.libs;

import com.talvotor.DateUtils;

import java.util.Date;

/**
 * System command send to the PIC.
 *
 */
public class PicMessage {

    public static final String PIC_INIT = "I";
    public static final String PIC_RESET = "R";
    public static final String PIC_PING = "P";
    public static final String PIC_ERROR = "E";

    /**
     * The PIC18 markers keep their brackets, so the parser must escape them when using them as
     * regex text.
     */
    private static final String StartChar = "&";
    private static final String StopChar = "$";
    private static final String Separator = ":";
    private static final String MessagePic18 = "[M]";
    private static final String AcknowledgePic18 = "[A]";
    private static final String MessageDsPic = "M";
    private static final String AcknowledgeDsPic = "A";
    private static final String BlockDsPic = "B";
    /**
     * Set to -1 only for PIC18 messages parsed from input, which is what incoming() tests.
     */
    private int id;
    private String sender;
    private String type;
    private String command;
    private String message;
    private Date date;
    /**
     * Set by setAcknowledged; it counts only when its id equals this message's id.
     */
    private PicMessage ackMessage;

    public enum PicType {
        PIC18, DsPic
    }

    //Pic Specific
    private int picId = 0;
    /**
     * These defaults (length 1, ack id 1, check 3, with picId 0) go into every outgoing DsPic
     * frame unless the setters or the DsPic parser replace them.
     */
    private int length = 1;
    private int picAckId = 1;
    private int picCheck = 3;

    //Default type if not set
    private static PicType picType = PicType.PIC18;
    /**
     * Read by the four-argument constructor as the sender of every message built without an
     * explicit sender.
     */
    private static String picName = "PIC";
    private static int ackId = 0;

    public PicMessage(String type, String command) {
        this(type, command, "");
    }

    public PicMessage(String type, String command, String message) {
        this(createId(), type, command, message);
    }

    public PicMessage(int id, String type, String command, String message) {
        this(id, picName, type, command, message);
    }

    public PicMessage(int id, String sender, String type, String command, String message) {
        this.id = id;
        this.type = type;
        this.sender = sender;
        this.command = command;
        this.message = message;
        this.ackMessage = null;
        this.date = DateUtils.now();
    }

    /**
     * Creates an id between 0 an 9.
     *
     * @return
     */
    private static int createId() {
        // The counter increments before returning, so the first id is 1 and the sequence runs 1 to
        // 9, then 0: at 9 the counter reaches 10 and is reset to 0.
        ackId++;
        if (ackId > 9) {
            ackId = 0;
        }
        return ackId;
    }

    @Override
    public String toString() {
        switch (picType) {
            case DsPic:
                return toDsPicString();
            default:
                return toPic18String();
        }
    }

    private String toPic18String() {
        // Acknowledgement frames carry only the id; for example, id 3 gives &[A]3$.
        if (getType().equals(AcknowledgePic18)) {
            return StartChar + AcknowledgePic18 + getId() + StopChar;
        } else if (getId() >= 0) {
            return StartChar + getType() + Separator + getSender() + Separator + getCommand() + Separator + getMessage() + Separator + getId() + StopChar;
        } else {
            // Id -1 marks a parsed incoming message, which is written back without the id and with
            // no separator between type and sender.
            return StartChar + getType() + getSender() + Separator + getCommand() + Separator + getMessage() + StopChar;
        }
    }

    private String toDsPicString() {
         // Acknowledgements use the bare A marker plus the id, for example &A5$.
         if (getType().equals(AcknowledgeDsPic)) {
             return StartChar + AcknowledgeDsPic + getId() + StopChar;
         } else {
              // The message id is not part of a DsPic frame; a default ping renders as
              // &0:1:P::1:3$ from picId, length, command, empty message, pic ack id and check.
              return StartChar + picId + Separator + length + Separator + getCommand() + Separator + getMessage() + Separator + picAckId + Separator + picCheck + StopChar;
         }

    }

    /**
     * Creates a reset command for the PIC.
     *
     * @return
     */
    public static PicMessage createReset() {
        return new PicMessage(getMessageChar(), PIC_RESET);
    }

    /**
     * Create a ping command for the PIC.
     *
     * @return
     */
    public static PicMessage createPing() {
        return new PicMessage(getMessageChar(), PIC_PING);
    }

    /**
     * Creates a normal message that can be send to the PIC.
     *
     * @return
     */
    public static PicMessage createMessage(String command, String message) {
        return new PicMessage(getMessageChar(), command, message);
    }

    /**
     * Deserialize to a message string
     *
     * @param inputString
     * @return
     */
    public static PicMessage deserialize(String inputString) {
        PicMessage message = null;
        if (inputString != null && !inputString.isEmpty()) {
            try {
                // Only the first & and the first $ count: for xx&A5$yy the body is A5, and if $
                // comes before & nothing is parsed and null is returned.
                int start = inputString.indexOf(StartChar);
                int stop = inputString.indexOf(StopChar);
                if (start >= 0 && stop > start) {
                    String valid = inputString.substring(start + 1, stop);

                    switch (picType) {
                        case PIC18: {
                            message = deserializePic18(valid);
                            break;
                        }
                        case DsPic: {
                            message = deserializeDsPic(valid);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse failure leaves the result null.
                e.printStackTrace();
            }
        }
        return message;
    }

    private static PicMessage deserializePic18(String input) {

        PicMessage message = null;
        try {
            if (input.startsWith(getAcknowledgeChar())) {
                // Only the last character is read as the id, so [A]7 gives ack id 7.
                int ackId = Character.getNumericValue(input.charAt(input.length() - 1));
                message = new PicMessage(ackId, getAcknowledgeChar(), "", "");

            }
            if (input.startsWith(getMessageChar())) {
                //remove the message marker
                input = input.replaceFirst("\\" + MessagePic18, "");
                // get sender
                int nextSeparator = input.indexOf(Separator);
                // The body after [M] is sender:command:message, so [M]PIC:P:hello yields sender
                // PIC, command P and message hello; any further colons stay in the message.
                String sender = input.substring(0, nextSeparator);
                input = input.substring(nextSeparator + 1, input.length());
                //get command
                nextSeparator = input.indexOf(Separator);
                String command = input.substring(0, nextSeparator);
                input = input.substring(nextSeparator + 1, input.length());
                //rest is the message
                String mes = input;
                // Id -1 marks the message as incoming and skips the shared id counter.
                message = new PicMessage(-1, sender, getMessageChar(), command, mes);
            }
        } catch (Exception e) {
            // A missing separator makes substring throw, so the error is printed and null is
            // returned.
            System.err.println("Exception in deserialize (" + input + "). " + e);
        }
        return message;
    }

    private static PicMessage deserializeDsPic(String input) {
        PicMessage message = null;
        try {
            // Any body starting with A is treated as an acknowledgement whose id is its last
            // character.
            if (input.startsWith(AcknowledgeDsPic)) {
                int ackId = Character.getNumericValue(input.charAt(input.length() - 1));
                message = new PicMessage(ackId, getAcknowledgeChar(), "", "");

            } else {
                // Fields are split at each colon in the order
                // picId:length:command:message:ackId:check, so 0:1:P::1:3 gives picId 0, length 1,
                // command P, empty message, ack id 1 and check 3.
                int ndx = input.indexOf(Separator);
                String picIdTxt = input.substring(0, ndx);
                input = input.substring(ndx + 1, input.length());
                //length
                ndx = input.indexOf(Separator);
                String lengthTxt = input.substring(0, ndx);
                input = input.substring(ndx + 1, input.length());
                //command
                ndx = input.indexOf(Separator);
                String commandTxt = input.substring(0, ndx);
                input = input.substring(ndx + 1, input.length());
                //message
                ndx = input.indexOf(Separator);
                String messageTxt = input.substring(0, ndx);
                input = input.substring(ndx + 1, input.length());
                //ack
                ndx = input.indexOf(Separator);
                String ackIdTxt = input.substring(0, ndx);
                input = input.substring(ndx + 1, input.length());
                //pic check
                String checkTxt = input;

                // This constructor draws a new id from the shared counter, so parsed DsPic
                // messages are not marked incoming.
                message = new PicMessage(getMessageChar(), commandTxt, messageTxt);
                //Set pic specifics
                message.setLength(Integer.valueOf(lengthTxt));
                message.setPicId(Integer.valueOf(picIdTxt));
                message.setPicAckId(Integer.valueOf(ackIdTxt));
                message.setPicCheck(Integer.valueOf(checkTxt));
            }
        } catch (Exception e) {
            System.err.println("Exception in deserialize (" + input + "). " + e);
        }

        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PicMessage) {
            PicMessage message = (PicMessage) obj;

            // Sender, date and the DsPic fields are ignored, and acknowledgement state is compared
            // through isAcknowledged.
            return (message.getId() == getId() && message.getType().equals(getType()) && message.getCommand().equals(getCommand()) && message.getMessage().equals(getMessage()) && message.isAcknowledged() == isAcknowledged());
        }

        return false;
    }

    public boolean incoming() {
        return getId() == -1;
    }

    public String getSender() {
        // A null field is replaced by an empty string on first read, so equals and the format
        // methods never see null.
        if (sender == null) {
            sender = "";
        }
        return sender;
    }

    public String getType() {
        if (type == null) {
            type = "";
        }
        return type;
    }

    public String getCommand() {
        if (command == null) {
            command = "";
        }
        return command;
    }

    public String getMessage() {
        if (message == null) {
            message = "";
        }
        return message;
    }

    public void setAcknowledged(PicMessage ack) {
        this.ackMessage = ack;
    }

    public boolean isAcknowledged() {
        // A message with id 4 is acknowledged by an ack whose id is 4, but not by one whose id is
        // 5.
        return ackMessage != null && ackMessage.getId() == getId();
    }

    public PicMessage getAckMessage() {
        return ackMessage;
    }

    public int getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public static void setPicType(PicType picType) {
        // Global switch that changes the format of every message, including ones already built.
        PicMessage.picType = picType;
    }

    public static void setPicName(String picName) {
        PicMessage.picName = picName;
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPicAckId(int picAckId) {
        this.picAckId = picAckId;
    }

    public void setPicCheck(int picCheck) {
        this.picCheck = picCheck;
    }

    public static String getMessageChar() {
        // This marker is also stored as the type field by the factory methods and the parsers.
        switch (picType) {
            case DsPic:
                return MessageDsPic;
            default:
                return MessagePic18;
        }
    }

    public static String getAcknowledgeChar() {
        switch (picType) {
            case DsPic:
                return AcknowledgeDsPic;
            default:
                return AcknowledgePic18;
        }
    }

}
