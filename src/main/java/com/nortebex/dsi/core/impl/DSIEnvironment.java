package com.nortebex.dsi.core.impl;

/**
 * The environment connections are made in.
 */
public abstract class DSIEnvironment {
}
