package com.nortebex.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Each GetActiveToken call runs the whole flow: optional discovery, then a refresh-token request.
 * No token is cached.
 */
public class OAuthConnection {
	String refreshToken;
	String tokenUrl;
	String clientId;
	String clientSecret;
	String discoveryUrl;
	String scope;
	boolean validateCertHostname = true;
	DSILogger m_log;

	public OAuthConnection(String refreshToken, String tokenUrl,
		String clientId, String clientSecret, String discoveryUrl,
		String scope, DSILogger log) { 
		this.refreshToken = refreshToken;
		this.tokenUrl = tokenUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.discoveryUrl = discoveryUrl; 
		this.scope = scope; 
		this.m_log = log;
	}
	
	/**
	 * Tries the exact field name, then its all-lowercase form. A missing field yields "", which
	 * callers treat as unset.
	 */
	private String ParseJsonField(JsonObject parser, String fieldName) {
		JsonElement element = parser.get(fieldName);
		if (element != null) {
			return element.getAsString();
		}
		element = parser.get(fieldName.toLowerCase());
		if (element != null) {
			return element.getAsString();
		}
		return "";
	}

	/**
	 * A non-empty JSON value replaces the directly supplied one. If a field is absent from the
	 * JSON, its direct value is dereferenced and must not be null.
	 */
	public void ParseJsonConfig(String oAuthConfig) {
		try {
			JsonParser parser = new JsonParser();
			// Only JSON syntax errors are wrapped in OAuthConfigurationException.
			JsonObject object  = parser.parse(oAuthConfig).getAsJsonObject();
			String tmp = "";
			
			// Read the refresh token URL
			tmp = ParseJsonField(object, "OAuthTokenUrl");
			if (!tmp.isEmpty()) {
				this.tokenUrl = tmp;
			} else if (!this.tokenUrl.isEmpty()) {
				LogUtilities.logWarning("Value for field OAuthTokenUrl is set in both json config and direct parameter.", this.m_log);
			}
			
			// Read the discovery URL
			tmp = ParseJsonField(object, "OAuthDiscoveryUrl");
			if (!tmp.isEmpty()) {
				this.discoveryUrl = tmp;
			} else if (!this.discoveryUrl.isEmpty()) {
				LogUtilities.logWarning("Value for field OAuthDiscoveryUrl is set in both json config and direct parameter.", this.m_log);
			}
			
			// Read the client id
			tmp = ParseJsonField(object, "OAuthClientId");
			if (!tmp.isEmpty()) {
				this.clientId = tmp;
			} else if (!this.clientId.isEmpty()) {
				LogUtilities.logWarning("Value for field OAuthClientId is set in both json config and direct parameter.", this.m_log);
			}
			
			// Read the client secret
			tmp = ParseJsonField(object, "OAuthClientSecret");
			if (!tmp.isEmpty()) {
				this.clientSecret = tmp;
			} else if (!this.clientSecret.isEmpty()) {
				LogUtilities.logWarning("Value for field OAuthClientSecret is set in both json config and direct parameter.", this.m_log);
			}
			
			// Read the client scope
			tmp = ParseJsonField(object, "OAuthScope");
			if (!tmp.isEmpty()) {
				this.scope = tmp;
			} else if (!this.scope.isEmpty()) {
				LogUtilities.logWarning("Value for field OAuthScope is set in both json config and direct parameter.", this.m_log);
			}
			
			// Read the value for whether to validate hostname
			tmp = ParseJsonField(object, "OAuthValidateHostname");
			if (!tmp.isEmpty()) {
				// Only the exact lowercase string "false" turns validation off. Nothing here turns
				// it back on.
				if (tmp.equals("false")) {
					validateCertHostname = false;
				}
			}

		} catch (JsonSyntaxException e) {
			throw new OAuthConfigurationException("Invalid JSON string provided for OAuth configuration", e);
		}
	}

	/**
	 * Applies to HTTPS connections only. Callers set it before opening any stream, because the
	 * verifier is used during the handshake.
	 */
	private void SetHostnameValidation(HttpURLConnection conn) {
		if (!this.validateCertHostname && conn instanceof HttpsURLConnection) {
			HostnameVerifier verifier = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			((HttpsURLConnection)conn).setHostnameVerifier(verifier);
		}
	}
	
