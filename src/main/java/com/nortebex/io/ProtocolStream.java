package com.nortebex.io;

import com.nortebex.core.AddressElement;
import com.nortebex.core.VConnection;
import com.nortebex.core.VConnectionPropertyValue;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.security.TLSMode;
import com.nortebex.security.VerticaHostnameVerifier;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.WarningCode;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.ServerErrorData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The session with one server: opens the socket, logs in, sends request messages and reads response messages.
 * Notices go to the warning listener and ParameterStatus messages to the connection as they arrive; an
 * ErrorResponse becomes the connection's current server error. Messages read ahead can be put back (read again
 * first, last in first out) or deferred (read after those, first in first out).
 */
public class ProtocolStream {
   /**
    * Sent by sendUntyped and cancelCurrentStatement as the int after the length, in place of a
    * message type byte.
    */
   private static final int CANCEL_REQUEST_CODE = 80877102;
   private static final int SSL_REQUEST_CODE = 80877103;
   private static final int LOAD_BALANCE_REQUEST_CODE = 80936960;
   // tlsmode=require and prefer encrypt without checking the server certificate
   private static final TrustManager TRUST_ALL = new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   };

   private final VConnection m_conn;
   private final DSILogger m_log;
   /**
    * Volatile because cancelCurrentStatement and close read it without locking, and useSocket
    * replaces it when TLS starts.
    */
   private volatile Socket m_socket;
   private DataInputStream m_in;
   private OutputStream m_out;
   private boolean m_unflushed;
   private volatile boolean m_closed;
   private boolean m_openChecking;
   private IWarningListener m_warningListener;
   private final ArrayDeque<ResponseMessage> m_putBack = new ArrayDeque<ResponseMessage>();
   private final ArrayDeque<ResponseMessage> m_deferred = new ArrayDeque<ResponseMessage>();
   // ReadyForQuery messages still to come: one per Query and per Sync sent
   private final AtomicInteger m_pendingReady = new AtomicInteger();
   private int m_processId;
   private int m_cancelKey;
   // Batch rows of the current COPY: sent in earlier batches, and sent since the last ServerEndOfBatch
   private long m_copyRowBase;
   private long m_batchRows;
   // Login state: an OAuth token was sent; the Kerberos subject and GSS context of a GSS login
   private boolean m_oauthSent;
   private Subject m_subject;
   private GSSContext m_gss;

   public ProtocolStream(VConnection conn) {
      m_conn = conn;
      m_log = conn.getConnectionLog();
   }

   /**
    * Connects to the next address of the connection's AddressList, follows the load-balance answer when
    * connectionloadbalance is set, negotiates TLS as the TLSMode asks and logs in.
    *
    * @throws IOException if the socket cannot be opened (the address is reported as failed) or TLS fails
    */
   public void initSession(String password) throws IOException, ErrorException {
      LogUtilities.logFunctionEntrance(m_log);
      AddressElement address = m_conn.getAddressList().getNext();
      if (address == null) {
         throw new UnknownHostException("No usable address for " + m_conn.getHost());
      }
      openSocket(address);
      try {
         if (m_conn.getConnectionLoadBalance()) {
            AddressElement target = requestLoadBalance();
            if (target != null) {
               // The first socket is closed before the redirect. The target is used as given and
               // is not asked to load-balance again.
               m_socket.close();
               openSocket(address = target);
            }
         }
         if (m_conn.getTLSMode() != TLSMode.DISABLE) {
            // TLS, and the verify-full host check, get the address's IP string, not the host name.
            startTls(address.getIPAddrStr());
         }
         // A null password is sent as empty, so the digest and cleartext answers never see null.
         login(password == null ? "" : password);
      } catch (IOException | ErrorException | RuntimeException e) {
         // Any failure closes the half-open session before rethrowing. m_closed stays true
         // afterwards, so this stream is not reused.
         close();
         throw e;
      }
   }

   private void openSocket(AddressElement address) throws IOException, ErrorException {
      // loginnetworktimeout is in seconds; 5 gives 5000 ms. A negative value becomes 0, which
      // means no limit for connect and for reads.
      int timeout = Math.max(m_conn.getLoginNetworkTimeout(), 0) * 1000;
      Socket socket = createSocketFactory().createSocket();
      try {
         LogUtilities.logInfo("Connecting to " + address.getInetAddr() + ":" + address.getPort(), m_log);
         socket.connect(new InetSocketAddress(address.getInetAddr(), address.getPort()), timeout);
         socket.setTcpNoDelay(true);
         // Reads during login use the login timeout; login replaces it with networktimeout at
         // ReadyForQuery.
         socket.setSoTimeout(timeout);
      } catch (IOException e) {
         // Only connect failures are reported to the address list; TLS or login failures on this
         // address are not.
         m_conn.getAddressList().reportSocketFailure(address);
         socket.close();
         throw e;
      }
      useSocket(socket);
   }

   private void useSocket(Socket socket) throws IOException {
      m_socket = socket;
      // A non-positive networkbuffersize falls back to the default. Bytes still buffered in the
      // previous streams are not carried over to the new ones.
      int bufferSize = m_conn.getNetworkBufferSize() > 0 ? m_conn.getNetworkBufferSize()
         : VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE;
      m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), bufferSize));
      m_out = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
   }

   private SocketFactory createSocketFactory() throws ClientErrorException {
      String name = m_conn.getSocketFactoryName();
      return name == null || name.isEmpty() ? SocketFactory.getDefault() : instantiate(name, SocketFactory.class);
   }

   private static <T> T instantiate(String name, Class<T> type) throws ClientErrorException {
      try {
         // The class needs a no-argument constructor, and must be a subtype of type or the cast
         // fails.
         return type.cast(Class.forName(name).getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException | ClassCastException e) {
         // Only the cause's text is kept; the original exception is not attached.
         throw new ClientErrorException("Could not create the " + type.getSimpleName() + " " + name + ": " + e);
      }
   }

   /**
    * An untyped message has no type byte: its length of 8 counts itself and the code. The answer
    * is one byte, or -1 at end of stream.
    */
   private int sendUntyped(int code) throws IOException {
      DataOutputStream out = new DataOutputStream(m_out);
      out.writeInt(8);
      out.writeInt(code);
      out.flush();
      return m_in.read();
   }

   // The node the server sends this client to, or null to stay
   private AddressElement requestLoadBalance() throws IOException {
      int answer = sendUntyped(LOAD_BALANCE_REQUEST_CODE);
      if (answer == 'N') {
         return null;
      }
      if (answer != 'Y') {
         // Also reached at end of stream, where answer is -1.
         throw new IOException("Unexpected answer " + answer + " to the load balance request");
      }
      // The length counts its own 4 bytes. The body is a 4-byte port, the host bytes and one
      // trailing byte, hence length - 5. For host "db1" the body is 8 bytes and the length field
      // is 12.
      byte[] body = new byte[m_in.readInt() - 4];
      m_in.readFully(body);
      int port = ByteBuffer.wrap(body).getInt();
      String host = new String(body, 4, body.length - 5, StandardCharsets.UTF_8);
      LogUtilities.logInfo("Load balancing redirects to " + host + ":" + port, m_log);
      // Resolving the host can throw UnknownHostException, an IOException, which makes initSession
      // close the session.
      return new AddressElement(host, InetAddress.getByName(host), port);
   }

   private void startTls(String host) throws IOException, ErrorException {
      TLSMode mode = m_conn.getTLSMode();
      int answer = sendUntyped(SSL_REQUEST_CODE);
      if (answer != 'S') {
         // 'N' is accepted only when the mode does not require encryption. Any other byte always
         // fails.
         if (answer == 'N' && !mode.requireEncryption()) {
            LogUtilities.logInfo("The server does not offer TLS; continuing without", m_log);
            return;
         }
         throw new SSLException("The server does not offer TLS, which tlsmode=" + mode + " requires");
      }
      SSLSocketFactory factory;
      String name = m_conn.getSSLSocketFactoryName();
      if (name != null && !name.isEmpty()) {
         factory = instantiate(name, SSLSocketFactory.class);
      } else {
         try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Only verify-ca and verify-full check the server certificate against the trust store;
            // a named SSL socket factory bypasses this choice altogether.
            context.init(m_conn.m_keyStore.getKeyManagers(), mode == TLSMode.VERIFY_CA || mode == TLSMode.VERIFY_FULL
               ? m_conn.m_trustStore.getTrustManagers() : new TrustManager[] {TRUST_ALL}, null);
            factory = context.getSocketFactory();
         } catch (GeneralSecurityException e) {
            throw new SSLException("Could not set up TLS: " + e.getMessage(), e);
         }
      }
      // TLS is layered over the connected socket. autoClose true makes closing the TLS socket also
      // close the plain one.
      SSLSocket socket = (SSLSocket)factory.createSocket(m_socket, host, m_socket.getPort(), true);
      socket.setUseClientMode(true);
      socket.startHandshake();
      // The host name is checked only after a completed handshake, and only in verify-full. On a
      // mismatch the socket is closed before throwing.
      if (mode == TLSMode.VERIFY_FULL) {
         String verifierName = m_conn.getHostnameVerifier();
         HostnameVerifier verifier = verifierName == null || verifierName.isEmpty() ? new VerticaHostnameVerifier()
            : instantiate(verifierName, HostnameVerifier.class);
         if (!verifier.verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("The server certificate does not match the host name " + host);
         }
      }
      LogUtilities.logInfo("TLS session started: " + socket.getSession().getProtocol(), m_log);
      useSocket(socket);
   }

   private void login(String password) throws IOException, ErrorException {
      // LinkedHashMap keeps the startup parameters in the order they are put.
      Map<String, String> params = new LinkedHashMap<String, String>();
      params.put("user", nonNull(m_conn.getUser()));
      params.put("database", nonNull(m_conn.getDatabaseName()));
      params.put("client_label", nonNull(m_conn.getSessionLabel()));
      params.put("protocol_version", Integer.toString(m_conn.getFixedProtocolVersion()));
      // The server starts with autocommit off; the connection turns it on with SET when asked to.
      params.put("autocommit", "off");
      if (m_conn.getMarsEnabled()) {
         params.put("mars", "on");
      }
      params.put("client_type", "JDBC");
      // The startup message owes one ReadyForQuery. set, not increment, drops any count left over.
      m_pendingReady.set(1);
      sendMessage(new StartupRequestMessage(params));
      while (true) {
         // nextMessage, not readMessage: notices and parameter status are still handled, and a
         // login error is recorded by loginError instead.
         ResponseMessage msg = nextMessage();
         switch (msg.getType()) {
            case Authentication:
               answerAuthentication((AuthenticationResponseMessage)msg, password);
               break;
            case BackendKeyData:
               m_processId = ((BackendKeyDataResponseMessage)msg).getProcessId();
               m_cancelKey = ((BackendKeyDataResponseMessage)msg).getKey();
               break;
            case ReadyForQuery:
               m_conn.setServerTxnState(((ReadyForQueryResponseMessage)msg).getTxnState(), false, false);
               // networktimeout is already in milliseconds and is not scaled like the login
               // timeout; a negative value means no limit.
               m_socket.setSoTimeout(Math.max(m_conn.getNetworkTimeout(), 0));
               LogUtilities.logInfo("Session started, backend process " + m_processId, m_log);
               return;
            case Error:
               throw loginError(((ErrorResponseMessage)msg).getErrorData());
            default:
               throw new ClientErrorException("Unexpected message during login: " + msg.getType());
         }
      }
   }

   private void answerAuthentication(AuthenticationResponseMessage msg, String password) throws ErrorException {
      switch (msg.getCode()) {
         case AuthenticationResponseMessage.AUTH_OK:
            break;
         case AuthenticationResponseMessage.AUTH_CLEARTEXT:
            sendMessage(new PasswordRequestMessage(password));
            break;
         case AuthenticationResponseMessage.AUTH_MD5:
         case AuthenticationResponseMessage.AUTH_SHA512:
            // Both algorithms use two rounds: inner = hex(digest(password + user)), and the answer
            // is the name plus hex(digest(inner + salt)). MD5 gives "md5" and 32 hex digits;
            // SHA-512 gives "sha512" and 128.
            String algorithm = msg.getCode() == AuthenticationResponseMessage.AUTH_MD5 ? "MD5" : "SHA-512";
            String inner = digestHex(algorithm, password.getBytes(StandardCharsets.UTF_8),
               nonNull(m_conn.getUser()).getBytes(StandardCharsets.UTF_8));
            sendMessage(new PasswordRequestMessage(algorithm.replace("-", "").toLowerCase()
               + digestHex(algorithm, inner.getBytes(StandardCharsets.US_ASCII), msg.getData())));
            break;
         case AuthenticationResponseMessage.AUTH_GSS:
         case AuthenticationResponseMessage.AUTH_GSS_CONTINUE:
            // The first GSS round starts from an empty input token; later rounds pass the server's
            // data.
            byte[] token = gssToken(msg.getCode() == AuthenticationResponseMessage.AUTH_GSS ? new byte[0]
               : msg.getData());
            // A null or empty token means there is nothing to send this round.
            if (token != null && token.length > 0) {
               sendMessage(new RequestMessage(MessageType.Password) {
                  @Override
                  protected void writeBody(DataOutputStream body) throws IOException {
                     body.write(token);
                  }
               });
            }
            break;
         case AuthenticationResponseMessage.AUTH_OAUTH:
            m_oauthSent = true;
            sendMessage(new PasswordRequestMessage(nonNull(m_conn.getOAuthAccessToken())));
            break;
         default:
            throw new ClientErrorException("Unsupported authentication request " + msg.getCode());
      }
      // A no-op when nothing was sent (AUTH_OK, or an empty GSS token), since nothing is left
      // unflushed.
      flush();
   }

   /**
    * The next client token of a Kerberos login: logs in under the JAAS entry jaasconfigname on the first call,
    * then runs the GSS context for kerberosservicename@kerberoshostname as that subject.
    */
   @SuppressWarnings("removal")
   private byte[] gssToken(byte[] in) throws ErrorException {
      try {
         // The JAAS login and the GSS context are made once per stream and reused for every
         // continue round.
         if (m_gss == null) {
            LoginContext login = new LoginContext(m_conn.getJAASConfigName());
            login.login();
            m_subject = login.getSubject();
            GSSManager manager = GSSManager.getInstance();
            GSSName service = manager.createName(m_conn.getKerberosServiceName() + "@" + m_conn.getKerberosHostName(),
               GSSName.NT_HOSTBASED_SERVICE);
            m_gss = manager.createContext(service, new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
            m_gss.requestMutualAuth(true);
         }
         // Runs as the logged-in subject so its Kerberos credentials are used. Subject.doAs is
         // marked for removal, hence the SuppressWarnings.
         return Subject.doAs(m_subject, (PrivilegedExceptionAction<byte[]>)() -> m_gss.initSecContext(in, 0, in.length));
      } catch (LoginException | GSSException | PrivilegedActionException e) {
         // The GSS failure is wrapped in a PrivilegedActionException; report the failure itself.
         Throwable cause = e instanceof PrivilegedActionException ? e.getCause() : e;
         ClientErrorException ex = new ClientErrorException("Kerberos login failed: " + cause.getMessage());
         ex.initCause(cause);
         throw ex;
      }
   }

   private static String digestHex(String algorithm, byte[] first, byte[] second) throws ClientErrorException {
      try {
         MessageDigest md = MessageDigest.getInstance(algorithm);
         md.update(first);
         md.update(second);
         return HexFormat.of().formatHex(md.digest());
      } catch (NoSuchAlgorithmException e) {
         throw new ClientErrorException(algorithm + " is not available: " + e.getMessage());
      }
   }

   private ErrorException loginError(ServerErrorData data) {
      m_conn.setCurrentServerErrorData(data);
      int code = data.getErrorCode();
      // This must come before the generic "28" check below, which would otherwise turn a rejected
      // OAuth token into a BadAuthException.
      if (m_oauthSent && "28000".equals(data.getSQLState())) {
         return new InvalidAuthorizationException(data.getSQLState(), code, data.getMessage());
      }
      if (code == VConnection.INVALID_USERNAME_OR_PASSWORD || code == VConnection.AUTH_FAILED
         || code == VConnection.MISSING_USERNAME_FIELD || data.getSQLState().startsWith("28")) {
         return new BadAuthException(data.getSQLState(), code, data.getMessage());
      }
      return data.buildException();
   }

   private static String nonNull(String s) {
      return s == null ? "" : s;
   }

   /**
    * Sends a message (buffered until flush or the next read).
    */
   public void sendMessage(RequestMessage msg) throws ErrorException {
      checkOpen();
      try {
         msg.send(m_out);
         // Buffered only; m_unflushed lets flush skip the write when nothing new was sent.
         m_unflushed = true;
      } catch (IOException e) {
         throw communicationError(e);
      }
      MessageType type = msg.getType();
      // Each Query and Sync owes one ReadyForQuery; parse decrements the count as each one is
      // read.
      if (type == MessageType.Query || type == MessageType.Sync) {
         m_pendingReady.incrementAndGet();
      } else if (type == MessageType.CopyDone || type == MessageType.CopyError) {
         // Ending a COPY resets both counters, so the next COPY counts its rows from 0.
         m_copyRowBase = 0;
         m_batchRows = 0;
      } else if (msg instanceof CopyDataRequestMessage) {
         // Rows are counted when sent and moved into m_copyRowBase at the next ServerEndOfBatch.
         m_batchRows += ((CopyDataRequestMessage)msg).getRowCount();
      }
   }

   public void flush() throws ErrorException {
      if (m_unflushed) {
         checkOpen();
         try {
            m_out.flush();
            m_unflushed = false;
         } catch (IOException e) {
            throw communicationError(e);
         }
      }
   }

   /**
    * The next message: a put-back one, else a deferred one, else one read from the server (after flushing what
    * was sent).
    */
   public ResponseMessage readMessage() throws ErrorException {
      ResponseMessage msg = nextMessage();
      // Only readMessage records the current server error; internal reads through nextMessage do
      // not.
      if (msg.getType() == MessageType.Error) {
         m_conn.setCurrentServerErrorData(((ErrorResponseMessage)msg).getErrorData());
      }
      return msg;
   }

   private ResponseMessage nextMessage() throws ErrorException {
      // Put-back messages come first (last in, first out), then deferred ones (first in, first
      // out). After putBack(A), putBack(B) and add(C), the order is B, A, C.
      ResponseMessage msg = m_putBack.pollFirst();
      if (msg == null) {
         msg = m_deferred.pollFirst();
      }
      if (msg == null) {
         // Flushes before blocking on the server, so requests still buffered reach it first.
         flush();
         do {
            msg = readFromServer();
         } while (handleAsynchronous(msg));
      }
      return msg;
   }

   /**
    * Reads the next message of one of the given types. An Error not asked for is thrown as its exception; any
    * other unexpected message is an error.
    */
   public ResponseMessage readExpectedMessage(MessageType... types) throws ErrorException {
      ResponseMessage msg = readMessage();
      for (MessageType type : types) {
         if (msg.getType() == type) {
            return msg;
         }
      }
      if (msg.getType() == MessageType.Error) {
         // readMessage has already recorded this error as the current server error.
         throw ((ErrorResponseMessage)msg).getErrorData().buildException();
      }
      throw new ClientErrorException("Unexpected message " + msg.getType() + " from the server; expected "
         + Arrays.toString(types));
   }

   /** Unreads a message: it is read again before anything else. */
   public void putBack(ResponseMessage msg) {
      m_putBack.addFirst(msg);
   }

   /** Defers a message: it is read after the put-back ones, in the order deferred. */
   public void add(ResponseMessage msg) {
      m_deferred.addLast(msg);
   }

   /**
    * Brings the session back to idle: drops what was read ahead, sends Sync and reads up to the last
    * ReadyForQuery owed (one per Query and Sync sent).
    *
    * @return the ReadyForQuery message
    */
   public ResponseMessage resetProtocolState(String reason, boolean forceLog) throws ErrorException {
      if (forceLog) {
         LogUtilities.logInfo(reason, m_log);
      } else {
         LogUtilities.logDebug(reason, m_log);
      }
      // ReadyForQuery messages among the dropped ones were already counted off in parse, so they
      // are not owed again.
      m_putBack.clear();
      m_deferred.clear();
      sendMessage(new SyncRequestMessage());
      ResponseMessage msg;
      do {
         msg = nextMessage();
      } while (msg.getType() != MessageType.ReadyForQuery || m_pendingReady.get() > 0);
      return msg;
   }

   /**
    * Handles a WriteFile message while COPY data is being sent (called on a helper thread).
    *
    * @return 1 if a message was handled, 0 if nothing has arrived, -1 if a message that the reader must handle
    * was read (it is put back) or is waiting
    */
   public int expediteWriteFileMessage() throws ErrorException {
      // Queued messages belong to the reader, so the helper leaves them alone.
      if (!m_putBack.isEmpty() || !m_deferred.isEmpty()) {
         return -1;
      }
      try {
         // available() only shows that some bytes are there; readFromServer may still block for
         // the rest of the message.
         if (m_in.available() <= 0) {
            return 0;
         }
      } catch (IOException e) {
         throw communicationError(e);
      }
      ResponseMessage msg = readFromServer();
      if (handleAsynchronous(msg)) {
         return 1;
      }
      // WriteFile in the return-rejected format is left to the reader.
      if (msg.getType() == MessageType.WriteFile && !((WriteFileResponseMessage)msg).usingReturnRejectedFormat()) {
         ((WriteFileResponseMessage)msg).writeToDisk();
         return 1;
      }
      putBack(msg);
      return -1;
   }

   private ResponseMessage readFromServer() throws ErrorException {
      checkOpen();
      try {
         int type = m_in.read();
         if (type < 0) {
            throw new EOFException("The server closed the connection");
         }
         int len = m_in.readInt();
         // The length counts its own 4 bytes, so 4 means an empty body and anything smaller is
         // impossible.
         if (len < 4) {
            throw new IOException("Invalid message length " + len);
         }
         byte[] body = new byte[len - 4];
         m_in.readFully(body);
         return parse(type, ByteBuffer.wrap(body));
      } catch (IOException e) {
         throw communicationError(e);
      }
   }

   private ResponseMessage parse(int typeByte, ByteBuffer body) throws ErrorException {
      MessageType type = MessageType.fromServerByte(typeByte);
      if (type == null) {
         throw new ClientErrorException("Unknown message type '" + (char)typeByte + "' from the server");
      }
      try {
         switch (type) {
            case Authentication: return new AuthenticationResponseMessage(body);
            case ParameterStatus: return new ParameterStatusResponseMessage(body);
            case BackendKeyData: return new BackendKeyDataResponseMessage(body);
            case ReadyForQuery:
               // Clamped at 0, so a ReadyForQuery that was not counted cannot make the count
               // negative.
               m_pendingReady.updateAndGet(n -> Math.max(n - 1, 0));
               return new ReadyForQueryResponseMessage(body);
            case Error:
            case Notice: return new ErrorResponseMessage(type, body);
            case RowDescription: return new RowDescriptionResponseMessage(body);
            case DataRow: return new DataRowResponseMessage(body);
            case ParameterDescription: return new ParameterDescriptionResponseMessage(body);
            case VerifyFiles:
               // VerifyFiles starts a COPY, so both row counters start again from 0.
               m_copyRowBase = 0;
               m_batchRows = 0;
               return new VerifyFilesResponseMessage(body);
            case LoadFile: return new LoadFileResponseMessage(body);
            case WriteFile: return new WriteFileResponseMessage(body, m_copyRowBase);
            case ServerEndOfBatch:
               // After batches of 100 and 50 rows, each ended by ServerEndOfBatch, the base is 150
               // for the WriteFile messages that follow.
               m_copyRowBase += m_batchRows;
               m_batchRows = 0;
               return new CompletionResponseMessage(type);
            case MarsResponse: return new MarsResponseMessage(body);
            default: return new CompletionResponseMessage(type);
         }
      } catch (RuntimeException e) {
         // Any RuntimeException from a message constructor is reported as a client error naming
         // the type.
         throw new ClientErrorException("Malformed " + type + " message from the server: " + e);
      }
   }

   // Notices and ParameterStatus messages are handled where they arrive
   private boolean handleAsynchronous(ResponseMessage msg) {
      if (msg.getType() == MessageType.Notice) {
         String text = ((ErrorResponseMessage)msg).getErrorData().getMessage();
         // A listener set on this stream takes precedence over the connection's.
         IWarningListener listener = m_warningListener != null ? m_warningListener : m_conn.getWarningListener();
         LogUtilities.logInfo("Server notice: " + text, m_log);
         if (listener != null) {
            listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, text));
         }
         return true;
      }
      if (msg.getType() != MessageType.ParameterStatus) {
         return false;
      }
      String name = ((ParameterStatusResponseMessage)msg).getName();
      String value = ((ParameterStatusResponseMessage)msg).getValue();
      LogUtilities.logDebug("Parameter status " + name + " = " + value, m_log);
      try {
         if ("protocol_version".equals(name)) {
            m_conn.setEffectiveProtocolVersion(value);
         } else if ("server_version".equals(name)) {
            m_conn.setServerVersion(value);
         } else if ("standard_conforming_strings".equals(name)) {
            m_conn.setUseStandardConformingStrings("on".equalsIgnoreCase(value));
         } else if ("timezone".equals(name)) {
            m_conn.updateSessionTimezone(value);
         } else if ("MARS".equalsIgnoreCase(name)) {
            m_conn.setMarsEnabled("on".equalsIgnoreCase(value));
         }
      } catch (RuntimeException e) {
         // A bad value is only logged, so one parameter status cannot break the read loop.
         LogUtilities.logWarning("Could not apply parameter status " + name + " = " + value + ": " + e, m_log);
      }
      return true;
   }

   private ErrorException communicationError(IOException e) {
      // 08006 is the SQLSTATE for a connection failure; the IOException is kept as the cause.
      ErrorException ex = new ErrorException("08006", 0, "Communication with the server failed: " + e.getMessage());
      ex.initCause(e);
      return ex;
   }

   private void checkOpen() throws ErrorException {
      // Until enableOpenChecking is called nothing is checked here, and a closed socket surfaces
      // only as an IOException.
      if (m_openChecking && (m_closed || m_socket == null || m_socket.isClosed())) {
         throw new ErrorException("08003", 0, "The connection is closed");
      }
   }

   /** From now on, sending or reading on a closed session is an error. */
   public void enableOpenChecking() {
      m_openChecking = true;
   }

   /**
    * Asks the server, over a new socket to the same address, to cancel the statement running in this session.
    */
   public void cancelCurrentStatement() throws ErrorException {
      LogUtilities.logFunctionEntrance(m_log);
      // Read once, so a concurrent close or TLS switch cannot change the socket between the check
      // and its use.
      Socket session = m_socket;
      if (session == null || m_closed) {
         return;
      }
      try (Socket socket = createSocketFactory().createSocket()) {
         // Uses a new plain socket from the same factory to the current peer, which is the
         // redirect target after load balancing.
         socket.connect(new InetSocketAddress(session.getInetAddress(), session.getPort()),
            Math.max(m_conn.getLoginNetworkTimeout(), 0) * 1000);
         DataOutputStream out = new DataOutputStream(socket.getOutputStream());
         // 16 bytes: the length, the code, and the process id and key from BackendKeyData; both
         // are 0 until that message arrives.
         out.writeInt(16);
         out.writeInt(CANCEL_REQUEST_CODE);
         out.writeInt(m_processId);
         out.writeInt(m_cancelKey);
         // No answer is read; try-with-resources closes the socket once the request is flushed.
         out.flush();
      } catch (IOException e) {
         throw new ClientErrorException("Could not send the cancel request: " + e.getMessage());
      }
   }

   /** Sets the socket read timeout in milliseconds (0 = none). */
   public void setNetworkTimeout(int timeout) throws IOException {
      // In milliseconds, with 0 meaning no limit; does nothing before a socket is opened.
      if (m_socket != null) {
         m_socket.setSoTimeout(timeout);
      }
   }

   public void setWarningListener(IWarningListener listener) {
      m_warningListener = listener;
   }

   public void clearWarningListener() {
      m_warningListener = null;
   }

   /** Closes the socket. */
   public void close() {
      // Set first, so cancelCurrentStatement and, once enabled, checkOpen refuse at once even if
      // closing the socket fails.
      m_closed = true;
      Socket socket = m_socket;
      if (socket != null) {
         try {
            socket.close();
         } catch (IOException e) {
            LogUtilities.logDebug("Error closing the socket: " + e, m_log);
         }
      }
   }
}
