/*
 * Forwards each method defined here, unchanged, to a wrapped ClientContext, so a subclass only
 * supplies the Vision-specific parts of VisionClientContext and overrides whatever should differ.
 * The wrapped context is set once at construction and never replaced. Because the class is
 * abstract, any VisionClientContext methods not written here are left to subclasses.
 */
package com.garvozo.factorypmi.application;

import com.google.common.eventbus.EventBus;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

abstract class VisionClientContextDelegateAdapter implements VisionClientContext {
    /**
     * Typed as ClientContext, so a subclass that needs VisionClientContext methods of the same
     * object keeps its own typed reference, as SecondaryDesktopContextAdapter does.
     */
    protected final ClientContext context;
    
    VisionClientContextDelegateAdapter(ClientContext delegate) {
        this.context = delegate;
    }

    /**
     * Listeners are registered on the wrapped context, so they are told of that context's property
     * changes.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        context.addPropertyChangeListener(pcl);
    }

    public LogFilterSettings getLoggingManager() {
        return context.getLoggingManager();
    }

    /**
     * Both buses are the wrapped context's own instances, so events posted through an adapter
     * reach the wrapped context's subscribers, and events posted there reach subscribers
     * registered through the adapter.
     */
    public EventBus getEventBus() {
        return context.getEventBus();
    }

    public EventBus getUIEventBus() {
        return context.getUIEventBus();
    }

    public ClientLocalizationManager getLocalizationManager() {
        return context.getLocalizationManager();
    }

    public LaunchContext getLaunchContext() {
        return context.getLaunchContext();
    }

    public ExecutionManager getExecutionManager() {
        return context.getExecutionManager();
    }

    public FunctionFactory getExpressionFunctionFactory() {
        return context.getExpressionFunctionFactory();
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener pcl) {
        context.addPropertyChangeListener(property, pcl);
    }

    public String getDefaultDatasourceName() {
        return context.getDefaultDatasourceName();
    }

    public NamedQueryManager getNamedQueryManager() {
        return context.getNamedQueryManager();
    }

    public String getDefaultTagProviderName() {
        return context.getDefaultTagProviderName();
    }

    public String getAuthProfileName() {
        return context.getAuthProfileName();
    }

    public int getTagPollRate() {
        return context.getTagPollRate();
    }

    /**
     * SecondaryDesktopContextAdapter does not override this, so a secondary desktop's context
     * reports the wrapped context's root pane container, not its own frame.
     */
    public RootPaneContainer getRootPaneContainer() {
        return context.getRootPaneContainer();
    }

    public XMLDeserializer createDeserializer() {
        return context.createDeserializer();
    }

    public Object deserialize(byte[] data, Logger log) throws SerializationException {
        return context.deserialize(data, log);
    }

    public ScriptManager getScriptManager() {
        return context.getScriptManager();
    }

    public ClientProgressManager getProgressManager() {
        return context.getProgressManager();
    }

    public Project getProject() {
        return context.getProject();
    }

    public Object getModule(String id) {
        return context.getModule(id);
    }

    public List<ModuleInfo> getModules() {
        return context.getModules();
    }

    public LicenseState getLicenseState(String moduleId) {
        return context.getLicenseState(moduleId);
    }

    public ClientTagManager getTagManager() {
        return context.getTagManager();
    }

}
