/*
 * Runs OPC browse requests on the gateway for client scripts, either with raw Python arguments or
 * with four plain strings. Each call uses the browse timeout from GatewayConnectionManager and
 * casts the reply to an OPCBrowseTag array.
 */
package com.garvozo.factorypmi.application.script.builtin.ialabs;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.script.builtin.ialabs.AbstractIALabsOPCFunctions;
import com.garvozo.ignition.common.script.builtin.ialabs.OPCBrowseTag;

import java.io.Serializable;

import org.python.core.PyObject;

public class IALabsOPCFunctions extends AbstractIALabsOPCFunctions {

   public IALabsOPCFunctions() {
   }

   @Override
   protected OPCBrowseTag[] doBrowse(PyObject[] args, String[] keywords) throws Exception {
      // The timeout is read again on each call rather than cached, so a changed browse timeout
      // applies to the next browse.
      int timeout = GatewayConnectionManager.getInstance().getOpcBrowseTimeout();
      return (OPCBrowseTag[])GatewayConnectionManager.getInstance().getGatewayInterface().invokeWithTimeout("IALabs.browse", timeout, new Serializable[]{args, keywords});    }

   @Override
   protected OPCBrowseTag[] doBrowseSimple(String opcServer, String device, String folderPath, String opcItemPath) throws Exception {
      int timeout = GatewayConnectionManager.getInstance().getOpcBrowseTimeout();
      // The four strings are sent by position in the order server, device, folder path, item path.
      return (OPCBrowseTag[])GatewayConnectionManager.getInstance().getGatewayInterface().invokeWithTimeout("IALabs.browseSimple", timeout, new Serializable[]{opcServer, device, folderPath, opcItemPath});
   }
}
