// Stand-in for a Vertica server (not the product): the requests answered before Startup (TLS, load balancing).
package standin;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** SSLRequest ('S' and a server-side TLS socket when a key store is set, else 'N') and the load-balance answer. */
final class Tls
{
    static final int SSL_REQUEST = 80877103;
    private static final AtomicInteger TURN = new AtomicInteger();

    private Tls()
    {
    }

    /** The server socket factory of the key store (JKS or PKCS12). */
    static SSLSocketFactory factory(String path, String password) throws IOException
    {
        try (InputStream in = new FileInputStream(path))
        {
            char[] pw = password.toCharArray();
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("bad key store " + path + ": " + e, e);
        }
    }

    /**
     * Answers an SSLRequest or a load-balance request on a plain socket.
     *
     * @return the TLS socket once the handshake is done, or null when the session stays as it is
     */
    static SSLSocket answer(VerticaStandIn server, Socket socket, int code, DataOutputStream out) throws IOException
    {
        if (code == SSL_REQUEST && server.m_tls != null)
        {
            out.writeByte('S');
            out.flush();
            SSLSocket tls = (SSLSocket) server.m_tls.createSocket(socket, null, socket.getPort(), true);
            tls.setUseClientMode(false);
            tls.startHandshake();
            return tls;
        }
        int nodes = server.nodes();
        if (code == SSL_REQUEST || !server.m_balance || nodes < 2)
        {
            out.writeByte('N');
            out.flush();
            return null;
        }
        int to = (server.node(socket) + 1 + Math.floorMod(TURN.getAndIncrement(), nodes - 1)) % nodes;
        byte[] host = server.addresses().split(",")[to].getBytes(StandardCharsets.UTF_8);
        out.writeByte('Y');
        out.writeInt(9 + host.length);
        out.writeInt(server.port(to));
        out.write(host);
        out.writeByte(0);
        out.flush();
        return null;
    }

    /** Live sessions on node n (0-based), or only those over TLS. */
    static int sessions(VerticaStandIn server, int node, boolean tlsOnly)
    {
        int n = 0;
        for (Session s : server.m_sessions.values())
        {
            if (server.node(s.m_socket) == node && (!tlsOnly || s.m_tls))
            {
                n++;
            }
        }
        return n;
    }
}
