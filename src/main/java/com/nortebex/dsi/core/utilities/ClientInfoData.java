package com.nortebex.dsi.core.utilities;

/**
 * A client info property a connection supports.
 */
public class ClientInfoData {
   public ClientInfoData(String name, int maxLength, String defaultValue, String description) {
   }
}
