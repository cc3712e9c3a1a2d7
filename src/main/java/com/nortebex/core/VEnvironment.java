package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSIEnvironment;
import com.nortebex.support.exceptions.ErrorException;

/**
 * The driver's environment: makes the Vertica connections.
 */
public class VEnvironment extends DSIEnvironment {
   public VConnection createConnection() throws ErrorException {
      return new VConnection(this);
   }
}
