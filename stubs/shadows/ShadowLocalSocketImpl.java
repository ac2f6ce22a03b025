/*
 * Stand-in for Android's local sockets, which Robolectric does not give: a Robolectric shadow of
 * the hidden class android.net.LocalSocketImpl, behind LocalServerSocket and LocalSocket, doing
 * their work on Java's own Unix domain sockets, with a socket file in the temp folder for each
 * name. Registered for every Robolectric run in robolectric.properties.
 */
package shadows;

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private UnixDomainSocketAddress address;
    private ServerSocketChannel serverChannel;
    private SocketChannel channel;

    private static UnixDomainSocketAddress addressOf(LocalSocketAddress endpoint) {
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), endpoint.getName() + ".sock"));
    }

    @Implementation
    protected void create(int sockType) {
        // the channel is opened by listen or connect, once it is known which one it is
    }

    /**
     * In this stub every name becomes a file in the temp folder, whatever its namespace. Android
     * puts a plain name in the abstract namespace, with no file.
     */
    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        address = addressOf(endpoint);
        Files.deleteIfExists(address.getPath());
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        serverChannel.bind(address, backlog);
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(socket);
        accepted.channel = serverChannel.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        channel = SocketChannel.open(addressOf(endpoint));
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (serverChannel != null) {
            serverChannel.close();
        }
        if (channel != null) {
            channel.close();
        }
    }
}
