package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Work deferred until the connection leaves large-result-set mode.
 */
public interface LRSWork {
   void execute() throws ErrorException;
}
