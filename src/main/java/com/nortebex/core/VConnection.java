package com.nortebex.core;

import com.nortebex.dataengine.SimpleQueryExecutor;
import com.nortebex.dataengine.VMetadataSource;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dataengine.VStreamQueryExecutor;
import com.nortebex.dsi.core.impl.DSIConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.ConnectionSetting;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.BadAttrValException;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.BadPropertyKeyException;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.io.CopyErrorRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.TerminateRequestMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.security.KeyStoreResolver;
import com.nortebex.security.TLSMode;
import com.nortebex.security.TrustStoreResolver;
import com.nortebex.support.LogLevel;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.WarningCode;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.FailedPropertiesReason;
import com.nortebex.support.exceptions.GeneralException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.support.exceptions.NonTransientConnectionException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.ClientException;
import com.nortebex.util.FeatureNotSupportedClientException;
import com.nortebex.util.Features;
import com.nortebex.util.LRSException;
import com.nortebex.util.LRSWork;
import com.nortebex.util.ProtocolUtils;
import com.nortebex.util.ServerErrorData;
import com.nortebex.util.TransactionStateException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VConnection extends DSIConnection {
   private static final int MAX_LABEL_LENGTH = 255;
   private static final String LOG_PREFIX_NAME = "vjdbc";
   private static final Properties s_buildProps;
   private static final ThreadLocal<SimpleDateFormat> LOG_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd_HH.mm.ss.SSSS"));
   private static final AtomicInteger s_connectionCounter = new AtomicInteger(0);
   public static final int AUTH_FAILED = 2248;
   public static final int INVALID_USERNAME_OR_PASSWORD = 3781;
   public static final int MISSING_USERNAME_FIELD = 4131;
   private OAuthConnection oauthConnection;
   // "UTF-8" if the platform supports it, otherwise null.
   public static final String VERTICA_CHARSET;
   public static final String DRIVER_FILENAME;
   private DSILogger m_log;
   private String m_logPackage;
   private String m_logPath;
   private ProtocolStream m_protocolStream;
   private SimpleQueryExecutor m_simpleQueryExecutor;
   private AtomicInteger m_statementCounter;
   // Connection Settings (from ConnSettingRequestMap)
   private String m_host;
   private String m_dbname;
   private String m_user;
   private TLSMode m_tlsMode;
   private String m_password;
   private int m_port;
   private String m_hostnameVerifier;
   public KeyStoreResolver m_keyStore;
   public TrustStoreResolver m_trustStore;
   public String m_sslSocketFactory;
   private int m_fixedProtocolVersion;
   private int m_loginTimeout;
   private int m_loginNetworkTimeout;
   private int m_loginNodeTimeout;
   private boolean m_isTimeout;
   private String m_socketFactoryName;
   private String m_sessionLabel;
   private boolean m_directBatchInsert;
   private long m_resultBufferSize;
   private boolean m_useThreePartNaming;
   private boolean m_stringBatchInsert;
   private boolean m_enableRoutableQueries;
   private boolean m_simpleQueriesOnly;
   private boolean m_failOnMultinodePlans;
   private int m_maxPooledConnections;
   private int m_maxPooledConnectionsPerNode;
   private int m_maxPooledConnectionUses;
   private int m_nodeDownWaitTime;
   private int m_metadataCacheLifetime;
   private String m_locale;
   private String m_sessionTimezone = "Not set";
   private String m_connSettingsSql;
   private boolean m_areLongStringEnabled = true;
   private String m_backupServerNode;
   private String[] m_backupNodes = null;
   private boolean m_connectionLoadBalance;
   private VConnectionPropertyValue.AddressFamilyPreference m_preferredAddressFamily;
   private boolean m_marsEnabled = false;
   private String m_jaasConfigName;
   private String m_kerberosServiceName;
   private String m_kerberosHostName;
   private String m_oauthAccessToken;
   private String m_oauthRefreshToken;
   private String m_oauthTokenUrl;
   private String m_oauthClientId;
   private String m_oauthClientSecret;
   private String m_oauthDiscoveryUrl;
   private String m_oauthScope;
   private String m_oauthJsonConfig;
   private boolean m_streamingBatchInsert = false;
   private boolean m_disableCopyLocal = false;
   private boolean m_binaryTransfer = true;
   private boolean m_requestComplexTypes = true;
   private int m_networkBufferSize;
   private int m_cancelKey;
   private int m_serverProcId;
   private String m_serverVersion = "00.00.0000";
   private int m_effectiveProtocolVersion;
   // Current status of the connection.
   private boolean m_inLRS;
   private List<LRSWork> m_lrsWorkQueue;
   private boolean m_isConnected;
   private boolean m_useStandardConformingStrings;
   private boolean m_useStrictCatalogFiltering;
   private boolean m_addTzToTimestampParameters;
   private boolean m_inTransactionAPICall;
   private boolean m_withinTransaction;
   private int m_networkTimeout;
   private char m_serverTransactionState;
   private VQueryExecutor m_currentCopyExecutor;
   private VResultSet m_currentOpenResult;
   private ServerErrorData m_currentServerError;
   private ServerErrorData m_lastServerError;
   private ReentrantLock m_connectionLock;
   private boolean m_interruptedSBI = false;
   private AddressList m_addressList;
   private VStatement m_currentOpenStatement;

   public String getHostnameVerifier() {
      return this.m_hostnameVerifier;
   }

   public String getKeyStorePath() {
      return this.m_keyStore.path;
   }

   public String getTrustStorePath() {
      return this.m_trustStore.path;
   }

   public String getSSLSocketFactoryName() {
      return this.m_sslSocketFactory;
   }

   public String getPassword() {
      return this.m_password;
   }

   public String getKeyStorePassword() {
      return this.m_keyStore.password;
   }

   public String getTrustStorePassword() {
      return this.m_trustStore.password;
   }

   public void lock() {
      this.m_connectionLock.lock();
   }

   public void unlock() {
      this.m_connectionLock.unlock();
   }

   protected VConnection(VEnvironment env) throws ErrorException {
      super(env);
      if (VERTICA_CHARSET == null) {
         throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_NO_UTF8.toString());
      } else {
         this.getConnectionLog();
         LogUtilities.logFunctionEntrance(this.m_log, env);
         this.m_simpleQueryExecutor = new SimpleQueryExecutor(this);
         this.m_statementCounter = new AtomicInteger();
         this.m_lrsWorkQueue = new ArrayList();
         this.m_connectionLock = new ReentrantLock(true);
         this.setEffectiveProtocolVersion("3.12");
      }
   }

   public void connectTask() throws BadAuthException, InvalidAuthorizationException, ErrorException {
      boolean retry = false;
      boolean oauthHasRetried = false;

      while(!retry) {
         try {
            this.connectNode();
            retry = true;
         } catch (BadAuthException e) {
            throw e;
         } catch (InvalidAuthorizationException e) {
            if (oauthHasRetried || this.oauthConnection == null) {
               throw e;
            }

            int serverCode = this.getCurrentServerErrorData().getErrorCode();
            if (serverCode == AUTH_FAILED || serverCode == INVALID_USERNAME_OR_PASSWORD || serverCode == MISSING_USERNAME_FIELD) {
               throw new ClientErrorException("Did not receive proper OAuth Authentication response from server. Please upgrade to the latest Vertica server for OAuth Support.");
            }

            oauthHasRetried = true;
            this.setOAuthAccessToken(this.oauthConnection.GetActiveToken());
         } catch (NonTransientConnectionException e) {
            throw e;
         } catch (ErrorException e) {
            if (this.m_addressList.isLastAddress() || this.m_isTimeout) {
               throw e;
            }
         }
      }

   }

   public void connectNode() throws BadAuthException, InvalidAuthorizationException, ErrorException {
      if (this.m_loginNodeTimeout <= 0) {
         this.connectNodeTask();
      } else {
         ExecutorService executor = Executors.newSingleThreadExecutor();
         Future<String> connectFuture = executor.submit(new Callable<String>() {
            public String call() throws BadAuthException, InvalidAuthorizationException, ErrorException {
               VConnection.this.connectNodeTask();
               return "Node Connected";
            }
         });

         try {
            connectFuture.get(this.m_loginNodeTimeout, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NonTransientConnectionException(DiagState.DIAG_CLIENT_CANT_CONNECT, 101, VMessageKey.ERROR_CONNECTION_FAILED.toString(), new String[]{this.getServer(), this.getPort() + "", "Failed to establish a session because the current thread is interrupted"}, e);
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof BadAuthException) {
               throw (BadAuthException)cause;
            } else if (cause instanceof ErrorException) {
               throw (ErrorException)cause;
            } else {
               throw new ErrorException(DiagState.DIAG_CLIENT_CANT_CONNECT, 101, "Unexpected error when connect to node", cause);
            }
         } catch (TimeoutException e) {
            LogUtilities.logError(e, this.m_log);
            this.m_protocolStream.close();
            throw new ErrorException(DiagState.DIAG_CLIENT_CANT_CONNECT, 101, "timeout when connect to node after " + this.m_loginNodeTimeout + " seconds");
         } finally {
            executor.shutdownNow();
         }
      }

   }

   public void connectNodeTask() throws BadAuthException, InvalidAuthorizationException, ErrorException {
      this.m_protocolStream = new ProtocolStream(this);

      try {
         this.m_protocolStream.initSession(this.m_password);
      } catch (IOException e) {
         String[] detailParams = new String[]{this.m_host, String.format("%d", this.m_port), e.getLocalizedMessage()};
         throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_CONNECTION_FAILED.toString(), detailParams);
      }
   }

   public void connect(ConnSettingRequestMap connSettings) throws BadAuthException, InvalidAuthorizationException, ErrorException {
       boolean connectionSucceeded = false;

       LogUtilities.logFunctionEntrance(this.m_log);

       try {
         this.loadPreConnectSettings(connSettings);
         LogUtilities.logInfo(String.format("Connecting as %s to %s on %s:%d", this.m_user, this.m_dbname, this.m_host, this.m_port), this.m_log);
         if (this.m_loginTimeout <= 0) {
           this.connectTask();
           this.m_isConnected = true;
         } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> connectFuture = executor.submit(new Callable<String>() {
               public String call() throws BadAuthException, InvalidAuthorizationException, ErrorException {
                  VConnection.this.connectTask();
                  VConnection.this.m_isConnected = true;
                  return "Connected!";
               }
            });

            try {
               connectFuture.get(this.m_loginTimeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               throw new NonTransientConnectionException(DiagState.DIAG_CLIENT_CANT_CONNECT, 101, VMessageKey.ERROR_CONNECTION_FAILED.toString(), new String[]{this.getServer(), this.getPort() + "", "Failed to establish a session because the current thread is interrupted"}, e);
            } catch (ExecutionException e) {
               Throwable cause = e.getCause();
               if (cause instanceof BadAuthException) {
                  throw (BadAuthException)cause;
               } else if (cause instanceof ErrorException) {
                  throw (ErrorException)cause;
               } else {
                  throw new ErrorException(DiagState.DIAG_CLIENT_CANT_CONNECT, 101, "Unexpected error during connect", cause);
               }
            } catch (TimeoutException e) {
               this.m_isTimeout = true;
               LogUtilities.logError(e, this.m_log);
               throw new NonTransientConnectionException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, 101, VMessageKey.ERROR_CONNECTION_FAILED.toString(), new String[]{this.getServer(), this.getPort() + "", "Failed to establish a session after " + this.m_loginTimeout + " seconds"}, e);
            } finally {
               executor.shutdownNow();
            }
         }

         this.loadPostConnectSettings(connSettings);
         this.setConnectionProperties();
         connectionSucceeded = true;
         this.m_protocolStream.enableOpenChecking();
      } finally {
         if (!connectionSucceeded) {
            this.close();
         } else {
            LogUtilities.logInfo("Connection is ready", this.m_log);
         }

      }

   }

   private void loadPreConnectSettings(ConnSettingRequestMap connSettings) throws GeneralException, BadAuthException, ClientErrorException {
      Variant prop = null;
      this.m_host = this.getRequiredSetting("host", connSettings).getString();
      prop = this.getOptionalSetting("database", connSettings);
      this.m_dbname = prop == null ? "" : prop.getString();


      Variant oauthPropAT = this.getOptionalSetting("oauthaccesstoken", connSettings);
      this.setOAuthAccessToken(oauthPropAT == null ? "" : oauthPropAT.getString());

      Variant oauthPropRT = this.getOptionalSetting("oauthrefreshtoken", connSettings);
      this.setOAuthRefreshToken(oauthPropRT == null ? "" : oauthPropRT.getString());

     Variant oauthPropTU = this.getOptionalSetting("oauthtokenurl", connSettings);
      this.setLegacyOAuthTokenUrl(oauthPropTU == null ? "" : oauthPropTU.getString());

      Variant oauthPropCI = this.getOptionalSetting("oauthclientid", connSettings);
      this.setLegacyOAuthClientId(oauthPropCI == null ? "" : oauthPropCI.getString());

      Variant oauthPropCS = this.getOptionalSetting("oauthclientsecret", connSettings);
      this.setLegacyOAuthClientSecret(oauthPropCS == null ? "" : oauthPropCS.getString());

      Variant oauthPropDU = this.getOptionalSetting("oauthdiscoveryurl", connSettings);
      this.setLegacyOAuthDiscoveryUrl(oauthPropDU == null ? "" : oauthPropDU.getString());

      Variant oauthPropSC = this.getOptionalSetting("oauthscope", connSettings);
      this.setLegacyOAuthScope(oauthPropSC == null ? "" : oauthPropSC.getString());

      Variant oauthPropJC = this.getOptionalSetting("oauthjsonconfig", connSettings);
      this.setOAuthJsonConfig(oauthPropJC == null ? "" : oauthPropJC.getString());
      if (oauthPropAT == null && oauthPropRT == null && oauthPropTU == null && oauthPropCI == null && oauthPropCS == null && oauthPropDU == null && oauthPropSC == null && oauthPropJC == null) {
         this.m_user = this.getRequiredSetting("user", connSettings).getString();
         this.m_password = this.getRequiredSetting("password", connSettings).getString();
      } else {
         prop = this.getOptionalSetting("user", connSettings);
         this.m_user = prop == null ? "" : prop.getString();
         prop = this.getOptionalSetting("password", connSettings);
         this.m_password = prop == null ? "" : prop.getString();
      }

      try {
         prop = this.getOptionalSetting("port", connSettings);
         this.m_port = prop == null ? VConnectionPropertyValue.DEFAULT_PORT : prop.getInt();
      } catch (UtilsException e) {
         this.m_port = VConnectionPropertyValue.DEFAULT_PORT;
         this.warnBadParameter("port", prop);
      }

      prop = this.getOptionalSetting("loglevel", connSettings);
      this.setLogLevel(prop == null ? VConnectionPropertyValue.DEFAULT_LOG_LEVEL.toString() : prop.getString());
      prop = this.getOptionalSetting("lognamespace", connSettings);
      this.setLogPackage(prop == null ? VConnectionPropertyValue.DEFAULT_LOG_NS : prop.getString());
      prop = this.getOptionalSetting("logpath", connSettings);
      this.setLogPath(prop == null ? VConnectionPropertyValue.DEFAULT_LOG_PATH : prop.getString());

      try {
         prop = this.getOptionalSetting("resultbuffersize", connSettings);
         this.setResultBufferSize(prop == null ? VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE : prop.getLong());
      } catch (GeneralException e) {
         this.setResultBufferSize(VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE);
         this.warnBadParameter("resultbuffersize", prop);
      } catch (UtilsException e) {
         this.setResultBufferSize(VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE);
         this.warnBadParameter("resultbuffersize", prop);
      }

      try {
         prop = this.getOptionalSetting("logintimeout", connSettings);
         this.setLoginTimeout(prop == null ? VConnectionPropertyValue.DEFAULT_LOGIN_TIMEOUT : prop.getInt());
      } catch (UtilsException e) {
         this.setLoginTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_TIMEOUT);
         this.warnBadParameter("logintimeout", prop);
      }

      try {
         prop = this.getOptionalSetting("loginnetworktimeout", connSettings);
         this.setLoginNetworkTimeout(prop == null ? VConnectionPropertyValue.DEFAULT_LOGIN_NETWORK_TIMEOUT : prop.getInt());
      } catch (UtilsException e) {
         this.setLoginNetworkTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_NETWORK_TIMEOUT);
         this.warnBadParameter("loginnetworktimeout", prop);
      }

      try {
         prop = this.getOptionalSetting("loginnodetimeout", connSettings);
         this.setLoginNodeTimeout(prop == null ? VConnectionPropertyValue.DEFAULT_LOGIN_NODE_TIMEOUT : prop.getInt());
      } catch (UtilsException e) {
         this.setLoginNodeTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_NODE_TIMEOUT);
         this.warnBadParameter("loginnodetimeout", prop);
      }

      prop = this.getOptionalSetting("protocol", connSettings);
      this.setFixedProtocolVersion(prop == null ? VConnectionPropertyValue.DEFAULT_PROTOCOL : prop.getString());
      prop = this.getOptionalSetting("socketfactoryname", connSettings);
      this.setSocketFactoryName(prop == null ? VConnectionPropertyValue.DEFAULT_SOCKET_FACTORY_NAME : prop.getString());
      prop = this.getOptionalSetting("sessionlabel", connSettings);
      this.setSessionLabel(prop == null ? "jdbc-" + VDriver.DRIVER_VERSION + "-" + UUID.randomUUID().toString() : prop.getString());
      prop = this.getOptionalSetting("directbatchinsert", connSettings);
      this.setDirectBatchInsert(prop == null ? VConnectionPropertyValue.DEFAULT_BI_DIRECT : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("stringbatchinsert", connSettings);
      this.setStringBatchInsert(prop == null ? VConnectionPropertyValue.DEFAULT_BI_STRING : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("strictcatalogfiltering", connSettings);
      this.setUseStrictCatalogFiltering(prop == null ? VConnectionPropertyValue.DEFAULT_STRICT_CATALOG_FILTERING : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("addtztotimestampparameters", connSettings);
      this.setAddTzToTimestampParameters(prop == null ? VConnectionPropertyValue.DEFAULT_ADD_TZ_TO_TIMESTAMP_PARAMETERS : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("ssl", connSettings);
      // If ssl is set, tlsMode will be TLSMode.VERIFY_CA when ssl=true
      // and TLSMode.DISABLE when ssl=false
      this.setTLSMode(prop == null ? VConnectionPropertyValue.DEFAULT_TLSMODE : (Boolean.parseBoolean(prop.getString()) ? TLSMode.VERIFY_CA : TLSMode.DISABLE));
      prop = this.getOptionalSetting("tlsmode", connSettings);
      if (prop != null) {
         this.setTLSMode(TLSMode.fromString(prop.getString()));
      }
      prop = this.getOptionalSetting("hostnameverifier", connSettings);
      this.m_hostnameVerifier = prop == null ? VConnectionPropertyValue.DEFAULT_HOST_NAME_VERIFIER : prop.getString();
      prop = this.getOptionalSetting("sslsocketfactoryname", connSettings);
      this.m_sslSocketFactory = prop == null ? VConnectionPropertyValue.DEFAULT_SSL_SOCKET_FACTORY_NAME : prop.getString();
      if (!"".equals(this.m_sslSocketFactory)) {
         LogUtilities.logInfo("Using custom SSLSocketFactory " + this.m_sslSocketFactory + "; keyStore & trustStore connection options will not take effect", this.m_log);
      }

      prop = this.getOptionalSetting("keystorepath", connSettings);
      if (prop == null) {
         this.m_keyStore= new KeyStoreResolver(this.m_log);
      } else {
         String path = prop.getString();
         LogUtilities.logInfo("Using a custom keystore: " + path, this.m_log);
         prop = this.getOptionalSetting("keystorepassword", connSettings);
         String password = prop == null ? "" : prop.getString();
         this.m_keyStore= new KeyStoreResolver(path, password, this.m_log);
      }


      prop = this.getOptionalSetting("truststorepath", connSettings);
      if (prop == null) {
         this.m_trustStore = new TrustStoreResolver(this.m_log);
      } else {
         String path = prop.getString();
         LogUtilities.logInfo("Using a custom truststore: " + path, this.m_log);
         prop = this.getOptionalSetting("truststorepassword", connSettings);
         String password = prop == null ? "" : prop.getString();
         this.m_trustStore = new TrustStoreResolver(path, password, this.m_log);
      }

      prop = this.getOptionalSetting("threepartnaming", connSettings);
      this.setUseThreePartNaming(prop == null ? VConnectionPropertyValue.DEFAULT_THREE_PART_NAMING : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("backupservernode", connSettings);
      this.setBackupServerNode(prop == null ? VConnectionPropertyValue.DEFAULT_BACKUP_SERVER_NODE : prop.getString());
      prop = this.getOptionalSetting("connectionloadbalance", connSettings);
      this.setConnectionLoadBalance(prop == null ? VConnectionPropertyValue.DEFAULT_CONNECTION_LOAD_BALANCE : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("jaasconfigname", connSettings);
      this.setJAASConfigName(prop == null ? VConnectionPropertyValue.DEFAULT_JAAS_CONFIG_NAME : prop.getString());
      prop = this.getOptionalSetting("kerberosservicename", connSettings);
      this.setKerberosServiceName(prop == null ? VConnectionPropertyValue.DEFAULT_KRB_SERVICE_NAME : prop.getString());
      // If prop == null, then there is no kerberosHostname given, so we use the
      // value of the host parameter instead.
      prop = this.getOptionalSetting("kerberoshostname", connSettings);
      this.setKerberosHostName(prop == null || prop.getString().length() == 0 ? this.m_host : prop.getString());
      if (oauthPropRT != null && (oauthPropTU != null && oauthPropCI != null && oauthPropCS != null || oauthPropJC != null)) {
         this.oauthConnection = new OAuthConnection(this.getOAuthRefreshToken(), this.getLegacyOAuthTokenUrl(), this.getLegacyOAuthClientId(), this.getLegacyOAuthClientSecret(), this.getLegacyOAuthDiscoveryUrl(), this.getLegacyOAuthScope(), this.m_log);
         if (oauthPropJC != null && !this.getOAuthJsonConfig().isEmpty()) {
            this.oauthConnection.ParseJsonConfig(this.getOAuthJsonConfig());
         }
      }

      prop = this.getOptionalSetting("streamingbatchinsert", connSettings);
      this.setStreamingBatchInsert(prop == null ? VConnectionPropertyValue.DEFAULT_STREAMING_BATCH_INSERT : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("requestcomplextypes", connSettings);
      this.setRequestComplexTypes(prop == null ? VConnectionPropertyValue.DEFAULT_REQUEST_COMPLEX_TYPES : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("disablecopylocal", connSettings);
      this.setDisableCopyLocal(prop == null ? VConnectionPropertyValue.DEFAULT_DISABLE_COPY_LOCAL : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("binarytransfer", connSettings);
      this.setBinaryTransfer(prop == null ? VConnectionPropertyValue.DEFAULT_BINARY_TRANSFER : Boolean.parseBoolean(prop.getString()));

      try {
         prop = this.getOptionalSetting("networkbuffersize", connSettings);
         this.setNetworkBufferSize(prop == null ? VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE : prop.getInt());
      } catch (UtilsException e) {
         this.setNetworkBufferSize(VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE);
         this.warnBadParameter("networkbuffersize", prop);
      }

      try {
         prop = this.getOptionalSetting("networktimeout", connSettings);
         this.setNetworkTimeoutMember(prop == null ? VConnectionPropertyValue.DEFAULT_NETWORK_TIMEOUT : prop.getInt());
      } catch (IOException e) {
         LogUtilities.logWarning("Attempt to set network timeout threw an exception: " + e.toString(), this.m_log);
      } catch (UtilsException e) {
         try {
            this.setNetworkTimeoutMember(VConnectionPropertyValue.DEFAULT_NETWORK_TIMEOUT);
         } catch (IOException ioEx) {
            LogUtilities.logWarning("Attempt to set network timeout threw an exception: " + ioEx.toString(), this.m_log);
         }

         this.warnBadParameter("networktimeout", prop);
      }

      prop = this.getOptionalSetting("enableroutablequeries", connSettings);
      this.setEnableRoutableQueries(prop == null ? VConnectionPropertyValue.DEFAULT_ENABLE_ROUTABLE_QUERIES : Boolean.parseBoolean(prop.getString()));
      if (this.getEnableRoutableQueries()) {
         LogUtilities.logWarning("Routable query support has been deprecated and is subject to removal in a future release", this.m_log);
      }

      prop = this.getOptionalSetting("simplequeriesonly", connSettings);
      this.setSimpleQueriesOnly(prop == null ? VConnectionPropertyValue.DEFAULT_SIMPLE_QUERIES_ONLY : Boolean.parseBoolean(prop.getString()));
      prop = this.getOptionalSetting("failonmultinodeplans", connSettings);
      this.setFailOnMultinodePlans(prop == null ? VConnectionPropertyValue.DEFAULT_FAIL_ON_MULTINODE_PLANS : Boolean.parseBoolean(prop.getString()));

      try {
         prop = this.getOptionalSetting("maxpooledconnectionuses", connSettings);
         this.setMaxPooledConnectionUses(prop == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES : prop.getInt());
      } catch (UtilsException e) {
         this.setMaxPooledConnectionUses(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES);
         this.warnBadParameter("maxpooledconnectionuses", prop);
      }

      try {
         prop = this.getOptionalSetting("maxpooledconnections", connSettings);
         this.setMaxPooledConnections(prop == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS : prop.getInt());
      } catch (UtilsException e) {
         this.setMaxPooledConnections(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS);
         this.warnBadParameter("maxpooledconnections", prop);
      }

      try {
         prop = this.getOptionalSetting("maxpooledconnectionspernode", connSettings);
         this.setMaxPooledConnectionsPerNode(prop == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE : prop.getInt());
      } catch (UtilsException e) {
         this.setMaxPooledConnectionsPerNode(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE);
         this.warnBadParameter("maxpooledconnectionspernode", prop);
      }

      try {
         prop = this.getOptionalSetting("metadatacachelifetime", connSettings);
         this.setMetadataCacheLifetime(prop == null ? VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME : prop.getInt());
      } catch (UtilsException e) {
         this.setMetadataCacheLifetime(VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME);
         this.warnBadParameter("metadatacachelifetime", prop);
      }

      try {
         prop = this.getOptionalSetting("nodedownwaittime", connSettings);
         this.setNodeDownWaitTime(prop == null ? VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME : prop.getInt());
      } catch (UtilsException e) {
         this.setNodeDownWaitTime(VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME);
         this.warnBadParameter("nodedownwaittime", prop);
      }

      try {
         prop = this.getOptionalSetting("preferredaddressfamily", connSettings);
         this.setPreferredAddressFamily(prop == null ? VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY : VConnectionPropertyValue.AddressFamilyPreference.fromString(prop.getString()));
      } catch (IllegalArgumentException e) {
         this.setPreferredAddressFamily(VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY);
         this.warnBadParameter("preferredaddressfamily", prop);
      }

      this.m_addressList = new AddressList(this.m_host, this.m_port, this.m_backupNodes, this.m_preferredAddressFamily, this);
      prop = this.getOptionalSetting("mars", connSettings);
      if (prop != null) {
         LogUtilities.logDebug("MARS is " + prop.getString(), this.m_log);
         this.setMarsEnabled(Boolean.parseBoolean(prop.getString()));
      }

      if (this.m_clientInfoProperties != null) {
         this.m_clientInfoProperties.put("APPLICATIONNAME", new ClientInfoData("APPLICATIONNAME", MAX_LABEL_LENGTH, null, "The name of the label of current connection."));
      }

      if (this.getMarsEnabled()) {
         int mars_proto = ProtocolUtils.protocolStrToInt("3.6");
         if (this.m_fixedProtocolVersion < mars_proto) {
            this.m_fixedProtocolVersion = mars_proto;
            LogUtilities.logInfo("Multiple active result sets specified; increasing base protocol version to 3.6", this.m_log);
         }
      }

   }

   private void loadPostConnectSettings(ConnSettingRequestMap connSettings) throws ErrorException {
      Variant prop = null;

      try {
         this.setProperty(139, new Variant(0, this.m_user));
      } catch (BadAttrValException e) {
         throw new ClientErrorException(e.getMessage());
      } catch (UtilsException e) {
         throw new ClientErrorException(e.getMessage());
      }

      try {
         prop = this.getOptionalSetting("autocommit", connSettings);
         boolean autocommit = prop == null ? VConnectionPropertyValue.DEFAULT_AUTOCOMMIT : Boolean.parseBoolean(prop.getString());
         Variant vAutocommit = new Variant(3, Long.valueOf(autocommit ? 1L : 0L));
         if (autocommit) {
            this.setProperty(19, vAutocommit);
         } else {
            this.setPropertySDKOnly(19, vAutocommit);
         }
      } catch (BadAttrValException e) {
         this.warnBadParameter("autocommit", prop);
      } catch (UtilsException e) {
         this.warnBadParameter("autocommit", prop);
      }

      try {
        prop = this.getOptionalSetting("readonly", connSettings);
        boolean rdonly = prop == null ? VConnectionPropertyValue.DEFAULT_READ_ONLY : Boolean.parseBoolean(prop.getString());
        Variant vReadOnly = new Variant(3, Long.valueOf(rdonly ? 1L : 0L));
        if (rdonly) {
           this.setProperty(16, vReadOnly);
        } else {
           this.setPropertySDKOnly(16, vReadOnly);
        }
      } catch (BadAttrValException e) {
         this.warnBadParameter("readonly", prop);
      } catch (UtilsException e) {
         this.warnBadParameter("readonly", prop);
      }

      try {
         prop = this.getOptionalSetting("transactionisolation", connSettings);
         if (prop != null && prop.getLong() != VConnectionPropertyValue.DEFAULT_TXN_ISOLATION) {
            int trxnIsolation = prop.getInt();
            this.setProperty(26, new Variant(3, Long.valueOf(trxnIsolation)));
         } else {
            this.setPropertySDKOnly(26, new Variant(3, Long.valueOf(VConnectionPropertyValue.DEFAULT_TXN_ISOLATION)));
         }
      } catch (BadAttrValException e) {
         this.warnBadParameter("transactionisolation", prop);
      } catch (UtilsException e) {
         this.warnBadParameter("transactionisolation", prop);
      }

      prop = this.getOptionalSetting("locale", connSettings);
      if (prop != null) {
         this.setServerLocale(prop.getString(), true);
      }

      prop = this.getOptionalSetting("sessiontimezone", connSettings);
      if (prop != null) {
         String tz = prop.getString();
         if (tz != null && !tz.isEmpty()) {
            this.setAndSendSessionTimezone(tz);
         }
      }

      prop = this.getOptionalSetting("searchpath", connSettings);
      this.setSearchPath(prop == null ? VConnectionPropertyValue.DEFAULT_SEARCH_PATH : prop.getString(), true);
      prop = this.getOptionalSetting("connsettings", connSettings);
      String connSettingsSql = prop == null ? VConnectionPropertyValue.DEFAULT_CONNECT_SQL : prop.getString();
      this.setConnSettings(connSettingsSql);
      if (!"".equals(connSettingsSql)) {
         this.m_simpleQueryExecutor.execute(connSettingsSql, false);
      }

      try {
         this.setProperty(20, new Variant(3, Long.valueOf(0L)));
      } catch (BadAttrValException e) {
         throw new ClientErrorException(e.getMessage());
      } catch (UtilsException e) {
         throw new ClientErrorException(e.getMessage());
      }

   }

   private void warnBadParameter(String parameterName, Variant value) {
      String msg = this.getMessageSource().loadMessage(this.getLocale(), 101, VMessageKey.ERROR_ILLEGAL_PARAM_VALUE.toString(), new Object[]{new String[]{parameterName, value == null ? "null" : value.getString()}, false});
      LogUtilities.logWarning(msg, this.m_log);
      this.getWarningListener().postWarning(new Warning(WarningCode.INVALID_CONNECTION_STRING_ATTRIBUTE, msg));
   }

   private void setConnectionProperties() throws ErrorException {
      try {
         this.setProperty(169, new Variant(0, DRIVER_FILENAME));
         this.setProperty(1, new Variant(0, "N"));
         this.setProperty(2, new Variant(0, "Y"));
         Long l = Long.valueOf(2L);
         l |= 4L;
         l |= 8L;
         l |= 32L;
         l |= 64L;
         l |= 16L;
         l |= 1L;
         this.setProperty(4, new Variant(3, l));
         this.setProperty(5, new Variant(3, 0L));
         l = 8L;
         l |= 32L;
         l |= 32768L;
         l |= 64L;
         l |= 4096L;
         l |= 64L;
         l |= 512L;
         l |= 8192L;
         l |= 16384L;
         l |= 256L;
         this.setProperty(6, new Variant(3, l));
         this.setProperty(140, new Variant(3, 2L));
         this.setProperty(141, new Variant(3, 3L));
         this.setProperty(7, new Variant(3, 0L));
         this.setProperty(8, new Variant(3, 1L));
         this.setProperty(10, new Variant(0, "."));
         this.setProperty(11, new Variant(0, "catalog"));
         this.setProperty(12, new Variant(3, 21L));
         this.setProperty(13, new Variant(0, ""));
         this.setProperty(14, new Variant(0, "Y"));
         this.setProperty(15, new Variant(3, 0L));
         Variant variantWide = new Variant(3, 1597951L);
         Variant variantVarcharFullDefaultFlags = new Variant(3, 25087L);
         Variant variantVarcharFullRichTypeFlags = new Variant(3, 25087L);
         l = 1831423L;

         Variant variantVarcharFullAnsiGCount = new Variant(3, l);
         Variant variantVarcharAnsiGCount = new Variant(3, l | (this.m_areLongStringEnabled ? 512 : 0));
         Variant variantVarcharFullAnsiAccess = new Variant(3, 769L);
         Variant variantLongVarchar = new Variant(3, 262144L);
         Variant variantLongVarcharFlags = new Variant(3, 0L);
         this.setProperty(106, variantWide);
         this.setProperty(107, new Variant(3, 3072L));
         this.setProperty(108, new Variant(3, 4353L));
         this.setProperty(109, variantVarcharFullAnsiGCount);
         this.setProperty(111, new Variant(3, 164097L));
         this.setProperty(112, variantVarcharFullDefaultFlags);
         this.setProperty(113, variantVarcharFullRichTypeFlags);
         this.setProperty(114, variantVarcharFullRichTypeFlags);
         this.setProperty(115, variantWide);
         this.setProperty(116, new Variant(3, 549145L));
         this.setProperty(117, new Variant(3, 1138969L));
         this.setProperty(118, this.m_areLongStringEnabled ? variantLongVarchar : variantLongVarcharFlags);
         this.setProperty(119, this.m_areLongStringEnabled ? variantVarcharFullAnsiAccess : variantLongVarcharFlags);
         this.setProperty(120, variantVarcharFullDefaultFlags);
         this.setProperty(121, variantVarcharFullRichTypeFlags);
         this.setProperty(122, variantWide);
         this.setProperty(123, new Variant(3, 1114369L));
         this.setProperty(124, new Variant(3, 229633L));
         this.setProperty(125, variantWide);
         l = 3072L;
         if (this.m_areLongStringEnabled) {
            l |= 262144L;
         }

         this.setProperty(126, new Variant(3, l));
         this.setProperty(127, variantVarcharAnsiGCount);
         this.setProperty(128, variantVarcharFullAnsiGCount);
         this.setProperty(130, variantVarcharAnsiGCount);
         this.setProperty(28, new Variant(3, 2L));
         this.setProperty(29, new Variant(3, 0L));
         this.setProperty(30, new Variant(3, 0L));
         this.setProperty(31, new Variant(3, 0L));
         this.setProperty(32, new Variant(3, 0L));
         this.setProperty(27, new Variant(3, 3L));
         this.setProperty(33, new Variant(3, 3L));
         l = 16L;
         l |= 4L;
         l |= 1024L;
         l |= 1L;
         this.setProperty(34, new Variant(3, l));
         this.setProperty(35, new Variant(3, 0L));
         this.setProperty(36, new Variant(3, 1L));
         this.setProperty(37, new Variant(3, 1L));
         this.setProperty(38, new Variant(3, 1L));
         this.setProperty(39, new Variant(3, 0L));
         this.setProperty(40, new Variant(0, "N"));
         l = 1L;
         l |= 2L;
         l |= 4L;
         l |= 8L;
         l |= 16L;
         l |= 32L;
         l |= 64L;
         l |= 128L;
         l |= 256L;
         l |= 1024L;
         l |= 2048L;
         l |= 4096L;
         l |= 8192L;
         l |= 16384L;
         l |= 32768L;
         l |= 512L;
         this.setProperty(43, new Variant(3, l));
         this.setProperty(41, new Variant(0, VDriver.SERVER_PRODUCT_NAME));
         this.setProperty(42, new Variant(0, this.m_serverVersion));
         this.setProperty(44, new Variant(3, 0L));
         this.setProperty(45, new Variant(3, 2L));
         this.setProperty(46, new Variant(0, "N"));
         this.setProperty(47, new Variant(3, 0L));
         this.setProperty(48, new Variant(3, 0L));
         this.setProperty(49, new Variant(3, 0L));
         this.setProperty(50, new Variant(3, 0L));
         l = 1L;
         l |= 4L;
         l |= 2L;
         this.setProperty(51, new Variant(3, l));
         l = 1L;
         l |= 4L;
         l |= 2L;
         this.setProperty(52, new Variant(3, l));
         this.setProperty(53, new Variant(3, 0L));
         this.setProperty(54, new Variant(3, 1L));
         this.setProperty(1000, new Variant(5, Short.valueOf((short)1)));
         this.setProperty(1001, new Variant(3, 0L));
         this.setProperty(142, new Variant(3, 0L));
         this.setProperty(143, new Variant(3, 0L));
         this.setProperty(55, new Variant(0, "Y"));
         this.setProperty(144, new Variant(3, 1L));
         this.setProperty(145, new Variant(3, 1L));
         this.setProperty(56, new Variant(3, 2L));
         this.setProperty(57, new Variant(2, (char)4));
         this.setProperty(58, new Variant(0, "\""));
         this.setProperty(59, new Variant(3, 0L));
         this.setProperty(146, new Variant(3, 0L));
         l = 1L;
         l |= 2L;
         l |= 4L;
         this.setProperty(60, new Variant(3, l));
         this.setProperty(61, new Variant(0, "N"));
         this.setProperty(147, new Variant(3, 0L));
         this.setProperty(148, new Variant(3, 0L));
         this.setProperty(1002, new Variant(3, 0L));
         this.setProperty(1012, new Variant(3, 1L));
         Character chMin = '\u0000';
         Character chMax = 128;
         this.setProperty(63, new Variant(0, "Y"));
         this.setProperty(64, new Variant(3, 0L));
         this.setProperty(1004, new Variant(3, new Long(65000L)));
         this.setProperty(1005, new Variant(3, new Long(65000L)));
         this.setProperty(65, new Variant(3, 0L));
         this.setProperty(66, new Variant(2, chMin));
         this.setProperty(67, new Variant(3, 0L));
         this.setProperty(68, new Variant(2, chMax));
         this.setProperty(69, new Variant(2, chMin));
         this.setProperty(70, new Variant(2, chMin));
         this.setProperty(71, new Variant(2, chMin));
         this.setProperty(72, new Variant(2, chMin));
         this.setProperty(73, new Variant(2, chMin));
         this.setProperty(74, new Variant(2, chMin));
         this.setProperty(75, new Variant(2, chMin));
         this.setProperty(76, new Variant(2, chMax));
         this.setProperty(77, new Variant(3, 0L));
         this.setProperty(78, new Variant(2, chMax));
         this.setProperty(79, new Variant(3, new Long(32000000L)));
         this.setProperty(80, new Variant(0, this.m_areLongStringEnabled ? "Y" : "N"));
         this.setProperty(81, new Variant(2, chMax));
         this.setProperty(82, new Variant(3, 0L));
         this.setProperty(83, new Variant(2, chMax));
         this.setProperty(84, new Variant(2, chMin));
         this.setProperty(85, new Variant(2, chMax));
         this.setProperty(86, new Variant(0, "Y"));
         this.setProperty(87, new Variant(0, "Y"));
         this.setProperty(88, new Variant(3, 1L));
         this.setProperty(89, new Variant(3, 1L));
         l = 1L;
         l |= 2L;
         l |= 4L;
         l |= 8L;
         l |= 16L;
         l |= 32L;
         l |= 64L;
         l |= 128L;
         l |= 262144L;
         l |= 256L;
         l |= 512L;
         l |= 1024L;
         l |= 2048L;
         l |= 65536L;
         l |= 1048576L;
         l |= 2097152L;
         l |= 4194304L;
         l |= 4096L;
         l |= 8192L;
         l |= 16384L;
         l |= 32768L;
         this.setProperty(90, new Variant(3, l));
         this.setProperty(91, new Variant(5, Short.valueOf((short)1)));
         l = 64L;
         l |= 4L;
         l |= 32L;
         l |= 1L;
         l |= 8L;
         l |= 16L;
         l |= 2L;
         this.setProperty(92, new Variant(3, l));
         this.setProperty(93, new Variant(0, "N"));
         this.setProperty(95, new Variant(3, 1L));
         this.setProperty(149, new Variant(3, 1L));
         this.setProperty(96, new Variant(0, "function"));
         this.setProperty(97, new Variant(0, "Y"));
         this.setProperty(98, new Variant(2, (char)4));
         this.setProperty(150, new Variant(0, "N"));
         this.setProperty(99, new Variant(0, "schema"));
         this.setProperty(100, new Variant(3, 21L));
         this.setProperty(151, new Variant(0, "\\"));
         this.setProperty(101, new Variant(0, this.m_host));
         this.setProperty(102, new Variant(0, ""));
         this.setProperty(103, new Variant(3, 1L));
         this.setProperty(154, new Variant(3, 7L));
         this.setProperty(155, new Variant(3, 0L));
         this.setProperty(156, new Variant(3, 0L));
         l = 1024L;
         l |= 64L;
         l |= 2048L;
         l |= 32L;
         l |= 256L;
         l |= 16L;
         this.setProperty(159, new Variant(3, l));
         l = 1L;
         l |= 16L;
         l |= 32L;
         l |= 4L;
         this.setProperty(157, new Variant(3, l));
         l = 2048L;
         l |= 4096L;
         l |= 1L;
         l |= 1024L;
         l |= 2L;
         l |= 4L;
         l |= 8192L;
         l |= 128L;
         this.setProperty(158, new Variant(3, l));
         l = 2L;
         l |= 8L;
         l |= 16L;
         l |= 128L;
         l |= 64L;
         l |= 256L;
         this.setProperty(160, new Variant(3, l));
         this.setProperty(94, new Variant(0, "Y"));
         l = 128L;
         l |= 32L;
         l |= 1024L;
         l |= 256L;
         l |= 8192L;
         l |= 4096L;
         l |= 4096L;
         l |= 16L;
         this.setProperty(161, new Variant(3, l));
         l = 4L;
         l |= 2L;
         l |= 1L;
         this.setProperty(162, new Variant(3, l));
         l = 1L;
         l |= 2L;
         l |= 8L;
         l |= 16L;
         l |= 32L;
         l |= 64L;
         l |= 128L;
         this.setProperty(163, new Variant(3, l));
         l = 1L;
         l |= 2L;
         l |= 8L;
         l |= 4L;
         this.setProperty(164, new Variant(3, l));
         l = 1L;
         this.setProperty(152, new Variant(3, 0L));
         this.setProperty(153, new Variant(3, 0L));
         l = 8192L;
         l |= 16384L;
         l |= 1048576L;
         l |= 1L;
         l |= 2L;
         l |= 64L;
         l |= 4L;
         l |= 16L;
         l |= 8L;
         l |= 4194304L;
         l |= 8388608L;
         l |= 128L;
         l |= 256L;
         l |= 512L;
         l |= 1024L;
         l |= 262144L;
         l |= 2048L;
         l |= 4096L;
         this.setProperty(104, new Variant(3, l));
         this.setProperty(105, new Variant(3, 31L));
         this.setProperty(131, new Variant(3, 7L));
         this.setProperty(132, new Variant(0, "table"));
         l = 1L;
         l |= 4L;
         l |= 8L;
         l |= 16L;
         l |= 32L;
         l |= 64L;
         l |= 128L;
         l |= 256L;
         this.setProperty(133, new Variant(3, l));
         this.setProperty(134, new Variant(3, l));
         l = 131072L;
         l |= 262144L;
         l |= 524288L;
         l |= 2L;
         l |= 512L;
         l |= 8L;
         l |= 4L;
         l |= 16L;
         l |= 1048576L;
         l |= 1024L;
         l |= 2048L;
         l |= 32L;
         l |= 1L;
         l |= 64L;
         l |= 4096L;
         l |= 8192L;
         l |= 16384L;
         l |= 128L;
         l |= 256L;
         this.setProperty(135, new Variant(3, l));
         this.setProperty(136, new Variant(2, (char)3));
         this.setProperty(137, new Variant(3, 10L));
         this.setProperty(138, new Variant(3, 3L));
         this.setProperty(177, new Variant(3, 0L));
         this.setProperty(1010, new Variant(0, "N"));
         this.setProperty(1004, new Variant(3, 65000L));
         this.setProperty(1005, new Variant(3, 65000L));
      } catch (BadAttrValException e) {
         throw new ClientErrorException(e.getMessage());
      } catch (IncorrectTypeException e) {
         throw new ClientErrorException(e.getMessage());
      } catch (NumericOverflowException e) {
         throw new ClientErrorException(e.getMessage());
      }
   }

   protected void finalize() throws Throwable {
      try {
         this.close();
      } finally {
         super.finalize();
      }

   }

   public void close() {
      LogUtilities.logFunctionEntrance(this.m_log);
      this.disconnect();
   }

   public void disconnect() {
      this.lock();

      try {
         LogUtilities.logFunctionEntrance(this.m_log);
         if (this.m_protocolStream == null) {
            this.m_isConnected = false;
         } else {
            if (!this.m_isConnected && !this.m_isTimeout) {
               return;
            }

            try {
               this.m_protocolStream.sendMessage(new TerminateRequestMessage());
               this.m_protocolStream.flush();
            } catch (ErrorException e) {
               LogUtilities.logError(e, this.m_log);
            } finally {
               this.m_protocolStream.close();

               try {
                  this.setProperty(20, new Variant(3, 0L));
               } catch (BadAttrValException e) {
                  throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + e);
               } catch (ErrorException e) {
                  throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + e);
               } catch (IncorrectTypeException e) {
                  throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + e);
               } catch (NumericOverflowException e) {
                  throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + e);
               }

               this.m_isConnected = false;
            }
         }
      } finally {
         this.unlock();
      }

   }

   public VStatement createStatement() throws ErrorException {
      LogUtilities.logFunctionEntrance(this.m_log);
      return new VStatement(this);
   }

   public DSILogger getConnectionLog() {
      if (this.m_log == null) {
         this.m_log = new DSILogger(LOG_PREFIX_NAME + "-" + s_connectionCounter.incrementAndGet() + "-" + LOG_DATE_FORMAT.get().format(new Date()) + ".log");
      }

      return this.m_log;
   }

   public void setProperty(int fieldID, Variant value) throws BadAttrValException, ErrorException {
      try {
         if (fieldID == 19) {
            String cmd = value.getLong() == 1L ? "on" : "off";
            this.executeTransactionStatement("set session autocommit to " + cmd, true);
         } else if (fieldID == 26) {
            if (value.getLong() == 1L) {
               this.m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level read uncommitted");
            } else if (value.getLong() == 2L) {
               this.m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level read committed");
            } else if (value.getLong() == 4L) {
               this.m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level repeatable read");
            } else if (value.getLong() == 8L) {
               this.m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level serializable");
            } else {
               value = new Variant(3, 2L);
            }
         } else if (fieldID == 16) {
            if (value.getLong() == 1L) {
               this.m_simpleQueryExecutor.execute("set session characteristics as transaction read only");
            } else {
               if (value.getLong() != 0L) {
                  throw new ClientErrorException("Illegal property value [" + value.getLong() + "]");
               }

               this.m_simpleQueryExecutor.execute("set session characteristics as transaction read write");
            }
         }

         super.setProperty(fieldID, value);
      } catch (IncorrectTypeException e) {
         throw new ClientErrorException(e.getMessage());
      } catch (NumericOverflowException e) {
         throw new ClientErrorException(e.getMessage());
      }
   }

   public void setPropertySDKOnly(int fieldID, Variant value) throws ClientErrorException {
      try {
         super.setProperty(fieldID, value);
      } catch (ErrorException e) {
         throw new ClientErrorException(e.getMessage());
      }
   }

   public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap connSettings) throws BadAuthException, GeneralException {
      LogUtilities.logFunctionEntrance(this.m_log);
      ConnSettingResponseMap connSettingsResp = new ConnSettingResponseMap();
       this.verifyRequiredSetting("host", connSettings, connSettingsResp);
       this.verifyOptionalSetting("port", connSettings, connSettingsResp);
       this.verifyOptionalSetting("database", connSettings, connSettingsResp);
       this.verifyOptionalSetting("user", connSettings, connSettingsResp);
       this.verifyOptionalSetting("password", connSettings, connSettingsResp);
       this.verifyOptionalSetting("loglevel", connSettings, connSettingsResp);
       this.verifyOptionalSetting("logpath", connSettings, connSettingsResp);
       this.verifyOptionalSetting("lognamespace", connSettings, connSettingsResp);
       this.verifyOptionalSetting("autocommit", connSettings, connSettingsResp);
       this.verifyOptionalSetting("directbatchinsert", connSettings, connSettingsResp);
       this.verifyOptionalSetting("logintimeout", connSettings, connSettingsResp);
       this.verifyOptionalSetting("readonly", connSettings, connSettingsResp);
       this.verifyOptionalSetting("resultbuffersize", connSettings, connSettingsResp);
       this.verifyOptionalSetting("sessionlabel", connSettings, connSettingsResp);
       this.verifyOptionalSetting("ssl", connSettings, connSettingsResp);
       this.verifyOptionalSetting("tlsmode", connSettings, connSettingsResp);
       this.verifyOptionalSetting("hostnameverifier", connSettings, connSettingsResp);
       this.verifyOptionalSetting("threepartnaming", connSettings, connSettingsResp);
       this.verifyOptionalSetting("transactionisolation", connSettings, connSettingsResp);
       this.verifyOptionalSetting("connsettings", connSettings, connSettingsResp);
       this.verifyOptionalSetting("backupservernode", connSettings, connSettingsResp);
       this.verifyOptionalSetting("connectionloadbalance", connSettings, connSettingsResp);
       this.verifyOptionalSetting("jaasconfigname", connSettings, connSettingsResp);
       this.verifyOptionalSetting("kerberosservicename", connSettings, connSettingsResp);
       this.verifyOptionalSetting("kerberoshostname", connSettings, connSettingsResp);
       this.verifyOptionalSetting("oauthaccesstoken", connSettings, connSettingsResp);
       this.verifyOptionalSetting("oauthrefreshtoken", connSettings, connSettingsResp);
       this.verifyOptionalSetting("oauthclientid", connSettings, connSettingsResp);
       this.verifyOptionalSetting("oauthclientsecret", connSettings, connSettingsResp);
       this.verifyOptionalSetting("oauthdiscoveryurl", connSettings, connSettingsResp);
       this.verifyOptionalSetting("oauthscope", connSettings, connSettingsResp);
       this.verifyOptionalSetting("streamingbatchinsert", connSettings, connSettingsResp);
       this.verifyOptionalSetting("disablecopylocal", connSettings, connSettingsResp);
       this.verifyOptionalSetting("binarytransfer", connSettings, connSettingsResp);
       this.verifyOptionalSetting("networktimeout", connSettings, connSettingsResp);
       this.verifyOptionalSetting("socketfactoryname", connSettings, connSettingsResp);
       this.verifyOptionalSetting("sslsocketfactoryname", connSettings, connSettingsResp);
       this.verifyOptionalSetting("keystorepath", connSettings, connSettingsResp);
       this.verifyOptionalSetting("truststorepath", connSettings, connSettingsResp);
       this.verifyOptionalSetting("keystorepassword", connSettings, connSettingsResp);
       this.verifyOptionalSetting("truststorepassword", connSettings, connSettingsResp);
       this.verifyOptionalSetting("enableroutablequeries", connSettings, connSettingsResp);
       this.verifyOptionalSetting("failonmultinodeplans", connSettings, connSettingsResp);
       this.verifyOptionalSetting("maxpooledconnectionuses", connSettings, connSettingsResp);
       this.verifyOptionalSetting("maxpooledconnections", connSettings, connSettingsResp);
       this.verifyOptionalSetting("maxpooledconnectionspernode", connSettings, connSettingsResp);
       this.verifyOptionalSetting("metadatacachelifetime", connSettings, connSettingsResp);
       this.verifyOptionalSetting("nodedownwaittime", connSettings, connSettingsResp);
       this.verifyOptionalSetting("preferredaddressfamily", connSettings, connSettingsResp);
       this.verifyOptionalSetting("mars", connSettings, connSettingsResp);
       this.verifyOptionalSetting("requestcomplextypes", connSettings, connSettingsResp);
       Iterator keyIter = connSettingsResp.getKeysIterator();

      while(keyIter.hasNext()) {
         String currentKey = (String)keyIter.next();
         ConnectionSetting currentProperty = connSettingsResp.getProperty(currentKey);
         ArrayList<Variant> currentValues = VConnectionPropertyKey.getLegalValueVariants(currentKey);
         if (currentValues != null) {
            currentProperty.setValues(currentValues);
         }

         currentProperty.setLabel(VConnectionPropertyKey.getPropertyDescription(currentKey));
      }

      return connSettingsResp;
   }

   public void beginTransaction() throws GeneralException {
      LogUtilities.logFunctionEntrance(this.m_log);
      this.m_withinTransaction = true;
   }

   public boolean withinTransaction() {
      return this.m_withinTransaction;
   }

   public void commit() throws ErrorException {
      LogUtilities.logFunctionEntrance(this.m_log);
      this.executeTransactionStatement("commit", true);
   }

   public void rollback() throws ErrorException {
      LogUtilities.logFunctionEntrance(this.m_log);

      try {
         this.endCurrentCopy();
      } catch (ErrorException ex) {
         this.m_interruptedSBI = false;
         this.handleError(false, ex);
      }

      this.executeTransactionStatement("rollback", true);
   }

   public void createSavepoint(String name) throws ErrorException {
      LogUtilities.logFunctionEntrance(this.m_log, name);
      this.executeTransactionStatement("savepoint " + this.quoteIdentifier(name), false);
   }

   public void releaseSavepoint(String identifier) throws ErrorException {
      LogUtilities.logFunctionEntrance(this.m_log, identifier);
      this.executeTransactionStatement("release savepoint " + this.quoteIdentifier(identifier), false);
   }

   public void rollback(String identifier) throws ErrorException {
      LogUtilities.logFunctionEntrance(this.m_log, identifier);

      try {
         this.endCurrentCopy();
      } catch (ErrorException ex) {
         this.m_interruptedSBI = false;
         this.handleError(false, ex);
      }

      this.executeTransactionStatement("rollback to " + this.quoteIdentifier(identifier), true);
   }

   private String quoteIdentifier(String name) {
      if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")
            && !name.substring(1, name.length() - 1).replace("\"\"", "").contains("\"")) {
         return name;
      }

      return "\"" + name.replace("\"", "\"\"") + "\"";
   }

   // Escapes a value for use inside a single-quoted SQL string literal.
   private String escapeLiteral(String value) {
      if (value == null) {
         return null;
      }

      String escaped = value.replace("'", "''");
      return this.m_useStandardConformingStrings ? escaped : escaped.replace("\\", "\\\\");
   }

   private void executeTransactionStatement(String tql, boolean cancelLRS) throws ErrorException {
      this.lock();

      try {
         if (this.m_inTransactionAPICall) {
            throw new ClientErrorException("Illegally in transaction API call scope");
         }

         while(cancelLRS && this.inLRS()) {
            if (this.m_currentOpenResult == null) {
               throw new ClientErrorException("Current open result must not be null");
            }

            this.m_currentOpenResult.close();
         }

         this.m_inTransactionAPICall = true;
         this.m_simpleQueryExecutor.execute(tql);
      } finally {
         this.m_inTransactionAPICall = false;
         this.unlock();
      }

   }

   public boolean inTransactionAPICall() {
      return this.m_inTransactionAPICall;
   }

   public void cancelCurrentStatement(VStatement statement) throws ErrorException {
      LogUtilities.logFunctionEntrance(this.m_log);
      VStatement currentStatement = this.getCurrentStatement();
      VResultSet currentResult = this.getCurrentResult();
      if (currentStatement == statement || currentResult != null && currentResult.getParentStatement() == statement) {
         this.m_protocolStream.cancelCurrentStatement();
      }

   }

   public void setLongStringsEnabled(boolean areEnabled) {
      this.m_areLongStringEnabled = areEnabled;
   }

   public void setServerVersion(String longVersion) {
      try {
         String[] mainAndPreRelease = longVersion.substring(1).split("[.]");
         int majorVersion = this.tryParseInt(mainAndPreRelease[0]);
         int minorVersion = this.tryParseInt(mainAndPreRelease[1]);
         int patchVersion = 0;
         int hotfixVersion = 0;
         if (mainAndPreRelease.length > 2) {
            String[] patchAndPreRelease = mainAndPreRelease[2].split("-");
            if (patchAndPreRelease.length > 0) {
               patchVersion = this.tryParseInt(patchAndPreRelease[0]);
            }

            if (patchAndPreRelease.length > 1) {
               String[] hotfixAndBuild = patchAndPreRelease[1].split("_");
               hotfixVersion = this.tryParseInt(hotfixAndBuild[0]);
               if (hotfixVersion < 0 || hotfixVersion > 99) {
                  hotfixVersion = 0;
               }
            }
         }

         this.m_serverVersion = String.format("%02d.%02d.%02d%02d", majorVersion, minorVersion, patchVersion, hotfixVersion);
      } catch (Exception ex) {
         LogUtilities.logError("Could not parse the server version string. Server version will remain " + this.m_serverVersion, this.m_log);
      }

      LogUtilities.logInfo("Server version is " + this.m_serverVersion, this.m_log);
   }

   public String getServerVersion() {
      return this.m_serverVersion;
   }

   private int tryParseInt(String text) {
      int parsedInt = 0;

      try {
         parsedInt = Integer.parseInt(text);
      } catch (NumberFormatException e) {
         LogUtilities.logError(e, this.m_log);
      }

      return parsedInt;
   }

   public final ProtocolStream getProtocolStream() {
      return this.m_protocolStream;
   }

   public boolean inLRS() {
      return this.m_inLRS && this.m_isConnected;
   }

   public void setInLRS(boolean inLRS) {
      if (inLRS != this.m_inLRS) {
         LogUtilities.logInfo("LRS mode " + (inLRS ? "enabled." : "disabled."), this.m_log);
      }

      this.m_inLRS = inLRS;
   }

   public void executeLRSWorkQueue() throws ErrorException {
      try {
         Iterator<LRSWork> workIter = this.m_lrsWorkQueue.iterator();

         while(workIter.hasNext()) {
            LRSWork work = workIter.next();
            work.execute();
         }
      } finally {
         this.m_lrsWorkQueue.clear();
      }

   }

   public void enqueueLRSWork(LRSWork work) {
      this.m_lrsWorkQueue.add(work);
   }

   public void ensureNotInLRS(String resource, long byteSize) throws LRSException, ErrorException {
      this.lock();

      try {
         if (this.m_currentOpenResult != null) {
            this.m_currentOpenResult.tryFinishReadingResult();
         }

         if (this.m_inLRS) {
            if (this.m_currentOpenResult == null) {
               throw new ClientErrorException("Current open result must not be null");
            }

            throw new LRSException(resource, this.m_currentOpenResult.getResultBufferSize());
         }
      } finally {
         this.unlock();
      }

   }

   public void setCurrentCopy(VQueryExecutor executor) throws GeneralException {
      LogUtilities.logFunctionEntrance(this.m_log, executor);
      this.m_currentCopyExecutor = executor;
   }

   public void endCurrentCopy() throws ErrorException {
      this.m_interruptedSBI = false;

      try {
         if (this.m_currentCopyExecutor != null) {
            if (this.m_streamingBatchInsert && this.m_currentCopyExecutor instanceof VStreamQueryExecutor && !((VStreamQueryExecutor) this.m_currentCopyExecutor).getIsPreparedExecuteBatch() && ((VStreamQueryExecutor) this.m_currentCopyExecutor).getBatchCount() > 0) {
               this.m_interruptedSBI = true;
               throw new ErrorException(DiagState.DIAG_FUNC_SQNCE_ERR, 101, VMessageKey.ERROR_STREAMING_BATCH_INSERT_INTERRUPTED.toString());
            }

            this.m_currentCopyExecutor.endCopy();
         }
      } finally {
         if (!this.m_interruptedSBI) {
            this.m_currentCopyExecutor = null;
         }

      }

   }

   public void abortCurrentCopy() throws ErrorException {
      this.m_protocolStream.sendMessage(new CopyErrorRequestMessage(null));
   }

   public VQueryExecutor getCurrentCopyExecutor() {
      return this.m_currentCopyExecutor;
   }

   public void setCurrentServerErrorData(ServerErrorData errorInfo) {
      this.m_currentServerError = errorInfo;
      if (errorInfo != null) {
         this.m_lastServerError = errorInfo;
      }

   }

   public ServerErrorData getCurrentServerErrorData() {
      return this.m_currentServerError;
   }

   public ServerErrorData getLastServerErrorData() {
      return this.m_lastServerError;
   }

   public void clearLastServerErrorData() {
      LogUtilities.logFunctionEntrance(this.m_log);
      this.m_lastServerError = null;
   }

   public void handleError(boolean forceLog, ErrorException ex) throws ErrorException {
      this.lock();

      try {
         LogUtilities.logError(ex, this.m_log);
         if (!(ex instanceof ClientException) && !this.m_interruptedSBI) {
            try {
               boolean isRollback = false;
               if (this.m_currentServerError != null) {
                  String level = this.m_currentServerError.getErrorLevel();
                  if ("FATAL".equalsIgnoreCase(level)) {
                     this.close();
                     return;
                  }

                  isRollback = "ROLLBACK".equalsIgnoreCase(level);
               } else if (this.getCurrentCopyExecutor() != null) {
                  forceLog = false;
                  Throwable cause = ex;
                  if (ex.getCause() != null) {
                     cause = ex.getCause();
                  }

                  this.m_interruptedSBI = false;
                  this.m_protocolStream.sendMessage(new CopyErrorRequestMessage(cause));
               } else {
                  forceLog = true;
               }

               ResponseMessage readyResponse = this.m_protocolStream.resetProtocolState("Reset protocol state from error", forceLog);
               this.setInLRS(false);
               this.setCurrentCopy(null);
               this.setCurrentResult(null);
               this.setCurrentServerErrorData(null);
               this.setServerTxnState(((ReadyForQueryResponseMessage)readyResponse).getTxnState(), true, isRollback);
            } catch (TransactionStateException ex1) {
               throw new ClientErrorException(ex1.getMessage());
            } catch (ErrorException resetEx) {
               LogUtilities.logError(resetEx, this.m_log);
               this.close();
               throw resetEx;
            }
         }

      } finally {
         this.unlock();
      }
   }

   public String makeStatementName() {
      return "s" + this.m_statementCounter.incrementAndGet();
   }

   public VMetadataSource getMetadataSource(MetadataSourceID id, Map<MetadataSourceColumnTag, String> columnUsage, String schemaName, String tableName, boolean readFromDatabaseMetadata) throws ErrorException {
      return new VMetadataSource(this, id, columnUsage, schemaName, tableName, readFromDatabaseMetadata);
   }

   public ITransactionStateListener getTransactionStateListener() {
      return this.m_transactionListener;
   }

   public void setCurrentResult(VResultSet result) {
      LogUtilities.logFunctionEntrance(this.m_log, result);
      this.m_currentOpenResult = result;
   }

   public VResultSet getCurrentResult() {
      return this.m_currentOpenResult;
   }

   public VStatement getCurrentStatement() {
      return this.m_currentOpenStatement;
   }

   public void setCurrentStatement(VStatement statement) {
      LogUtilities.logFunctionEntrance(this.m_log, statement);
      this.m_currentOpenStatement = statement;
   }

   public void setServerTxnState(char txnState, boolean notifyListener, boolean isRollback) throws TransactionStateException {
      if (this.m_serverTransactionState != txnState) {
         this.m_serverTransactionState = txnState;
         this.m_withinTransaction = this.m_serverTransactionState == 'T';

         try {
            if (notifyListener && !this.isAutoCommitEnabled() && this.m_serverTransactionState == 'I') {
               if (isRollback) {
                  this.getTransactionStateListener().notifyRollback();
               } else {
                  this.getTransactionStateListener().notifyCommit();
               }
            }

         } catch (ErrorException e) {
            throw new TransactionStateException(e);
         }
      }

   }

   public char getServerTxnState() {
      return this.m_serverTransactionState;
   }

   public boolean isAutoCommitEnabled() throws ClientErrorException {
      String errMessage = null;

      try {
         return this.getProperty(19).getLong() == 1L;
      } catch (IncorrectTypeException e) {
         errMessage = e.getMessage();
      } catch (BadPropertyKeyException e) {
         errMessage = e.getMessage();
      } catch (ErrorException e) {
         errMessage = e.getMessage();
      } catch (NumericOverflowException e) {
         errMessage = e.getMessage();
      }

      throw new ClientErrorException(errMessage);
   }

   public boolean isReadOnly() throws ClientErrorException {
      String errMessage = null;

      try {
         return this.getProperty(16).getLong() == 1L;
      } catch (IncorrectTypeException e) {
         errMessage = e.getMessage();
      } catch (BadPropertyKeyException e) {
         errMessage = e.getMessage();
      } catch (ErrorException e) {
         errMessage = e.getMessage();
      } catch (NumericOverflowException e) {
         errMessage = e.getMessage();
      }

      throw new ClientErrorException(errMessage);
   }

   public void setDatabaseName(String dbName) {
      this.m_dbname = dbName;
   }

   public String getDatabaseName() {
      return this.m_dbname;
   }

   public String getHost() {
      return this.m_host;
   }

   public String getLogPath() {
      return this.m_logPath;
   }

   public void setLogPath(String logPath) {
      this.m_logPath = logPath;
      this.m_log.setLogPath(logPath);
   }

   public int getLoginTimeout() {
      return this.m_loginTimeout;
   }

   public void setLoginTimeout(int loginTimeout) {
      LogUtilities.logInfo("Login timeout set to " + loginTimeout, this.m_log);
      this.m_loginTimeout = loginTimeout;
   }

   public int getLoginNetworkTimeout() {
      return this.m_loginNetworkTimeout;
   }

   public void setLoginNetworkTimeout(int loginNetworkTimeout) {
      LogUtilities.logInfo("LoginNetworktimeout set to " + loginNetworkTimeout, this.m_log);
      this.m_loginNetworkTimeout = loginNetworkTimeout;
   }

   public int getLoginNodeTimeout() {
      return this.m_loginNodeTimeout;
   }

   public void setLoginNodeTimeout(int loginNodeTimeout) {
      LogUtilities.logInfo("LoginNodetimeout set to " + loginNodeTimeout, this.m_log);
      this.m_loginNodeTimeout = loginNodeTimeout;
   }

   public String getSocketFactoryName() {
      return this.m_socketFactoryName;
   }

   public void setSocketFactoryName(String socketFactoryName) {
      LogUtilities.logInfo("Socket Factory Name set to " + socketFactoryName, this.m_log);
      this.m_socketFactoryName = socketFactoryName;
   }

   public void setSessionLabel(String label) {
      if (label.length() > MAX_LABEL_LENGTH) {
         label = label.substring(0, MAX_LABEL_LENGTH);
      }

      LogUtilities.logInfo("Session label is " + label, this.m_log);
      this.m_sessionLabel = label;
   }

   public String getSessionLabel() {
      return this.m_sessionLabel;
   }

   public TLSMode getTLSMode() {
      return this.m_tlsMode;
   }

   public int getTxnIsolation() {
      int isolationLevel = VConnectionPropertyValue.DEFAULT_TXN_ISOLATION;

      try {
         isolationLevel = this.getProperty(26).getInt();
         return isolationLevel;
      } catch (Exception e) {
         return isolationLevel;
      }
   }

   public void setLogLevel(String logLevel) {
      LogUtilities.logInfo("Log level set to " + logLevel, this.m_log);
      this.m_log.setLogLevel(LogLevel.getLogLevel(logLevel));
   }

   public String getLogLevel() {
      return this.m_log.getLogLevel().toString();
   }

   public void setLogPackage(String logPackage) {
      LogUtilities.logInfo("Log package set to " + logPackage, this.m_log);
      this.m_logPackage = logPackage;
      this.m_log.setLogPackage(logPackage);
   }

   public String getLogNamespace() {
      return this.m_logPackage;
   }

   public void setServerLocale(String locale, boolean updateServer) throws ErrorException {
      if (updateServer) {
         this.m_simpleQueryExecutor.execute("set locale to '" + this.escapeLiteral(locale) + "'");
      }

      this.m_locale = locale;
   }

   public String getServerLocale() {
      return this.m_locale;
   }

   public String getSessionTimezone() {
      return this.m_sessionTimezone;
   }

   public void updateSessionTimezone(String tz) {
      this.m_sessionTimezone = tz;
   }

   public void setAndSendSessionTimezone(String tz) throws ErrorException {
      LogUtilities.logInfo("Setting session timezone to " + tz, this.m_log);
      this.m_sessionTimezone = tz;
      this.m_simpleQueryExecutor.execute("set timezone to '" + this.escapeLiteral(this.m_sessionTimezone) + "'");
   }

   public void setUseStrictCatalogFiltering(boolean useStrictCatalogFiltering) {
      LogUtilities.logInfo("Strict catalog filtering " + (useStrictCatalogFiltering ? "enabled." : "disabled."), this.m_log);
      this.m_useStrictCatalogFiltering = useStrictCatalogFiltering;
   }

   public boolean getUseStrictCatalogFiltering() {
      return this.m_useStrictCatalogFiltering;
   }

   public void setAddTzToTimestampParameters(boolean addTzToTimestampParameters) {
      LogUtilities.logInfo("AddTzToTimestampParameters" + (addTzToTimestampParameters ? "enabled." : "disabled."), this.m_log);
      this.m_addTzToTimestampParameters = addTzToTimestampParameters;
   }

   public boolean getAddTzToTimestampParameters() {
      return this.m_addTzToTimestampParameters;
   }

   public boolean getDirectBatchInsert() {
      return this.m_directBatchInsert;
   }

   public void setDirectBatchInsert(boolean directBatchInsert) {
      LogUtilities.logInfo("Direct batch insert " + (directBatchInsert ? "enabled." : "disabled."), this.m_log);
      this.m_directBatchInsert = directBatchInsert;
   }

   public long getResultBufferSize() {
      return this.m_resultBufferSize;
   }

   public void setResultBufferSize(long resultBufferSize) throws GeneralException {
      if (resultBufferSize <= 0L) {
         resultBufferSize = Long.MAX_VALUE;
      }

      if (this.m_resultBufferSize != resultBufferSize) {
         LogUtilities.logInfo("ResultBufferSize set to " + resultBufferSize, this.m_log);
      }

      this.m_resultBufferSize = resultBufferSize;
   }

   public String getServer() {
      return this.m_host;
   }

   public int getPort() {
      return this.m_port;
   }

   public boolean useStandardConformingStrings() {
      return this.m_useStandardConformingStrings;
   }

   public void setUseStandardConformingStrings(boolean useStandardConformingStrings) {
      LogUtilities.logInfo("Standard conforming strings " + (useStandardConformingStrings ? "enabled." : "disabled."), this.m_log);
      this.m_useStandardConformingStrings = useStandardConformingStrings;
   }

   public void setEnableRoutableQueries(boolean enableRoutableQueries) {
      LogUtilities.logInfo("Routable queries " + (enableRoutableQueries ? "enabled." : "disabled."), this.m_log);
      this.m_enableRoutableQueries = enableRoutableQueries;
   }

   public void setSimpleQueriesOnly(boolean simpleQueriesOnly) {
      this.m_simpleQueriesOnly = simpleQueriesOnly;
   }

   public void setFailOnMultinodePlans(boolean flag) {
      LogUtilities.logInfo("FailOnMultiNodePlans " + (flag ? "enabled." : "disabled."), this.m_log);
      this.m_failOnMultinodePlans = flag;
   }

   public void setMaxPooledConnections(int maxPooledConnections) {
      if (maxPooledConnections < 0) {
         maxPooledConnections = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS;
      } else if (maxPooledConnections == 0) {
         maxPooledConnections = Integer.MAX_VALUE;
      }

      LogUtilities.logInfo("MaxPooledConnections set to " + maxPooledConnections, this.m_log);
      this.m_maxPooledConnections = maxPooledConnections;
   }

   public void setMaxPooledConnectionsPerNode(int maxPooledConnectionsPerNode) {
      if (maxPooledConnectionsPerNode < 0) {
         maxPooledConnectionsPerNode = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE;
      } else if (maxPooledConnectionsPerNode == 0) {
         maxPooledConnectionsPerNode = Integer.MAX_VALUE;
      }

      LogUtilities.logInfo("MaxPooledConnectionsPerNode set to " + maxPooledConnectionsPerNode, this.m_log);
      this.m_maxPooledConnectionsPerNode = maxPooledConnectionsPerNode;
   }

   public void setMaxPooledConnectionUses(int maxPooledConnectionUses) {
      if (maxPooledConnectionUses < 0) {
         maxPooledConnectionUses = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES;
      } else if (maxPooledConnectionUses == 0) {
         maxPooledConnectionUses = Integer.MAX_VALUE;
      }

      LogUtilities.logInfo("MaxPooledConnectionUses set to " + maxPooledConnectionUses, this.m_log);
      this.m_maxPooledConnectionUses = maxPooledConnectionUses;
   }

   public void setNodeDownWaitTime(int nodeDownWaitTime) {
      if (nodeDownWaitTime < 0) {
         nodeDownWaitTime = VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME;
      } else if (nodeDownWaitTime == 0) {
         nodeDownWaitTime = Integer.MAX_VALUE;
      }

      LogUtilities.logInfo("NodeDownWaitTime set to " + nodeDownWaitTime, this.m_log);
      this.m_nodeDownWaitTime = nodeDownWaitTime;
   }

   public void setMetadataCacheLifetime(int lifetime) {
      if (lifetime < 0) {
         lifetime = VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME;
      }

      LogUtilities.logInfo("MetadataCacheLifeTime set to " + lifetime, this.m_log);
      this.m_metadataCacheLifetime = lifetime;
   }

   public void setPreferredAddressFamily(VConnectionPropertyValue.AddressFamilyPreference preferredAddressFamily) {
      this.m_preferredAddressFamily = preferredAddressFamily;
      LogUtilities.logInfo("PreferredAddressFamily set to " + preferredAddressFamily, this.m_log);
   }

   public VConnectionPropertyValue.AddressFamilyPreference getPreferredAddressFamily() {
      return this.m_preferredAddressFamily;
   }

   public void setMarsEnabled(boolean enabled) {
      if (this.m_marsEnabled != enabled) {
         if (enabled && !Features.isSupported(Features.Feature.MARS, this.getEffectiveProtocolVersion())) {
            LogUtilities.logWarning("Multiple active result sets not enabled; feature is not supported by server", this.m_log);
            return;
         }

         this.m_marsEnabled = enabled;
         LogUtilities.logInfo("Mars set to " + (enabled ? "on" : "off"), this.m_log);
      } else {
         LogUtilities.logInfo("Mars unchanged: it is already " + (this.m_marsEnabled ? "on" : "off"), this.m_log);
      }

   }

   public void setServerMarsEnabled(boolean enabled) throws ErrorException {
      if (enabled != this.m_marsEnabled) {
         if (enabled && !Features.isSupported(Features.Feature.MARS, this.getEffectiveProtocolVersion())) {
            LogUtilities.logWarning("Multiple active result sets not enabled; feature is not supported by server", this.m_log);
            throw new FeatureNotSupportedClientException("0A", "Server does not support multiple active result sets", 0);
         }

         this.m_simpleQueryExecutor.execute("set mars to " + (enabled ? "on" : "off"));
         LogUtilities.logInfo("Mars session parameter changed to " + (enabled ? "on" : "off"), this.m_log);
      }

   }

   public boolean getMarsEnabled() {
      return this.m_marsEnabled;
   }

   public boolean getEnableRoutableQueries() {
      return this.m_enableRoutableQueries;
   }

   public boolean getSimpleQueriesOnly() {
      return this.m_simpleQueriesOnly;
   }

   public boolean getFailOnMultiNodePlans() {
      return this.m_failOnMultinodePlans;
   }

   public int getMaxPooledConnections() {
      return this.m_maxPooledConnections;
   }

   public int getMaxPooledConnectionsPerNode() {
      return this.m_maxPooledConnectionsPerNode;
   }

   public int getMaxPooledConnectionUses() {
      return this.m_maxPooledConnectionUses;
   }

   public int getNodeDownWaitTime() {
      return this.m_nodeDownWaitTime;
   }

   public int getMetadataCacheLifetime() {
      return this.m_metadataCacheLifetime;
   }

   public String getCatalogName() {
      return this.m_useThreePartNaming ? "'" + this.m_dbname + "'" : "NULL";
   }

   public boolean getUseThreePartNaming() {
      return this.m_useThreePartNaming;
   }

   public void setUseThreePartNaming(boolean useThreePartNaming) throws ClientErrorException {
      LogUtilities.logInfo("Three part naming " + (useThreePartNaming ? "enabled." : "disabled."), this.m_log);
      this.m_useThreePartNaming = useThreePartNaming;

      try {
         if (useThreePartNaming) {
            this.setProperty(9, new Variant(0, "Y"));
            this.setProperty(22, new Variant(0, this.m_dbname));
         } else {
            this.setProperty(9, new Variant(0, "N"));
            this.setProperty(22, new Variant(0, null));
         }

      } catch (Exception e) {
         throw new ClientErrorException(e.getMessage());
      }
   }

   public void setHost(String host) {
      this.m_host = host;
   }

   public void setPort(int port) {
      this.m_port = port;
   }

   public void setBackupServerNode(String backupServerNode) {
      LogUtilities.logInfo("Backup server node set to " + backupServerNode, this.m_log);
      this.m_backupServerNode = backupServerNode;
      if (this.m_backupServerNode.equals("")) {
         this.m_backupNodes = new String[0];
      } else {
         this.m_backupNodes = this.m_backupServerNode.split(",");
      }

   }

   public String getBackupServerNode() {
      return this.m_backupServerNode;
   }

   public String[] getBackupNodes() {
      return this.m_backupNodes;
   }

   public void setConnectionLoadBalance(boolean connectionLoadBalance) {
      LogUtilities.logInfo("Connection load balancing " + (connectionLoadBalance ? "enabled." : "disabled."), this.m_log);
      this.m_connectionLoadBalance = connectionLoadBalance;
   }

   public boolean getConnectionLoadBalance() {
      return this.m_connectionLoadBalance;
   }

   public void setJAASConfigName(String jaasConfigName) {
      LogUtilities.logInfo("JAAS config name set to " + jaasConfigName, this.m_log);
      this.m_jaasConfigName = jaasConfigName;
   }

   public String getJAASConfigName() {
      return this.m_jaasConfigName;
   }

   public void setKerberosServiceName(String kerberosServiceName) {
      LogUtilities.logInfo("Kerberos service set to " + kerberosServiceName, this.m_log);
      this.m_kerberosServiceName = kerberosServiceName;
   }

   public String getKerberosServiceName() {
      return this.m_kerberosServiceName;
   }

   public void setKerberosHostName(String kerberosHostName) {
      LogUtilities.logInfo("Kerberos host set to " + kerberosHostName, this.m_log);
      this.m_kerberosHostName = kerberosHostName;
   }

   public String getKerberosHostName() {
      return this.m_kerberosHostName;
   }

   public void setOAuthAccessToken(String oauthAccessToken) {
      this.m_oauthAccessToken = oauthAccessToken;
   }

   public String getOAuthAccessToken() {
      return this.m_oauthAccessToken;
   }

   public void setOAuthRefreshToken(String oauthRefreshToken) {
      this.m_oauthRefreshToken = oauthRefreshToken;
   }

   public String getOAuthRefreshToken() {
      return this.m_oauthRefreshToken;
   }

   public void setOAuthJsonConfig(String oauthJsonConfig) {
      this.m_oauthJsonConfig = oauthJsonConfig;
   }

   public String getOAuthJsonConfig() {
      return this.m_oauthJsonConfig;
   }

   public void setLegacyOAuthTokenUrl(String oauthTokenUrl) {
      this.m_oauthTokenUrl = oauthTokenUrl;
   }

   public String getLegacyOAuthTokenUrl() {
      return this.m_oauthTokenUrl;
   }

   public void setLegacyOAuthClientId(String oauthClientId) {
      this.m_oauthClientId = oauthClientId;
   }

   public String getLegacyOAuthClientId() {
      return this.m_oauthClientId;
   }

   public void setLegacyOAuthClientSecret(String oauthClientSecret) {
      this.m_oauthClientSecret = oauthClientSecret;
   }

   public String getLegacyOAuthClientSecret() {
      return this.m_oauthClientSecret;
   }

   public void setLegacyOAuthDiscoveryUrl(String oauthDiscoveryUrl) {
      this.m_oauthDiscoveryUrl = oauthDiscoveryUrl;
   }

   public String getLegacyOAuthDiscoveryUrl() {
      return this.m_oauthDiscoveryUrl;
   }

   public void setLegacyOAuthScope(String oauthScope) {
      this.m_oauthScope = oauthScope;
   }

   public String getLegacyOAuthScope() {
      return this.m_oauthScope;
   }

   public void setStreamingBatchInsert(boolean streamingBatchInsert) throws ClientErrorException {
      LogUtilities.logInfo("Streaming batch inserts " + (streamingBatchInsert ? "enabled." : "disabled."), this.m_log);
      this.m_streamingBatchInsert = streamingBatchInsert;
      String value = this.m_streamingBatchInsert ? "Y" : "N";

      try {
         this.setProperty(1006, new Variant(0, value));
      } catch (Exception e) {
         throw new ClientErrorException(e.getMessage());
      }
   }

   public boolean getStreamingBatchInsert() {
      return this.m_streamingBatchInsert;
   }

   public void setRequestComplexTypes(boolean requestComplexTypes) throws ClientErrorException {
      LogUtilities.logInfo("Requesting Complex Type Meta Data is " + (requestComplexTypes ? "enabled." : "disabled."), this.m_log);
      this.m_requestComplexTypes = requestComplexTypes;
   }

   public boolean getRequestComplexTypes() {
      return this.m_requestComplexTypes;
   }

   public void setDisableCopyLocal(boolean disableCopyLocal) {
      LogUtilities.logInfo("COPY LOCAL is " + (disableCopyLocal ? "disabled." : "enabled."), this.m_log);
      this.m_disableCopyLocal = disableCopyLocal;
   }

   public boolean getDisableCopyLocal() {
      return this.m_disableCopyLocal;
   }

   public void setBinaryTransfer(boolean binaryTransfer) {
      LogUtilities.logInfo("Binary transfer is " + (binaryTransfer ? "enabled." : "disabled."), this.m_log);
      this.m_binaryTransfer = binaryTransfer;
   }

   public boolean getBinaryTransfer() {
      return this.m_binaryTransfer;
   }

   public void setNetworkBufferSize(int network_buffer_size) {
      this.m_networkBufferSize = network_buffer_size > 0 ? network_buffer_size : VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE;
      if (this.m_networkBufferSize != VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE) {
         LogUtilities.logInfo("NetworkBufferSize set to " + network_buffer_size, this.m_log);
      }

   }

   private void setNetworkTimeoutMember(int network_timeout) throws IOException {
      this.m_networkTimeout = network_timeout >= 0 ? network_timeout : 0;
      if (network_timeout < 0) {
         LogUtilities.logWarning("User specified illegal network timeout value: " + network_timeout, this.m_log);
      }

      LogUtilities.logInfo("NetworkTimeout set to " + this.m_networkTimeout, this.m_log);
   }

   public void setNetworkTimeout(int network_timeout) throws IOException {
      this.setNetworkTimeoutMember(network_timeout);
      this.m_protocolStream.setNetworkTimeout(this.m_networkTimeout);
   }

   public int getNetworkTimeout() {
      return this.m_networkTimeout;
   }

   public int getNetworkBufferSize() {
      return this.m_networkBufferSize;
   }

   public void setConnSettings(String sql) {
      if (!"".equals(sql)) {
         LogUtilities.logInfo("ConnSettings set to " + sql, this.m_log);
      }

      this.m_connSettingsSql = sql;
   }

   public String getConnSettings() {
      return this.m_connSettingsSql;
   }

   public void setTLSMode(TLSMode mode) {
      LogUtilities.logInfo("TLSMode set to " + mode.toString(), this.m_log);
      this.m_tlsMode = mode;
   }

   public boolean getReadOnly() {
      try {
         return this.getProperty(16).getLong() == 1L;
      } catch (Exception e) {
         return false;
      }
   }

   public String getUser() {
      return this.m_user;
   }

   public void setSearchPath(String path, boolean executeSql) throws ErrorException {
      String trimmed = path.trim();
      if (!"".equals(trimmed)) {
         String[] searchPathArray = trimmed.split(",");
         StringBuilder builder = new StringBuilder(trimmed.length() + 2 * searchPathArray.length + "set search_path to ".length());
         builder.append("set search_path to ");

         for(int i = 0; i < searchPathArray.length; ++i) {
            builder.append(this.quoteIdentifier(searchPathArray[i].trim()));
            if (i < searchPathArray.length - 1) {
               builder.append(",");
            }
         }

         if (executeSql) {
            this.m_simpleQueryExecutor.execute(builder.toString());
         }
      }

   }

   public String getSearchPath() throws ErrorException, IncorrectTypeException {
      VResultSet result = this.m_simpleQueryExecutor.execute("show search_path");
      result.moveToNextRow();
      DataWrapper wrapper = new DataWrapper();
      result.getData(1, 0L, -1L, wrapper);
      return wrapper.getVarChar();
   }

   public boolean useStringBatchInserts() {
      return this.m_stringBatchInsert;
   }

   public void setStringBatchInsert(boolean stringBatchInsert) {
      this.m_stringBatchInsert = stringBatchInsert;
   }

   public boolean isClosed() {
      return !this.m_isConnected;
   }

   public boolean isAlive() {
      try {
         this.m_connectionLock.lockInterruptibly();

         boolean alive;
         try {
            if (!this.isClosed()) {
               try {
                  if (this.inLRS()) {
                     try {
                        this.m_currentOpenResult.tryFinishReadingResult();
                     } catch (ErrorException e) {
                        this.handleError(false, e);
                     }
                  } else if (this.m_currentCopyExecutor != null) {
                     LogUtilities.logDebug("Connection isValid() check doesn't work during streaming process (Batch Insert or Copy Local)", this.m_log);
                  } else {
                     this.m_protocolStream.resetProtocolState("Connection isValid() check.", true);
                  }
               } catch (ErrorException e) {
                  this.close();
                  LogUtilities.logInfo("Failed to communicate with server during isAlive(). Connection is probably closed.", this.m_log);
               }
            }

            alive = !this.isClosed();
         } finally {
            this.unlock();
         }

         return alive;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   public AddressList getAddressList() {
      return this.m_addressList;
   }

   public void setClientInfoProperty(String name, String value) throws ClientInfoException {
      LogUtilities.logFunctionEntrance(this.m_log);
      if (name.equals("APPLICATIONNAME")) {
         try {
            if (value == null) {
               this.m_simpleQueryExecutor.execute("select set_client_label('')");
               LogUtilities.logInfo("Client label is set to (null)", this.m_log);
            } else {
               this.m_simpleQueryExecutor.execute("select set_client_label('" + this.escapeLiteral(value) + "')");
               LogUtilities.logInfo("Client label is set to " + (value.length() > MAX_LABEL_LENGTH ? value.substring(0, MAX_LABEL_LENGTH) : value), this.m_log);
            }
         } catch (ErrorException e) {
            LogUtilities.logError(e, this.m_log);
            Map<String, FailedPropertiesReason> failedKeys = new HashMap();
            failedKeys.put("APPLICATIONNAME", FailedPropertiesReason.UNKNOWN);
            throw new ClientInfoException(e.getDiagState(), 100024, "APPLICATIONNAME", failedKeys);
         }
      } else {
         this.setLocalClientInfoProperty(name, value);
      }
   }

   public void setLocalClientInfoProperty(String name, String value) throws ClientInfoException {
      super.setClientInfoProperty(name, value);
   }

   public int getFixedProtocolVersion() {
      return this.m_fixedProtocolVersion;
   }

   public void setFixedProtocolVersion(String protocolVersion) {
      this.m_fixedProtocolVersion = ProtocolUtils.protocolStrToInt(protocolVersion);
   }

   public int getEffectiveProtocolVersion() {
      return this.m_effectiveProtocolVersion;
   }

   public void setEffectiveProtocolVersion(String fullyQualifiedProtocolVersion) {
      this.m_effectiveProtocolVersion = ProtocolUtils.protocolStrToInt(fullyQualifiedProtocolVersion);
      if (this.m_marsEnabled && !Features.isSupported(Features.Feature.MARS, this.m_effectiveProtocolVersion)) {
         this.m_marsEnabled = false;
         LogUtilities.logWarning("Multiple active result sets are disabled; feature is not supported by server", this.m_log);
      }

      if (this.m_requestComplexTypes && !Features.isSupported(Features.Feature.ComplexTypes, this.m_effectiveProtocolVersion)) {
          this.m_requestComplexTypes =  false;
          LogUtilities.logWarning("Complex Type support is disabled; feature is not supported by server", this.m_log);
      }

   }

   protected void doReset() throws ErrorException {
   }

   static {
      Properties props = new Properties();
      InputStream propsStream = VDriver.class.getResourceAsStream("driver.properties");
      boolean success = true;

      boolean isUTF8Supported;
      try {
         Charset.forName("UTF-8");
         "test".getBytes("UTF-8");
         isUTF8Supported = true;
      } catch (Exception e) {
         isUTF8Supported = false;
         success = false;
      }

      VERTICA_CHARSET = isUTF8Supported ? "UTF-8" : null;

      try {
         if (null != propsStream) {
            props.load(propsStream);
         } else {
            success = false;
         }
      } catch (MissingResourceException ex) {
         System.err.println(ex.getLocalizedMessage());
         success = false;
      } catch (IOException ex) {
         System.err.println(ex.getLocalizedMessage());
         success = false;
      } finally {
         s_buildProps = props;
         if (null != propsStream) {
            try {
               propsStream.close();
            } catch (IOException ex) {
               System.err.println(ex.getLocalizedMessage());
               success = false;
            }
         }

         if (!success) {
            throw new RuntimeException("Error loading driver properties.");
         }

      }

      DRIVER_FILENAME = VConnection.s_buildProps.getProperty("driver.filename");
   }
}
