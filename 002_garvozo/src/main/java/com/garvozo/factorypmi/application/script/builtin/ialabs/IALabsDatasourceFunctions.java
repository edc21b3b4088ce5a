/*
 * Forwards datasource administration and update-query calls from client scripts to the gateway.
 * Each method packs its arguments into a Serializable array and invokes a named gateway function
 * through the gateway interface of the GatewayConnectionManager singleton. The void methods
 * discard the reply. The two update methods cast the reply to Boolean and unbox it, and any
 * exception from invoke reaches the caller.
 */
package com.garvozo.factorypmi.application.script.builtin.ialabs;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.script.builtin.ialabs.AbstractIALabsDatasourceFunctions;

import java.io.Serializable;

import org.python.core.PyObject;

public class IALabsDatasourceFunctions extends AbstractIALabsDatasourceFunctions {
   @Override
   protected void addDatasourceImpl(PyObject[] args, String[] keywords) throws Exception {
      // The raw Python positional arguments and keyword names are sent together as one two-element
      // array, and no argument matching happens on this side.
      GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.addDatasource", new Serializable[]{args, keywords});

   }

   protected void removeDatasourceImpl(String name) throws Exception {
      GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.removeDatasource", new Serializable[]{name});
   }

   protected void setDatasourceEnabledImpl(String dbname, boolean enabled) throws Exception {
      GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.setDatasourceEnabled", new Serializable[]{dbname, enabled});
   }

   protected void setDatasourceMaxConnectionsImpl(String dbname, int maxConnections) throws Exception {
      GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.setDatasourceMaxConnections", new Serializable[]{dbname, maxConnections});
   }

   @Override
   protected void setDatasourceConnectURLImpl(String dbname, String connectURL) throws Exception {
      GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.setDatasourceConnectURL", new Serializable[]{dbname, connectURL});
   }


   protected boolean runSFUpdateQueryImpl(String sql, String[] db) throws Exception {
      // The reply is cast to Boolean and unboxed, so the gateway function's result decides the
      // returned flag directly.
      return ((Boolean)GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.runSFUpdateQuery", new Serializable[]{sql, db})).booleanValue();
   }

   protected boolean runSFPrepUpdateImpl(PyObject[] args, String[] keywords) throws Exception {
      return ((Boolean)GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.runSFPrepUpdate", new Serializable[]{args, keywords})).booleanValue();
   }
}
