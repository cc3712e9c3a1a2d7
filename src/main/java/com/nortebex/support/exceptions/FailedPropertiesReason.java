package com.nortebex.support.exceptions;

/**
 * Why a client info property could not be set.
 */
public enum FailedPropertiesReason {
   UNKNOWN
}
