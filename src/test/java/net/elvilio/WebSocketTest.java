/*
 * Runs a WebSocket frame writer, message sink, connection and task against in-memory okio Buffers,
 * so bytes one side writes are read back by the other without sockets. The first test streams a
 * large text message with a ping between its frames, then a close, and checks both the listener
 * events and the raw replies a server-side reader writes. The second runs a task twice on a client
 * that receives nothing, so the connection fails with a timeout. The third checks close-code
 * validation, both called directly and applied to a received close frame.
 */
package net.elvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okio.Buffer;
import okio.ByteString;
import org.junit.Test;

public class WebSocketTest {

    /** Records what a connection hands on. */
    static final class Recorder implements WebSocketConnection.Listener {
        /**
         * Holds events in arrival order: a string for each message or close, and the exception
         * object itself for each failure, so tests can check both order and content.
         */
        final List<Object> events = new ArrayList<>();

        @Override public void onMessage(int opcode, ByteString payload) { events.add(opcode + ":" + payload.utf8()); }
        @Override public void onClosed(CloseFrame frame) { events.add("closed " + frame.code + " " + frame.reason.utf8()); }
        @Override public void onFailure(Exception error, Object response) { events.add(error); }
    }

    /**
     * Builds a close frame body from the code as a big-endian two-byte value followed by the UTF-8
     * reason; for example, 1000 and "bye" give 03 e8 and then the three reason bytes.
     */
    private static ByteString closePayload(int code, String reason) {
        return new Buffer().writeShort(code).writeUtf8(reason).readByteString();
    }

    @Test
    public void messageStreamedInFramesIsReadBackWhole() throws Exception {
        Buffer wire = new Buffer();
        FrameWriter client = new FrameWriter(true, wire, new Random(1));
        MessageSink sink = new MessageSink(client);
        // Sets the sink up by hand as if starting a new text message (opcode 1) whose total length
        // is not known in advance.
        sink.opcode = 1;
        sink.firstFrame = true;
        sink.contentLength = -1;
        client.writerActive = true;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3000; i++) text.append("frame").append(i % 10);
        Buffer body = new Buffer().writeUtf8(text.toString()); // 18000 bytes: two whole segments, then a tail
        sink.write(body, body.size());
        client.writeControlFrame(ByteString.encodeUtf8("hb"), 9); // a ping between the message's frames
        sink.close();
        client.writeControlFrame(closePayload(1000, "bye"), 8);
        assertFalse(client.writerActive);
        // First frame: text opcode without FIN, masked.
        assertEquals(0x01, wire.getByte(0) & 0xff);
        // 0x80 is the mask bit, which is set because this writer was built as a client; 126 means
        // a 16-bit length follows.
        assertEquals(0x80 | 126, wire.getByte(1) & 0xff);

        Buffer replies = new Buffer();
        Recorder recorder = new Recorder();
        WebSocketConnection server = new WebSocketConnection(false, wire, replies, new Random(2), 0, recorder);
        // A single run reads the whole buffer: the fragments arrive as one message, the ping is
        // answered but not reported, and the close is both reported and echoed.
        new WebSocketTask(server, WebSocketTask.READER).run();

        assertEquals(2, recorder.events.size());
        assertEquals("1:" + text, recorder.events.get(0));
        assertEquals("closed 1000 bye", recorder.events.get(1));
        assertFalse(server.failed);
        // The server answered the ping with an unmasked pong and echoed the close code.
        assertEquals(ByteString.of((byte) 0x8a, (byte) 2, (byte) 0x68, (byte) 0x62), replies.readByteString(4));
        assertEquals(ByteString.of((byte) 0x88, (byte) 2, (byte) 0x03, (byte) 0xe8), replies.readByteString());
    }

    @Test
    public void unansweredPingFailsWithTimeout() throws Exception {
        Buffer wire = new Buffer();
        Recorder recorder = new Recorder();
        WebSocketConnection connection = new WebSocketConnection(true, new Buffer(), wire, new Random(3), 25, recorder);
        // The 25 passed to the constructor is the millisecond value quoted in the timeout message
        // below; nothing arrives on the empty input buffer, so no pong can be read.
        new WebSocketTask(connection, 2).run();
        assertEquals(ByteString.of((byte) 0x89, (byte) 0x80), wire.readByteString(2)); // masked empty ping
        assertTrue(connection.awaitingPong);
        assertTrue(recorder.events.isEmpty());

        // A second run while awaitingPong is still true fails the connection and reports a
        // SocketTimeoutException to the listener.
        new WebSocketTask(connection, 2).run();
        assertTrue(connection.failed);
        Exception error = (Exception) recorder.events.get(0);
        assertTrue(error instanceof SocketTimeoutException);
        assertEquals("sent ping but didn't receive pong within 25ms (after 0 successful ping/pongs)", error.getMessage());
        new WebSocketTask(connection, 2).run(); // a failed connection sends nothing more
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void closeCodes() throws Exception {
        assertNull(WebSocketProtocol.validateCloseCode(1000));
        assertNull(WebSocketProtocol.validateCloseCode(3000));
        assertNull(WebSocketProtocol.validateCloseCode(4999));
        // An out-of-range or reserved code yields an error message, and a valid code yields null.
        assertEquals("Code must be in range [1000,5000): 999", WebSocketProtocol.validateCloseCode(999));
        assertEquals("Code must be in range [1000,5000): 5000", WebSocketProtocol.validateCloseCode(5000));
        assertEquals("Code 1005 is reserved and may not be used.", WebSocketProtocol.validateCloseCode(1005));
        assertEquals("Code 2999 is reserved and may not be used.", WebSocketProtocol.validateCloseCode(2999));

        // A peer's close frame with a reserved code fails the connection.
        Buffer wire = new Buffer();
        // Written unmasked, as a server's frames are, so that the client connection below reads it
        // as the peer's close.
        new FrameWriter(false, wire, new Random(4)).writeControlFrame(closePayload(1006, ""), 8);
        Recorder recorder = new Recorder();
        WebSocketConnection client = new WebSocketConnection(true, wire, new Buffer(), new Random(5), 0, recorder);
        new WebSocketTask(client, WebSocketTask.READER).run();
        assertTrue(client.failed);
        Exception error = (Exception) recorder.events.get(0);
        assertTrue(error instanceof ProtocolException);
        // The received code goes through the same check, so the failure carries the same message
        // that validateCloseCode returns.
        assertEquals("Code 1006 is reserved and may not be used.", error.getMessage());
    }
}