	private String GetTokenResponse(String tokenEndpoint) {
		try {
			// Form-encoded body. Scope is added only when non-empty. A null secret, id or token
			// fails in encode and is wrapped by the outer catch.
			String message = "grant_type=refresh_token&client_secret=" + URLEncoder.encode(this.clientSecret, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(this.clientId, "UTF-8")
					+ "&refresh_token=" + URLEncoder.encode(this.refreshToken, "UTF-8");
			if (this.scope != null && !this.scope.isEmpty()) {
				message += "&scope=" + URLEncoder.encode(this.scope, "UTF-8");
			}
			byte[] postData = message.getBytes("UTF-8");
			int postDataLen = postData.length;
			HttpURLConnection connection = (HttpURLConnection) new URL(tokenEndpoint).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is counted in encoded UTF-8 bytes, not characters.
				connection.setRequestProperty("Content-Length", Integer.toString(postDataLen));
				connection.setRequestProperty("charset", "UTF-8");
				connection.setRequestProperty("Accept", "application/json");
				
				SetHostnameValidation(connection);
				
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(postData);
				
				BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				nRead = inputStream.read();
				while (nRead != -1) {
				    buffer.write((byte)nRead);
				    nRead = inputStream.read();
				}
				String response = buffer.toString("UTF-8");
				return response;
			} catch (Exception e) {
				String errorResponse = "";
				try {
					BufferedInputStream inputStream = new BufferedInputStream(connection.getErrorStream());
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int nRead;
					nRead = inputStream.read();
					while (nRead != -1) {
					    buffer.write((byte)nRead);
					    nRead = inputStream.read();
					}
					errorResponse = buffer.toString("UTF-8");
				} catch (Exception e2) {
					LogUtilities.logWarning("Error reading error stream from failed OAuth token refresh: " + e2.toString(), this.m_log);
					throw new OAuthTokenRefreshException("Error when trying to refresh token", e);
				}
				throw new OAuthTokenRefreshException("Error when trying to refresh token, response was: " + errorResponse, e);
			} finally {
				connection.disconnect();
			}
		} catch (OAuthTokenRefreshException oe) {
			throw oe;
		} catch (Exception e) {
			throw new OAuthTokenRefreshException("Error connecting to token refresh server: ", e);
		}
	}

	private String DiscoverTokenEndpoint(String discoveryEndpoint) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(discoveryEndpoint).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("GET");

				SetHostnameValidation(connection);
				
				BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				nRead = inputStream.read();
				while (nRead != -1) {
				    buffer.write((byte)nRead);
				    nRead = inputStream.read();
				}
				String response = buffer.toString("UTF-8");

				JsonParser parser = new JsonParser();
				JsonObject object  = parser.parse(response).getAsJsonObject();
				// A missing token_endpoint field throws here and is reported as a discovery
				// failure.
				return object.get("token_endpoint").getAsString();
			} catch (Exception e) {
				String errorResponse = "";
				try {
					BufferedInputStream inputStream = new BufferedInputStream(connection.getErrorStream());
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int nRead;
					nRead = inputStream.read();
					while (nRead != -1) {
					    buffer.write((byte)nRead);
					    nRead = inputStream.read();
					}
					errorResponse = buffer.toString("UTF-8");
				} catch (Exception e2) {
					LogUtilities.logWarning("Error reading error stream from failed OAuth token endpoint discovery: " + e2.toString(), this.m_log);
					throw new OAuthEndpointDiscoveryException("Error when fetching token endpoints", e);
				}
				throw new OAuthEndpointDiscoveryException("Error when fetching token endpoints, response was: " + errorResponse, e);
			} finally {
				connection.disconnect();
			}
		} catch (OAuthEndpointDiscoveryException oe) {
			throw oe;
		} catch (Exception e) {
			throw new OAuthEndpointDiscoveryException("Error connecting to identity provider: ", e);
		}
	}
	
	/**
	 * A non-empty discovery URL takes precedence over tokenUrl. discoveryUrl must not be null.
	 */
	public String GetActiveToken() {
		String tokenEndpoint = this.tokenUrl;
		if (this.discoveryUrl.length() > 0) {
			tokenEndpoint = DiscoverTokenEndpoint(this.discoveryUrl);
		}
		String responseData = GetTokenResponse(tokenEndpoint);
		try {
			JsonParser parser = new JsonParser();
			JsonObject object  = parser.parse(responseData).getAsJsonObject();
			// A missing access_token or a non-object response is reported as a refresh failure.
			return object.get("access_token").getAsString();
		} catch (Exception e) {
			throw new OAuthTokenRefreshException("Failed when parsing token refresh response. ", e);
		}
	}
	
	/**
	 * Inner non-static class, so an enclosing OAuthConnection is needed to construct it.
	 */
	public class OAuthTokenRefreshException extends RuntimeException {
		public OAuthTokenRefreshException(String message, Exception orig) {
			super(message, orig);
		}
	}
	
	public class OAuthEndpointDiscoveryException extends RuntimeException {
		public OAuthEndpointDiscoveryException(String message, Exception orig) {
			super(message, orig);
		}
	}

	public class OAuthConfigurationException extends RuntimeException {
		public OAuthConfigurationException(String message, Exception orig) {
			super(message, orig);
		}
	}
}
