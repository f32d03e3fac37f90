/*
 * Checks PicMessage's two frame formats without a port: frames written by the create methods,
 * frames parsed by deserialize, null for broken frames, ack matching by id and the id counter
 * wrapping at ten. Pic name and type are static, so each test sets the type it needs first.
 */
package com.talvotor.libs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PicMessageTest {

    @Test
    void createdMessagesWriteTheirFrames() {
        PicMessage.setPicName("PIC");
        PicMessage.setPicType(PicMessage.PicType.PIC18);
        PicMessage ping = PicMessage.createPing();
        // A PIC18 frame joins "[M]", name, command, text and id with ":", between "&" and "$"; the
        // id varies, so it is read back from the message.
        assertEquals("&[M]:PIC:P::" + ping.getId() + "$", ping.toString());
        PicMessage reset = PicMessage.createReset();
        assertEquals("&[M]:PIC:R::" + reset.getId() + "$", reset.toString());
        PicMessage message = PicMessage.createMessage("C", "hi");
        assertEquals("&[M]:PIC:C:hi:" + message.getId() + "$", message.toString());

        PicMessage.setPicType(PicMessage.PicType.DsPic);
        // These DsPic frames come out the same on every call, so they compare as fixed strings.
        assertEquals("&0:1:P::1:3$", PicMessage.createPing().toString());
        assertEquals("&0:1:R::1:3$", PicMessage.createReset().toString());
        assertEquals("&0:1:C:hi:1:3$", PicMessage.createMessage("C", "hi").toString());
    }

    @Test
    void deserializeReadsAcksAndMessages() {
        PicMessage.setPicType(PicMessage.PicType.PIC18);
        // Text before "&" is skipped, and toString rebuilds only the frame, without the noise.
        PicMessage ack = PicMessage.deserialize("noise&[A]3$");
        assertEquals("[A]", ack.getType());
        assertEquals(3, ack.getId());
        assertEquals("&[A]3$", ack.toString());
        // Only the first two ":" split off sender and command, so the text "a:b" keeps its own.
        PicMessage message = PicMessage.deserialize("&[M]PIC:C:a:b$");
        assertEquals("PIC", message.getSender());
        assertEquals("C", message.getCommand());
        assertEquals("a:b", message.getMessage());
        assertTrue(message.incoming());
        assertEquals("&[M]PIC:C:a:b$", message.toString());

        PicMessage.setPicType(PicMessage.PicType.DsPic);
        // A DsPic ack is "A" and the id, with no brackets.
        ack = PicMessage.deserialize("&A4$");
        assertEquals("A", ack.getType());
        assertEquals(4, ack.getId());
        // The third and fourth fields are command and text, and toString gives the frame back
        // unchanged.
        message = PicMessage.deserialize("&2:5:C:hi:7:9$");
        assertEquals("C", message.getCommand());
        assertEquals("hi", message.getMessage());
        assertEquals("&2:5:C:hi:7:9$", message.toString());
    }

    @Test
    void deserializeWithoutFrameOrSeparatorGivesNull() {
        PicMessage.setPicType(PicMessage.PicType.PIC18);
        assertNull(PicMessage.deserialize(null));
        assertNull(PicMessage.deserialize("[M]PIC:C:hi"));
        // A "$" before the "&" gives null just like a missing frame.
        assertNull(PicMessage.deserialize("$[M]PIC:C:hi&"));
        // A sender with no command after it gives null.
        assertNull(PicMessage.deserialize("&[M]PIC$"));
        PicMessage.setPicType(PicMessage.PicType.DsPic);
        // A DsPic frame with too few fields gives null.
        assertNull(PicMessage.deserialize("&0:1:P$"));
    }

    @Test
    void ackCountsOnlyWithMatchingId() {
        PicMessage.setPicType(PicMessage.PicType.PIC18);
        PicMessage ping = PicMessage.createPing();
        // (id + 1) % 10 is always a different id in 0 to 9, e.g. 9 gives 0, so this ack must not
        // count.
        ping.setAcknowledged(PicMessage.deserialize("&[A]" + (ping.getId() + 1) % 10 + "$"));
        assertFalse(ping.isAcknowledged());
        ping.setAcknowledged(PicMessage.deserialize("&[A]" + ping.getId() + "$"));
        assertTrue(ping.isAcknowledged());
    }

    @Test
    void idsRunOneToNineThenZero() {
        // The counter is shared across tests, so only the step from the previous id is checked:
        // after 9 comes 0.
        int previous = PicMessage.createPing().getId();
        for (int i = 0; i < 10; i++) {
            int id = PicMessage.createPing().getId();
            assertEquals((previous + 1) % 10, id);
            previous = id;
        }
    }
}
