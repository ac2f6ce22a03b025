/*
 * Creates a database holding a note table, starts SqlScoutServer on the socket name "example",
 * then plays the client over a LocalSocket in a fixed order: verification code out, int
 * acknowledgement in, one request out, one reply in. Each read blocks until the server has
 * written.
 */
package com.welsalio.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts the server over its database; a desktop client connects, is acknowledged and sends a request. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // the app's part
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = context.openOrCreateDatabase("example.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS note (id INTEGER PRIMARY KEY, text TEXT)");
        // Closed before the server starts, so example.db already exists on disk when the request
        // names it.
        db.close();
        SqlScoutServer.create(context, "example");

        // the desktop client's part
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress("example"));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Must equal the server's code; the wrong-code test shows that any other value closes the
        // connection with no acknowledgement.
        out.writeLong(215861493890L);
        System.out.println("acknowledgement: " + in.readInt());
        out.writeUTF("<request><command>2</command><database><![CDATA[example.db]]></database></request>");
        System.out.println("reply: \"" + in.readUTF() + "\"");
        socket.close();
    }
}
