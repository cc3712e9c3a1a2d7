package com.nortebex.dsi.core.impl;

import com.nortebex.core.VDriver;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.ConnectionSetting;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.BadPropertyKeyException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.localization.MessageSource;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.Warning;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.FailedPropertiesReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of a connection: connection settings lookup, the store of numeric connection properties, client info,
 * the warning listener and the transaction state listener.
 */
public abstract class DSIConnection implements IConnection {
   private static final int COMPONENT_ID = 101;
   private static final Map<Integer, Variant> DEFAULT_PROPERTIES = new HashMap<Integer, Variant>();

   static {
      try {
         DEFAULT_PROPERTIES.put(19, new Variant(3, 1L));
         DEFAULT_PROPERTIES.put(16, new Variant(3, 0L));
         DEFAULT_PROPERTIES.put(26, new Variant(3, 2L));
      } catch (UtilsException e) {
         throw new RuntimeException(e);
      }
   }

   /** The client info properties the connection supports, by name. */
   protected Map<String, ClientInfoData> m_clientInfoProperties =
         new ConcurrentHashMap<String, ClientInfoData>();

   /** Told of transaction state changes made outside the transaction API; never null. */
   protected ITransactionStateListener m_transactionListener = new ITransactionStateListener() {
      public void notifyCommit() {
      }

      public void notifyRollback() {
      }

      public void notifyCreateSavepoint(String name) {
      }

      public void notifyReleaseSavepoint(String name) {
      }

      public void notifyRollbackSavepoint(String name) {
      }
   };

   private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>(DEFAULT_PROPERTIES);
   private volatile IWarningListener m_warningListener = new WarningCollector();

   protected DSIConnection(DSIEnvironment environment) {
   }

   public Locale getLocale() {
      return Locale.getDefault();
   }

   public MessageSource getMessageSource() {
      return VDriver.s_msgSrc;
   }

   public IWarningListener getWarningListener() {
      return m_warningListener;
   }

   public void setWarningListener(IWarningListener listener) {
      IWarningListener old = m_warningListener;
      m_warningListener = listener;
      if (old instanceof WarningCollector) {
         List<Warning> warnings = ((WarningCollector)old).m_warnings;
         synchronized (warnings) {
            for (Warning warning : warnings) {
               listener.postWarning(warning);
            }
         }
      }
   }

   public void setTransactionStateListener(ITransactionStateListener listener) {
      m_transactionListener = listener;
   }

   /** The value a setProperty stored for id (19 autocommit, 16 read-only and 26 isolation have defaults). */
   public Variant getProperty(int id) throws ErrorException {
      Variant value = m_properties.get(id);
      if (value == null) {
         throw new BadPropertyKeyException(DiagState.DIAG_GENERAL_ERROR, COMPONENT_ID,
               "Unknown connection property id: " + id);
      }
      return value;
   }

   public void setProperty(int id, Variant value) throws ErrorException {
      m_properties.put(id, value);
   }

   /** Fails unless the connection supports the client info property name. */
   public void setClientInfoProperty(String name, String value) throws ClientInfoException {
      if (!m_clientInfoProperties.containsKey(name)) {
         Map<String, FailedPropertiesReason> failed = new HashMap<String, FailedPropertiesReason>();
         failed.put(name, FailedPropertiesReason.UNKNOWN);
         throw new ClientInfoException(DiagState.DIAG_GENERAL_ERROR, COMPONENT_ID,
               "Unknown client info property: " + name, failed);
      }
   }

   /** The value of setting key, or null when it is not given. */
   protected Variant getOptionalSetting(String key, ConnSettingRequestMap settings) {
      return settings.getProperty(key);
   }

   /** The value of setting key; BadAuthException when it is not given. */
   protected Variant getRequiredSetting(String key, ConnSettingRequestMap settings) throws BadAuthException {
      Variant value = settings.getProperty(key);
      if (value == null) {
         throw new BadAuthException(DiagState.DIAG_CLIENT_CANT_CONNECT, COMPONENT_ID,
               "The connection property " + key + " is required");
      }
      return value;
   }

   /** Lists key in response as a required setting when the request lacks it. */
   protected void verifyRequiredSetting(String key, ConnSettingRequestMap request,
                                        ConnSettingResponseMap response) {
      if (!request.containsKey(key)) {
         response.setProperty(key, new ConnectionSetting(true));
      }
   }

   /** Lists key in response as an optional setting when the request lacks it. */
   protected void verifyOptionalSetting(String key, ConnSettingRequestMap request,
                                        ConnSettingResponseMap response) {
      if (!request.containsKey(key)) {
         response.setProperty(key, new ConnectionSetting(false));
      }
   }

   /** Keeps the warnings posted before the JDBC layer installs its own listener. */
   private static final class WarningCollector implements IWarningListener {
      private final List<Warning> m_warnings = Collections.synchronizedList(new ArrayList<Warning>());

      @Override
      public void postWarning(Warning warning) {
         m_warnings.add(warning);
      }
   }
}
