package com.nortebex.dsi.dataengine.utilities;

/**
 * How the execution of one context ended.
 */
public enum ExecutionContextStatus {
   SUCCESS,
   ERROR
}
