// Stand-in for the host platform: the context of a running client: its project, managers (tags,
// scripts, execution, localization, progress, named queries), event buses, launch context and
// modules.
package com.garvozo.ignition.client.model;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import com.google.common.eventbus.EventBus;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

public interface ClientContext extends CommonContext {
    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String property, PropertyChangeListener listener);

    LogFilterSettings getLoggingManager();

    EventBus getEventBus();

    /** Events for the user interface, delivered on the event dispatch thread. */
    EventBus getUIEventBus();

    ClientLocalizationManager getLocalizationManager();

    LaunchContext getLaunchContext();

    ExecutionManager getExecutionManager();

    FunctionFactory getExpressionFunctionFactory();

    String getDefaultDatasourceName();

    NamedQueryManager getNamedQueryManager();

    String getDefaultTagProviderName();

    String getAuthProfileName();

    /** The tag poll rate, in milliseconds. */
    int getTagPollRate();

    RootPaneContainer getRootPaneContainer();

    Object deserialize(byte[] data, Logger log) throws SerializationException;

    /** The same, logging to an SLF4J logger. */
    default Object deserialize(byte[] data, org.slf4j.Logger log) throws SerializationException {
        return deserialize(data, Logger.getLogger(log.getName()));
    }

    ScriptManager getScriptManager();

    ClientProgressManager getProgressManager();

    Project getProject();

    /** The name of the running project. */
    default String getProjectName() {
        Project p = getProject();
        return p == null ? null : p.getName();
    }

    /** The hook object of a module, by id. */
    Object getModule(String id);

    List<ModuleInfo> getModules();

    LicenseState getLicenseState(String moduleId);

    ClientTagManager getTagManager();
}
