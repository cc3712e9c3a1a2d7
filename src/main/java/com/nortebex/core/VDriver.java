package com.nortebex.core;

import com.nortebex.localization.ExceptionBuilder;
import com.nortebex.localization.MessageSource;

/**
 * Driver-wide constants and shared services.
 */
public class VDriver {
   public static final String DRIVER_VERSION = "1.0.0";

   public static final String SERVER_PRODUCT_NAME = "Vertica Database";

   public static final MessageSource s_msgSrc = new MessageSource();

   public static final ExceptionBuilder s_vExceptionBuilder = new ExceptionBuilder();

   /**
    * A new environment, in which the driver makes its connections (createConnection()).
    */
   public static VEnvironment createEnvironment() {
      return new VEnvironment();
   }
}
