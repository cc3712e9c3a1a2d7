package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.support.exceptions.ErrorException;

/**
 * The environment connections are made in.
 */
public abstract class DSIEnvironment {
   /** A new, not yet connected connection. */
   public abstract IConnection createConnection() throws ErrorException;
}
