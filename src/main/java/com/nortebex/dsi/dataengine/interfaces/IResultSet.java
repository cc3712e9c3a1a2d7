package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.CursorType;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * A forward-only result of rows, read one row at a time; getData fills a DataWrapper with a column of the
 * current row.
 */
public interface IResultSet {
   void appendRow() throws ErrorException;

   void close();

   void closeCursor() throws ErrorException;

   void deleteRow() throws ErrorException;

   /** Fills outWrapper with column columnIndex (0-based) of the current row. */
   boolean getData(int columnIndex, long offset, long maxLength, DataWrapper outWrapper) throws ErrorException;

   boolean getDataNeeded(int columnIndex);

   int getFetchSize() throws ErrorException;

   long getRowCount() throws ErrorException;

   ArrayList<? extends IColumn> getSelectColumns();

   boolean hasMoreRows() throws ErrorException;

   boolean hasRowCount();

   /** Moves to the next row; false when there is none. */
   boolean moveToNextRow() throws ErrorException;

   void onFinishRowUpdate();

   void onStartRowUpdate();

   void registerWarningListener(IWarningListener listener);

   boolean rowDeleted();

   boolean rowInserted();

   boolean rowUpdated();

   void setCursorType(CursorType cursorType) throws ErrorException;

   void setDataNeeded(int columnIndex, boolean needed);

   void setFetchSize(int rows) throws ErrorException;

   boolean supportsHasMoreRows();

   boolean writeData(int columnIndex, DataWrapper inputWrapper, long length, boolean needsToRetrieveData)
         throws ErrorException;
}
