package com.nortebex.dsi.dataengine.utilities;

import java.util.ArrayList;

/**
 * One execution of a query: its parameter values (one per parameter, in order) and how it ended.
 */
public class ExecutionContext {
   private final ArrayList<ParameterInputValue> m_inputs;
   private ExecutionContextStatus m_status;

   public ExecutionContext(ArrayList<ParameterInputValue> inputs) {
      m_inputs = inputs;
   }

   public ArrayList<ParameterInputValue> getInputs() {
      return m_inputs;
   }

   public void setStatus(ExecutionContextStatus status) {
      m_status = status;
   }
}
