/*
 * Runs a thread that takes connections from the server's local socket and starts a ServerState
 * thread for each one. It reads the static ServerState.connectionCount once at start; while that
 * value is zero it keeps accepting, and with any other value it handles at most one accept. When
 * the count is zero, an accept failure is logged at info level, and on exit the server's socket is
 * closed and then set to null in the server.
 */
package com.welsalio.sql;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;

class ConnectionAcceptor extends Thread {
	
	/**
	 * Log tags and messages, built once at class load by XOR of each char with a key repeating
	 * every five positions; run reads indexes 0 to 5.
	 */
	private static final String[] strings;
	
	static {
		String[] ss = new String[6];
		String[] encoded = {"", "", "", "", "", ""};
		for (int i = 0; i < encoded.length; i++) {
			char[] cs = encoded[i].toCharArray();
			int n = 0;
			// XOR with a repeating 5-char key
			while (n < cs.length) {
				int n4;
				switch (n % 5) {
				case 0: {
					n4 = 25;
					break;
				}
				case 1: {
					n4 = 52;
					break;
				}
				case 2: {
					n4 = 97;
					break;
				}
				case 3: {
					n4 = 122;
					break;
				}
				default: {
					n4 = 114;
					break;
				}
				}
				cs[n] = (char)(cs[n] ^ n4);
				++n;
			}
			ss[i] = new String(cs).intern();
		}
		strings = ss;
	}

	final SqlScoutServer server;
	
	private ConnectionAcceptor(SqlScoutServer server) {
		super();
		this.server = server;
	}

	@Override
	public void run() {
		// Read once, so every check in this run sees the same value even if the static field
		// changes meanwhile.
		final int connectionCount = ServerState.connectionCount;
		try {
			do {
				final LocalServerSocket serverSocket = SqlScoutServer.getServerSocket(this.server);
				if (serverSocket == null && connectionCount == 0) {
					break;
				}
				// Blocks until a client connects; the socket goes to a new thread so this loop can
				// return to accept at once.
				final LocalSocket localSocket = serverSocket.accept();
				final boolean loggable = Log.isLoggable(ConnectionAcceptor.strings[5], Log.INFO);
				if (connectionCount == 0 && loggable) {
					Log.i(ConnectionAcceptor.strings[0], ConnectionAcceptor.strings[4]);
				}
				new ServerState(this.server, localSocket).start();
			}
			while (connectionCount == 0);
		}
		catch (final IOException e) {
			final boolean loggable = Log.isLoggable(ConnectionAcceptor.strings[3], Log.INFO);
			if (connectionCount == 0 && loggable) {
				Log.i(ConnectionAcceptor.strings[2], ConnectionAcceptor.strings[1], e);
			}
		}
		finally {
			// The socket is read again here; if close throws, the failure is ignored and the
			// server's field is left set.
			final LocalServerSocket serverSocket = SqlScoutServer.getServerSocket(this.server);
			if (connectionCount == 0 && serverSocket != null) {
				try {
					serverSocket.close();
					SqlScoutServer.setServerSocket(this.server, null);
				}
				catch (IOException ignored) {}
			}
		}
	}
	
	/**
	 * Package callers reach the private constructor through this overload, which ignores the tag
	 * and delegates.
	 */
	ConnectionAcceptor(final SqlScoutServer sqlScoutServer, final AccessTag accessTag) {
		this(sqlScoutServer);
	}
}
