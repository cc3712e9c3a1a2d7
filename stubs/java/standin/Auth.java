// Stand-in for a Vertica server (not the product): OAuth and Kerberos logins, and the OAuth token service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Logins of users set to oauth (Authentication 12, answered with an unexpired access token this token service
 * issued) and gss (Authentication 7/8 with a GSS acceptor holding the keys of --keytab for --service-principal),
 * and the token service (--oauth-port, 0 = free port): the refresh-token grant at /token, accepting refresh
 * tokens it issued or given by --oauth-refresh-token, and the discovery document at
 * /.well-known/openid-configuration.
 */
public final class Auth
{
    /** The Vertica error code (SQLSTATE 28000) of a refused OAuth access token. */
    static final int OAUTH_REFUSED = 5905;
    private static final int LIFETIME = 3600;

    private final Map<String, Long> m_access = new ConcurrentHashMap<>();
    private final Set<String> m_refresh = ConcurrentHashMap.newKeySet();
    private int m_port = -1;
    private String m_keytab;
    private String m_principal;
    private GSSCredential m_credential;
    private HttpServer m_http;

    void option(String name, String value)
    {
        switch (name)
        {
            case "--oauth-port": m_port = Integer.parseInt(value); break;
            case "--oauth-refresh-token": m_refresh.add(value); break;
            case "--keytab": m_keytab = value; break;
            default: m_principal = value; break;
        }
    }

    void start() throws IOException
    {
        if (m_port < 0)
        {
            return;
        }
        m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_port), 0);
        m_http.createContext("/token", this::token);
        // The discovery document holds only token_endpoint, while OpenID Connect Discovery also
        // requires issuer, authorization_endpoint, jwks_uri and further fields.
        m_http.createContext("/.well-known/openid-configuration",
            x -> reply(x, 200, "{\"token_endpoint\":\"" + tokenUrl() + "\"}"));
        m_http.start();
    }

    void stop()
    {
        if (m_http != null)
        {
            m_http.stop(0);
        }
    }

    public String tokenUrl()
    {
        return "http://127.0.0.1:" + m_http.getAddress().getPort() + "/token";
    }

    public String discoveryUrl()
    {
        return tokenUrl().replace("/token", "/.well-known/openid-configuration");
    }

    /** Issues an access token valid for the given seconds (0 or less: already expired). */
    public String accessToken(long seconds)
    {
        String token = newToken();
        m_access.put(token, System.currentTimeMillis() + seconds * 1000);
        return token;
    }

    /** Issues a refresh token the token service accepts. */
    public String refreshToken()
    {
        String token = newToken();
        m_refresh.add(token);
        return token;
    }

    private static String newToken()
    {
        byte[] b = new byte[16];
        ThreadLocalRandom.current().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void token(HttpExchange x) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // Every refusal answers invalid_grant, where RFC 6749 uses unsupported_grant_type for
        // another grant type and invalid_request or invalid_client for a missing client_id;
        // client_secret and scope are not checked.
        if (!"refresh_token".equals(form.get("grant_type")) || !m_refresh.contains(form.getOrDefault("refresh_token", ""))
            || form.getOrDefault("client_id", "").isEmpty())
        {
            reply(x, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        // The answer carries only access_token, without the token_type that RFC 6749 requires or
        // the expires_in it recommends; the token expires after LIFETIME seconds (3600) and no new
        // refresh token is issued.
        reply(x, 200, "{\"access_token\":\"" + accessToken(LIFETIME) + "\"}");
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException
    {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Whether the login method of a user is one of these. */
    static boolean handles(String method)
    {
        return method.equalsIgnoreCase("oauth") || method.equalsIgnoreCase("gss");
    }

    /** Runs the oauth or gss login of a user; false, after an ErrorResponse, when refused. */
    boolean login(Session s, String user, String method) throws IOException
    {
        if (method.equalsIgnoreCase("oauth"))
        {
            s.msg('R').i32(12).send();
            s.m_out.flush();
            Session.In answer = s.read();
            Long expiry = answer.m_type == 'p' ? m_access.get(answer.str()) : null;
            return expiry != null && expiry > System.currentTimeMillis()
                || s.refuse(OAUTH_REFUSED, "Invalid or expired OAuth access token");
        }
        String error;
        try
        {
            GSSContext context = GSSManager.getInstance().createContext(credential());
            s.msg('R').i32(7).send();
            while (!context.isEstablished())
            {
                s.m_out.flush();
                Session.In answer = s.read();
                if (answer.m_type != 'p')
                {
                    return s.refuse(3781, "Expected a GSS token");
                }
                byte[] token = context.acceptSecContext(answer.m_buf.array(), 0, answer.m_buf.limit());
                if (token != null && token.length > 0)
                {
                    s.msg('R').i32(8).bytes(token).send();
                }
            }
            String name = context.getSrcName().toString();
            if (name.equals(user) || name.startsWith(user + "@"))
            {
                return true;
            }
            error = "Kerberos principal " + name + " is not user " + user;
        }
        catch (GSSException | LoginException | PrivilegedActionException e)
        {
            error = "Kerberos login failed: " + (e.getCause() != null ? e.getCause() : e).getMessage();
        }
        return s.refuse(3781, error);
    }

    @SuppressWarnings("removal")
    private synchronized GSSCredential credential() throws LoginException, PrivilegedActionException
    {
        if (m_credential == null)
        {
            Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", m_keytab, "principal", m_principal,
                "storeKey", "true", "isInitiator", "false", "doNotPrompt", "true");
            LoginContext login = new LoginContext("standin", new Subject(), null, new Configuration()
            {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
                }
            });
            login.login();
            m_credential = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () ->
                GSSManager.getInstance().createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                    new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
        }
        return m_credential;
    }
}
