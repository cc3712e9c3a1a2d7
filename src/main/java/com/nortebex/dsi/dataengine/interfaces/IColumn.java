package com.nortebex.dsi.dataengine.interfaces;

/**
 * A column of a result.
 */
public interface IColumn {
   String getName();
}
