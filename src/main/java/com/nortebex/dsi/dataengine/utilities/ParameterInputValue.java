/*
 * Pairs a parameter's metadata with the wrapper that holds its value for one execution context.
 * Both are fixed at construction, and getData always returns that same wrapper; this class never
 * throws the UtilsException it declares.
 */
package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.exceptions.UtilsException;

/**
 * The value given for one parameter in one execution context.
 */
public class ParameterInputValue {
   private final ParameterMetadata m_metadata;
   private final DataWrapper m_data;

   public ParameterInputValue(ParameterMetadata metadata, DataWrapper data) {
      m_metadata = metadata;
      m_data = data;
   }

   public ParameterMetadata getMetadata() {
      return m_metadata;
   }

   public DataWrapper getData() throws UtilsException {
      return m_data;
   }
}
