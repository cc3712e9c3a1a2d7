package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.support.exceptions.ErrorException;

/**
 * A result that is the number of rows a statement affected.
 */
public interface IRowCountResult {
   long getRowCount() throws ErrorException;
}
