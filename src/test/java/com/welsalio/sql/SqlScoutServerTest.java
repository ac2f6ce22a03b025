/*
 * Each test starts SqlScoutServer under its own socket name and checks the handshake. A client
 * sending the right long gets the int 6 back, a silent client does not hold up another, and a
 * wrong code is closed with no acknowledgement.
 */
package com.welsalio.sql;

import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlScoutServerTest {
    private static final long VERIFICATION_CODE = 215861493890L;

    /**
     * Sends the code straight after connecting, before any read, because the server acknowledges
     * only after receiving it.
     */
    private static LocalSocket connect(String name, long code) throws IOException {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(name));
        new DataOutputStream(socket.getOutputStream()).writeLong(code);
        return socket;
    }

    @Test(timeout = 10000)
    public void acknowledgesAndAnswersEachClientInTurn() throws IOException {
        SqlScoutServer.create(RuntimeEnvironment.getApplication(), "scout-right");
        // Two clients in turn show that the server keeps accepting after the first connection
        // closes.
        for (int client = 0; client < 2; client++) {
            try (LocalSocket socket = connect("scout-right", VERIFICATION_CODE)) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals(6, in.readInt());
                new DataOutputStream(socket.getOutputStream()).writeUTF("<request/>");
                // the reply's names and text come from the hidden strings, empty here
                assertEquals("", in.readUTF());
            }
        }
    }

    @Test(timeout = 10000)
    public void servesAClientWhileAnotherIsSilent() throws IOException {
        SqlScoutServer.create(RuntimeEnvironment.getApplication(), "scout-silent");
        // Connects but never sends its code; the second client must still be acknowledged within
        // the timeout.
        try (LocalSocket silent = new LocalSocket()) {
            silent.connect(new LocalSocketAddress("scout-silent"));
            try (LocalSocket socket = connect("scout-silent", VERIFICATION_CODE)) {
                assertEquals(6, new DataInputStream(socket.getInputStream()).readInt());
            }
        }
    }

    @Test(timeout = 10000)
    public void closesAClientWithAWrongCodeUnacknowledged() throws IOException {
        SqlScoutServer.create(RuntimeEnvironment.getApplication(), "scout-wrong");
        try (LocalSocket socket = connect("scout-wrong", VERIFICATION_CODE + 1)) {
            // A return of -1 means end of stream: the server closed the socket without writing the
            // acknowledgement.
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
