// Stand-in for the host platform: a find/replace provider over the scripts of one script
// configuration: the project's singleton resource of a type (serialized with the designer's
// serializer). It offers the startup and shutdown scripts, the timer scripts and the message
// handlers; a replacement writes the configuration back.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public abstract class ScriptConfigSearchProvider<T extends ScriptConfig> extends AbstractScriptSearchProvider {
    private final ResourceType resourceType;
    private T target;

    protected ScriptConfigSearchProvider(DesignerContext context, String typeIdentifier, ResourceType resourceType, Runnable locateFunc) {
        super(context, typeIdentifier, locateFunc);
        this.resourceType = resourceType;
    }

    /** The configuration being searched, read when a search starts; null when the project has none. */
    protected T getTargetObject() {
        return target;
    }

    @SuppressWarnings("unchecked")
    private T load() {
        Optional<ProjectResource> r = context.getProject().getSingletonResource(resourceType);
        if (r.isPresent() && r.get().getData() != null && r.get().getData().length > 0) {
            try {
                return (T) XMLDeserializer.deserialize(context.createDeserializer(), r.get().getData(),
                    LoggerFactory.getLogger(getClass()));
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("Unable to read " + resourceType, e);
            }
        }
        return null;
    }

    protected void saveResource() {
        if (target == null) {
            return;
        }
        try {
            byte[] bytes = context.createSerializer().serializeBinary(target, true);
            context.getProject().createOrModify(resourceType.rootPath(), b -> b.putData(bytes));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to save the scripts", e);
        }
    }

    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories, List<Object> typeFilters,
                                                            TaskProgressListener progress) {
        target = load();
        if (target == null) {
            return Collections.emptyIterator();
        }
        List<SearchObject> single = new ArrayList<>();
        single.add(script("Startup Script", StartupScriptEditor.class, target::getStartupScript, target::setStartupScript));
        single.add(script("Shutdown Script", ShutdownScriptEditor.class, target::getShutdownScript, target::setShutdownScript));

        Iterator<SearchObject> timers = new MapIterator<TimerKey>(this) {
            protected String getDisplayName() {
                return "Timer Scripts";
            }

            protected Map<TimerKey, String> getMap() {
                return target.getTimerScripts();
            }

            protected void setMap(Map<TimerKey, String> value) {
                target.setTimerScripts(value);
            }
        };
        Iterator<SearchObject> messages = new MapIterator<MessageHandlerKey>(this) {
            protected String getDisplayName() {
                return "Message Handlers";
            }

            protected Map<MessageHandlerKey, String> getMap() {
                return target.getMessageHandlerScripts();
            }

            protected void setMap(Map<MessageHandlerKey, String> value) {
                target.setMessageHandlerScripts(value);
            }
        };
        return Iterators.concat(single.iterator(), timers, messages);
    }

    private SearchObject script(String name, Class<? extends ScriptEditor> panelType, Supplier<String> get, Consumer<String> set) {
        return new AbstractScriptSearchObject(this) {
            public String getOwnerName() {
                return ScriptConfigSearchProvider.this.getName();
            }

            public String getName() {
                return name;
            }

            public String getText() {
                return get.get();
            }

            public void setText(String value) {
                set.accept(value);
                saveResource();
            }

            protected boolean showIn(GlobalScriptEditor.ScriptConfigPanel panel) {
                return panelType.isInstance(panel);
            }
        };
    }
}
