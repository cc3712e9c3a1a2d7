package com.nortebex.support;

/**
 * Receives the warnings a connection or statement raises.
 */
public interface IWarningListener {
   void postWarning(Warning warning);
}
