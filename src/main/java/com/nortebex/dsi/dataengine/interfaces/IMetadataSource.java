package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.support.exceptions.ErrorException;

/**
 * The rows of one catalog metadata request; columns are addressed by their tag.
 */
public interface IMetadataSource {
   void close();

   void closeCursor() throws ErrorException;

   /** Fills data with the column tagged columnTag of the current row. */
   boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long length, DataWrapper data)
         throws ErrorException;

   boolean hasMoreRows() throws ErrorException;

   boolean moveToNextRow();
}
