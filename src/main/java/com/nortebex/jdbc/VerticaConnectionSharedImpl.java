package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.core.VConnectionPropertyKey;
import com.nortebex.core.VDriver;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.FeatureNotSupportedClientException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Stateless helper shared by connection classes; every method works only on the connection passed
 * in, so one instance serves all callers.
 */
final class VerticaConnectionSharedImpl {
    private static final VerticaConnectionSharedImpl s_instance = new VerticaConnectionSharedImpl();

    private VerticaConnectionSharedImpl() {
    }

    static VerticaConnectionSharedImpl getInstance() {
        return s_instance;
    }

    /**
     * Returns the exception rather than throwing it, so the caller decides where to throw. HYC00
     * is the SQLSTATE for an optional feature that is not implemented.
     */
    public SQLException getNotSupportedExc(VConnection conn) throws SQLException {
        FeatureNotSupportedClientException e = new FeatureNotSupportedClientException("HYC00", "Driver does not support this optional feature", 10220);
        return ExceptionConverter.getInstance().toSQLException(e, conn.getWarningListener());
    }

    /**
     * Reads one connection property by name. Unknown names, and names that translate to a key with
     * no branch below, yield null instead of an error.
     */
    public Object getProperty(VConnection conn, String propertyName) throws SQLException {
        String key = VConnectionPropertyKey.translatePropertyKey(propertyName);
        // A name with no translation is still accepted if it is "inlrs" in any letter case. Any
        // other untranslated name, including a null name, falls through to return null.
        if (key == null) {
            if (propertyName != null && propertyName.equalsIgnoreCase("inlrs")) {
                return conn.inLRS();
            }
        } else {
            // Any exception from a getter below is rethrown as a plain SQLException built from
            // that exception's message.
            try {
                if (key.equalsIgnoreCase("autocommit")) {
                    return conn.isAutoCommitEnabled();
                }
    
                if (key.equalsIgnoreCase("directbatchinsert")) {
                    return conn.getDirectBatchInsert();
                }
    
                if (key.equalsIgnoreCase("connsettings")) {
                    return conn.getConnSettings();
                }
    
                if (key.equalsIgnoreCase("database")) {
                    return conn.getDatabaseName();
                }
    
                if (key.equalsIgnoreCase("host")) {
                    return conn.getHost();
                }
    
                if (key.equalsIgnoreCase("locale")) {
                    return conn.getServerLocale();
                }
    
                if (key.equalsIgnoreCase("loglevel")) {
                    return conn.getLogLevel();
                }
    
                if (key.equalsIgnoreCase("lognamespace")) {
                    return conn.getLogNamespace();
                }
    
                if (key.equalsIgnoreCase("logpath")) {
                    return conn.getLogPath();
                }
    
                if (key.equalsIgnoreCase("logintimeout")) {
                    return conn.getLoginTimeout();
                }
    
                if (key.equalsIgnoreCase("socketfactoryname")) {
                    return conn.getSocketFactoryName();
                }
    
                if (key.equalsIgnoreCase("readonly")) {
                    return conn.isReadOnly();
                }
    
                if (key.equalsIgnoreCase("resultbuffersize")) {
                    return conn.getResultBufferSize();
                }
    
                if (key.equalsIgnoreCase("port")) {
                    return conn.getPort();
                }
    
                if (key.equalsIgnoreCase("sessionlabel")) {
                    return conn.getSessionLabel();
                }

                // "ssl" reports only whether the current TLS mode requires encryption, as a
                // boolean. Use "tlsmode" to get the mode itself.
                if (key.equalsIgnoreCase("ssl")) {
                    return conn.getTLSMode().requireEncryption();
                }
    
                if (key.equalsIgnoreCase("tlsmode")) {
                    return conn.getTLSMode();
                }
    
                if (key.equalsIgnoreCase("hostnameverifier")) {
                    return conn.getHostnameVerifier();
                }

                if (key.equalsIgnoreCase("searchpath")) {
                    return conn.getSearchPath();
                }
    
                if (key.equalsIgnoreCase("threepartnaming")) {
                    return conn.getUseThreePartNaming();
                }
    
                if (key.equalsIgnoreCase("transactionisolation")) {
                    return conn.getTxnIsolation();
                }
    
                if (key.equalsIgnoreCase("user")) {
                    return conn.getUser();
                }
    
                if (key.equalsIgnoreCase("addtztotimestampparameters")) {
                    return conn.getAddTzToTimestampParameters();
                }
    
                if (key.equalsIgnoreCase("connectionloadbalance")) {
                    return conn.getConnectionLoadBalance();
                }

                if (key.equalsIgnoreCase("backupservernode")) {
                    return conn.getBackupServerNode();
                }
    
                if (key.equalsIgnoreCase("jaasconfigname")) {
                    return conn.getJAASConfigName();
                }

                if (key.equalsIgnoreCase("kerberosservicename")) {
                    return conn.getKerberosServiceName();
                }
    
                if (key.equalsIgnoreCase("kerberoshostname")) {
                    return conn.getKerberosHostName();
                }

                if (key.equalsIgnoreCase("oauthaccesstoken")) {
                    return conn.getOAuthAccessToken();
                }

                if (key.equalsIgnoreCase("oauthrefreshtoken")) {
                    return conn.getOAuthRefreshToken();
                }

                if (key.equalsIgnoreCase("oauthtokenurl")) {
                    return conn.getLegacyOAuthTokenUrl();
                }

                if (key.equalsIgnoreCase("oauthclientid")) {
                    return conn.getLegacyOAuthClientId();
                }

                if (key.equalsIgnoreCase("oauthclientsecret")) {
                    return conn.getLegacyOAuthClientSecret();
                }
    
                if (key.equalsIgnoreCase("oauthdiscoveryurl")) {
                    return conn.getLegacyOAuthDiscoveryUrl();
                }

                if (key.equalsIgnoreCase("oauthscope")) {
                    return conn.getLegacyOAuthScope();
                }
    
                if (key.equalsIgnoreCase("streamingbatchinsert")) {
                    return conn.getStreamingBatchInsert();
                }

                if (key.equalsIgnoreCase("disablecopylocal")) {
                    return conn.getDisableCopyLocal();
                }

                if (key.equalsIgnoreCase("binarytransfer")) {
                    return conn.getBinaryTransfer();
                }

                if (key.equalsIgnoreCase("networkbuffersize")) {
                    return conn.getNetworkBufferSize();
                }


                if (key.equalsIgnoreCase("enableroutablequeries")) {
                    return conn.getEnableRoutableQueries();
                }

                if (key.equalsIgnoreCase("failonmultinodeplans")) {
                    return conn.getFailOnMultiNodePlans();
                }

                if (key.equalsIgnoreCase("maxpooledconnectionuses")) {
                    return conn.getMaxPooledConnectionUses();
                }

                if (key.equalsIgnoreCase("maxpooledconnections")) {
                    return conn.getMaxPooledConnections();
                }

                if (key.equalsIgnoreCase("maxpooledconnectionspernode")) {
                    return conn.getMaxPooledConnectionsPerNode();
                }

                if (key.equalsIgnoreCase("metadatacachelifetime")) {
                    return conn.getMetadataCacheLifetime();
                }

                if (key.equalsIgnoreCase("nodedownwaittime")) {
                    return conn.getNodeDownWaitTime();
                }

                // Returned as a string, unlike most values here, which come back as the getter's
                // own type.
                if (key.equalsIgnoreCase("preferredaddressfamily")) {
                    return conn.getPreferredAddressFamily().toString();
                }

                if (key.equalsIgnoreCase("mars")) {
                    return conn.getMarsEnabled();
                }

                // These three read connection fields directly rather than going through a getter.
                if (key.equalsIgnoreCase("keystorepath")) {
                    return conn.m_keyStore.path;
                }

                if (key.equalsIgnoreCase("truststorepath")) {
                    return conn.m_trustStore.path;
                }

                if (key.equalsIgnoreCase("sslsocketfactoryname")) {
                    return conn.m_sslSocketFactory;
                }

                if (key.equalsIgnoreCase("requestcomplextypes")) {
                    return conn.getRequestComplexTypes();
                }

                if (key.equalsIgnoreCase("sessiontimezone")) {
                    return conn.getSessionTimezone();
                }

                if (key.equalsIgnoreCase("networktimeout")) {
                    return conn.getNetworkTimeout();
                }
            }catch (Exception e) {    
                throw new SQLException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Writes one property at runtime. translateSetting returns the key at index 0 and the
     * normalized value at index 1. A null in either slot marks the name or the value as
     * unacceptable.
     */
    public void setProperty(VConnection conn, String propertyName, Object propertyValue) throws SQLException {
        String[] translated = VConnectionPropertyKey.translateSetting(propertyName, propertyValue);
        String key = translated[0];
        String value = translated[1];
        // The name was not recognised, so it is rejected before any value check.
        if (key == null) {
            throw ExceptionConverter.getInstance().toSQLException(VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_INVALID_PROPERTY.toString(), propertyName), conn.getWarningListener());
        } else if (value == null) {
            HashSet<String> legalValues = VConnectionPropertyKey.getLegalValueSet(key);
            if (legalValues != null) {
                String[] strings = legalValues.toArray(new String[legalValues.size()]);
                // Sorted so the message lists the legal values in a stable order, independent of
                // the set's iteration order.
                Arrays.sort(strings);
                // A null input value shows as the text "null" in the message rather than causing
                // an exception here.
                throw ExceptionConverter.getInstance().toSQLException(VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_ILLEGAL_PROPERTY_VALUE_SET.toString(), new String[]{propertyValue == null ? "null" : propertyValue.toString(), propertyName, Arrays.toString(strings)}), conn.getWarningListener());
            } else {
                throw ExceptionConverter.getInstance().toSQLException(VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_ILLEGAL_PROPERTY_VALUE.toString(), new String[]{propertyValue == null ? "null" : propertyValue.toString(), propertyName}), conn.getWarningListener());
            }
        } else {
            // Only the keys below can be changed after connecting. Any other valid key, such as
            // host or port, reaches the final else and fails as not settable.
            try {                
                if (key.equalsIgnoreCase("directbatchinsert")) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case. Any
                    // other text quietly becomes false.
                    conn.setDirectBatchInsert(Boolean.parseBoolean(value));
                } else if (key.equalsIgnoreCase("locale")) {
                    // The boolean flag passed with locale and searchpath is a fixed argument of
                    // these setters and is the same for both.
                    conn.setServerLocale(value, true);
                } else if (key.equalsIgnoreCase("loglevel")) {
                    conn.setLogLevel(value);
                } else if (key.equalsIgnoreCase("lognamespace")) {
                    // The "lognamespace" key is applied through setLogPackage.
                    conn.setLogPackage(value);
                } else if (key.equalsIgnoreCase("resultbuffersize")) {
                    // Integer.parseInt throws NumberFormatException for text that is not a decimal
                    // int.
                    conn.setResultBufferSize(Integer.parseInt(value));
                } else if (key.equalsIgnoreCase("searchpath")) {
                    conn.setSearchPath(value, true);
                } else if (key.equalsIgnoreCase("threepartnaming")) {
                    conn.setUseThreePartNaming(Boolean.parseBoolean(value));
                } else if (key.equalsIgnoreCase("mars")) {
                    conn.setServerMarsEnabled(Boolean.parseBoolean(value));
                } else if (key.equalsIgnoreCase("addtztotimestampparameters")) {
                    conn.setAddTzToTimestampParameters(Boolean.parseBoolean(value));
                } else if (key.equalsIgnoreCase("failonmultinodeplans")) {
                    conn.setFailOnMultinodePlans(Boolean.parseBoolean(value));
                } else if (key.equalsIgnoreCase("maxpooledconnectionuses")) {
                    conn.setMaxPooledConnectionUses(Integer.parseInt(value));
                } else if (key.equalsIgnoreCase("maxpooledconnections")) {
                    conn.setMaxPooledConnections(Integer.parseInt(value));
                } else if (key.equalsIgnoreCase("maxpooledconnectionspernode")) {
                    conn.setMaxPooledConnectionsPerNode(Integer.parseInt(value));
                } else if (key.equalsIgnoreCase("metadatacachelifetime")) {
                    conn.setMetadataCacheLifetime(Integer.parseInt(value));
                } else if (key.equalsIgnoreCase("nodedownwaittime")) {
                    conn.setNodeDownWaitTime(Integer.parseInt(value));
                } else if (key.equalsIgnoreCase("streamingbatchinsert")) {
                    conn.setStreamingBatchInsert(Boolean.parseBoolean(value));
                } else if (key.equalsIgnoreCase("disablecopylocal")) {
                    conn.setDisableCopyLocal(Boolean.parseBoolean(value));
                } else if (key.equalsIgnoreCase("requestcomplextypes")) {
                    conn.setRequestComplexTypes(Boolean.parseBoolean(value));
                } else {
                    throw ExceptionConverter.getInstance().toSQLException(VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_PROPERTY_NOT_SETTABLE.toString(), propertyName), conn.getWarningListener());
                }
            } catch (ErrorException e) {
                throw ExceptionConverter.getInstance().toSQLException(e, conn.getWarningListener());
            }
        }
    }

    /**
     * Delegates to the connection; any null or stale result comes straight from the connection.
     */
    public VerticaDatabaseErrorInfo getLastDatabaseError(VConnection conn) {
        return conn.getLastServerErrorData();
    }
}
