package com.nortebex.dsi.dataengine.utilities;

/**
 * Cursor kinds a result set can be asked for; the driver's result sets are forward-only.
 */
public enum CursorType {
}
