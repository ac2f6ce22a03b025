/*
 * Serves one client connection on its own thread: it reads a long handshake code, answers a
 * matching code with the int 6, then reads one UTF string request, passes it to
 * SqlScoutServer.handleRequest and writes back the UTF result. Both streams are closed in a
 * finally block whether the exchange succeeds or fails. When connectionCount is zero, a wrong code
 * is logged as a warning with its hex form and the connection ends without a reply; with a nonzero
 * count the code is read but not checked and no acknowledgement is sent. I/O errors are logged at
 * info level only when the count is zero.
 */
package com.welsalio.sql;

import android.net.LocalSocket;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ServerState extends Thread {
    
    /**
     * Shared with ConnectionAcceptor; zero turns on the handshake check, the repeated accept loop
     * and logging, while a nonzero value makes each new instance increment SqlScoutServer.counter.
     */
    public static int connectionCount;
    /**
     * Built at class load like the acceptor's table but with its own five-value key; indexes 0 to
     * 4 are used below.
     */
    private static final String[] strings;
    
    static {
        String[] ss = new String[5];
        String[] encoded = {"", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            char[] cs = encoded[i].toCharArray();
            int j = 0;
            // XOR with a repeating 5-char key
            while (j < cs.length) {
                int n2;
                switch (j % 5) {
                    case 0: {
                        n2 = 99;
                        break;
                    }
                    case 1: {
                        n2 = 18;
                        break;
                    }
                    case 2: {
                        n2 = 86;
                        break;
                    }
                    case 3: {
                        n2 = 127;
                        break;
                    }
                    default: {
                        n2 = 54;
                        break;
                    }
                }
                cs[j] = (char)(cs[j] ^ n2);
                ++j;
            }
            ss[i] = new String(cs).intern();
        }
        strings = ss;
    }
    
    private final LocalSocket socket;
    final SqlScoutServer server;
    
    ServerState(final SqlScoutServer server, final LocalSocket socket) {
        super();
        this.server = server;
        this.socket = socket;
        if (ServerState.connectionCount != 0) {
            SqlScoutServer.counter++;
        }
    }
    
    @Override
    public void run() {
        // Snapshot, so the handshake and logging decisions stay the same for the whole exchange.
        final int connectionCount = ServerState.connectionCount;
        try {
            final DataInputStream in = new DataInputStream(this.socket.getInputStream());
            final DataOutputStream out = new DataOutputStream(this.socket.getOutputStream());
            try {
                // readLong takes eight bytes in big-endian order; a stream that ends first throws
                // EOFException, an IOException caught below.
                final long verificationCode = in.readLong();
                if (connectionCount == 0) {
                    if (verificationCode != 215861493890L) {
                        // Example: a client that sends 255 gets the hex text ff in the message;
                        // the return still runs the finally block.
                        Log.w(ServerState.strings[0], String.format(ServerState.strings[4], Long.toHexString(verificationCode)));
                        return;
                    }
                    // Acknowledge a valid handshake
                    out.writeInt(6);
                }
                // readUTF expects a two-byte length followed by modified UTF-8 bytes, the same
                // format writeUTF sends back.
                final String input = in.readUTF();
                System.out.println(input);
                final String result = SqlScoutServer.handleRequest(this.server, input);
                out.writeUTF(result);
            }
            finally {
                // Closing here also covers the early return after a wrong code, so neither stream
                // is left open.
                SqlScoutServer.closeResources(new Closeable[]{in, out});
            }
        }
        catch (final IOException ex) {
            final boolean loggable = Log.isLoggable(ServerState.strings[1], Log.INFO);
            if (connectionCount == 0 && loggable) {
                Log.i(ServerState.strings[2], ServerState.strings[3], ex);
            }
        }
    }
}
