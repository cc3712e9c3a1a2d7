/*
 * Defines what one query executor offers. Callers may push parameter data and mapped parameter
 * types, then call execute with the execution contexts, then read the results of that call through
 * getResults. cancelExecute and clearCancel manage cancellation, and close ends the executor's
 * use.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResults;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.dataengine.utilities.TypeMetadata;
import com.nortebex.dsi.exceptions.BadDefaultParamException;
import com.nortebex.dsi.exceptions.ExecutingException;
import com.nortebex.dsi.exceptions.OperationCanceledException;
import com.nortebex.dsi.exceptions.ParsingException;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.GeneralException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Executes one query, once per execution context (one context per parameter set), and holds its results.
 */
public interface IQueryExecutor {
   void cancelExecute() throws ErrorException;

   void clearCancel();

   void clearPushedParamData() throws GeneralException;

   void close();

   /**
    * Runs the query once per context in contexts and reports warnings to listener. Failures
    * surface as one of the declared ErrorException subclasses.
    */
   void execute(ExecutionContexts contexts, IWarningListener listener) throws BadDefaultParamException,
         ParsingException, ExecutingException, OperationCanceledException, ErrorException;

   /**
    * Closes a round of pushParamData calls; clearPushedParamData is the counterpart that drops
    * pushed data.
    */
   void finalizePushedParamData() throws GeneralException;

   ArrayList<ParameterMetadata> getMetadataForParameters();

   int getNumParams();

   /** The results of the last execute, in order. */
   ExecutionResults getResults();

   /**
    * Keys are Integer positions mapped to the TypeMetadata that replaces the type the executor
    * would otherwise use for that parameter.
    */
   void pushMappedParamTypes(Map<Integer, TypeMetadata> types);

   /**
    * contextIndex picks which execution context the value is for. It can fail with the same
    * BadDefaultParamException that execute declares.
    */
   void pushParamData(int contextIndex, ParameterInputValue value) throws BadDefaultParamException,
         GeneralException;
}
