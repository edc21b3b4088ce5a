// Stand-in for the host platform: the base of a client context: the launch context, the project
// and its global props, the event buses, the logging settings, the expression function factory
// and bound properties ("projectName", "projectTitle", "projectDescription",
// "defaultDatasourceName", "defaultSQLTagsProviderName", ...).
package com.garvozo.ignition.client.model;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class AbstractClientContext implements ClientContext {
    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    protected final LaunchContext launchContext;
    protected Project project;
    protected GlobalProps globalProps;
    protected LogFilterSettings loggingManager = new LogFilterSettings();
    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private final EventBus eventBus = new EventBus("client");
    private final EventBus uiEventBus = new AsyncEventBus("client-ui", SwingUtilities::invokeLater);
    private volatile FunctionFactory functionFactory;

    private final ProjectResourceListener globalPropsListener = new ProjectResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            if (resources.stream().anyMatch(op -> GlobalProps.RESOURCE_TYPE.equals(op.getResource().getResourceType()))) {
                updateGlobalProps();
            }
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            if (resources.stream().anyMatch(op -> GlobalProps.RESOURCE_TYPE.equals(op.getResource().getResourceType()))) {
                updateGlobalProps();
            }
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources) {
        }
    };

    protected AbstractClientContext(LaunchContext launchContext) {
        this.launchContext = launchContext;
    }

    /** Takes the project and follows changes of its global props. */
    protected void initProject(Project project) {
        if (this.project != null) {
            this.project.removeProjectResourceListener(globalPropsListener);
        }
        this.project = project;
        project.addProjectResourceListener(globalPropsListener);
    }

    /** Reads the global props from the project again and tells the listeners what changed. */
    protected void updateGlobalProps() {
        GlobalProps old = globalProps;
        ProjectResource r = project.getSingletonResource(GlobalProps.RESOURCE_TYPE).orElse(null);
        if (r != null) {
            try {
                globalProps = (GlobalProps) deserialize(r.getData(), log.getLogger());
            } catch (SerializationException | ClassCastException e) {
                log.error("Error deserializing global project properties.", e);
                return;
            }
        }
        if (old != null && globalProps != null) {
            changeSupport.firePropertyChange("defaultDatasourceName", old.getDefaultDatasourceName(),
                globalProps.getDefaultDatasourceName());
            changeSupport.firePropertyChange("defaultSQLTagsProviderName", old.getDefaultTagProviderName(),
                globalProps.getDefaultTagProviderName());
            changeSupport.firePropertyChange("tagPollRate", old.getTagPollRate(), globalProps.getTagPollRate());
            changeSupport.firePropertyChange("authProfileName", old.getAuthProfileName(), globalProps.getAuthProfileName());
        }
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public LaunchContext getLaunchContext() {
        return launchContext;
    }

    @Override
    public LogFilterSettings getLoggingManager() {
        return loggingManager;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public EventBus getUIEventBus() {
        return uiEventBus;
    }

    @Override
    public ClientProgressManager getProgressManager() {
        return ClientProgressManager.getInstance();
    }

    /** Makes the function factory of this context's expressions. */
    protected abstract FunctionFactory createExpressionFunctionFactory();

    /** Makes the function factory again (after modules added functions). */
    public void resetExpressionFunctionFactory() {
        functionFactory = createExpressionFunctionFactory();
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        if (functionFactory == null) {
            functionFactory = createExpressionFunctionFactory();
        }
        return functionFactory;
    }

    @Override
    public String getDefaultDatasourceName() {
        return globalProps == null ? null : globalProps.getDefaultDatasourceName();
    }

    @Override
    public String getDefaultTagProviderName() {
        return globalProps == null ? null : globalProps.getDefaultTagProviderName();
    }

    @Override
    public String getAuthProfileName() {
        return globalProps == null ? null : globalProps.getAuthProfileName();
    }

    @Override
    public int getTagPollRate() {
        return globalProps == null ? 250 : globalProps.getTagPollRate();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(property, listener);
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
}
