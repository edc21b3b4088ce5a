/*
 * Base for tags held in the client, adding change notification, event scripts and runtime-quality
 * tracking on top of AbstractTag. Every change is reported through fireTagChange, which builds a
 * TagChangeEvent under the tag's path and hands it to the single root listener given to
 * startBinding. startBinding and stopBinding toggle a running state that gates event scripts.
 * applyDiff silences notifications while it replays a diff, then sends one combined change and
 * rebinds. Script errors are kept per script id and shown both as a runtime-quality flag and in
 * diagnostics.
 */
package com.garvozo.factorypmi.application.sqltags;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.RuntimeQuality;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptEvaluator;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;
import com.garvozo.ignition.common.sqltags.tags.AbstractTag;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractClientTag extends AbstractTag implements ClientTag, TagScriptMonitor,
                                                                       Diagnosable {

    protected static final LoggerEx LOGGER = LoggerEx.newBuilder().build("Tags.Client");

    protected String name;
    protected boolean deleted = false;
    protected VisionClientContext appContext;
    protected TagPath pathContext;

    /**
     * While true, fireTagChange sends nothing, so the many setters applyDiff calls produce a
     * single notification at the end.
     */
    private boolean deferUpdates = false;
    private boolean running = false;
    /**
     * Set by any value write while running, and transferState copies the value to a replacement
     * tag only when this is true.
     */
    private boolean updated = false;
    private boolean firstEvent = true; // true before the first event is fired

    /**
     * Compiled in startBinding and dropped in stopBinding, and fireScriptEvent does nothing while
     * it is null.
     */
    private TagScriptEvaluator tagScriptEvaluator; // Only non-null when running.

    /**
     * Flag bits reported as the RuntimeQuality attribute; flag 2 is turned on by the first script
     * error and off when all errors clear.
     */
    private RuntimeQuality runtimeQual = new RuntimeQuality();

    AtomicLong configVersion = new AtomicLong(0);

    /**
     * Receiver of every change event; set to null if it reports itself invalid, after which no
     * events go out until the next startBinding.
     */
    TagChangeListener rootListener;

    // Null constructor just creates shell object.
    protected AbstractClientTag(String name, DataType type, QualifiedValue valueObj) {
        // With a null type the passed value is ignored entirely.
        if (type != null)
            setTypeAndValue(type, valueObj);
        // A non-null name must pass checkName or construction fails with IllegalArgumentException.
        if (name != null) {
            checkName(name);
            this.name = name;
        }
    }


    /**
     * Applies only the parts the diff marks as changed. Binding is stopped first so the value
     * writes made here run no event scripts. The finally block always clears the defer flag, sends
     * one full change and rebinds with the saved context, even if a setter throws.
     */
    public void applyDiff(TagDiff diff) {
        deferUpdates = true;
        stopBinding();
        try {

            if (diff.isNameChanged())
                setName(diff.getName());
            if (diff.isDataTypeChanged())
                setDataType(diff.getDataType());
            if (diff.isValueChanged())
                setCurrentValue(diff.getCurrentValue());
            if (diff.isEnabledChanged())
                setEnabled(diff.isEnabled());
            if (diff.isAccessRightsChanged())
                setAccessRights(diff.getAccessRights());
            if (diff.isPermissionModelChanged())
                setPermissionModel(diff.getPermissionModel());
            if (diff.isEventScriptsModified())
                setEventScripts(diff.getEventScripts());

            // The Value property already holds a QualifiedValue; every other tag property value is
            // wrapped in a new BasicQualifiedValue before being set.
            for (PropertyValue pv : diff) {
                if (pv.getProperty() instanceof TagProp) {
                    setAttribute((TagProp) pv.getProperty(), TagProp.Value.equals(pv.getProperty()) ? (QualifiedValue) pv.getValue() :
                                                                 new BasicQualifiedValue(pv.getValue())
                    );
                }
            }

        } finally {
            deferUpdates = false;
            fireTagChange(null);
            startBinding(appContext, pathContext, rootListener);
        }
    }


    /**
     * Leaf tags have no children; transferState treats this null as nothing to recurse into.
     */
    public List<? extends ClientTag> getChildren() {
        return null;
    }

    public String getName() {
        return name;
    }

    protected void checkName(String name) {
        if (!TagUtilities.isValidName(name)) throw new IllegalArgumentException(
                "Name '" + name + "' is not a valid tag name.");
    }

    /**
     * Clearing the cached path makes getPath rebuild it with the new name; setAttribute does not
     * fire for Name, so a rename is announced only here.
     */
    public void setName(String name) {
        checkName(name);
        this.name = name;
        path = null;
        fireTagChange(TagProp.Name);
    }

    /**
     * Leaf tags hold no children: lookup and removal return null and addChild ignores its
     * argument, while ClientTagFolder overrides these.
     */
    public ClientTag findChild(String tagName) {
        return null;
    }


    public Tag removeChild(String tagName) {
        return null;
    }


    public void addChild(Tag child) {
    }


    /**
     * RuntimeQuality is answered from the local runtimeQual field; every other property comes from
     * the superclass.
     */
    public QualifiedValue getAttribute(Property<?> prop) {
        if (prop == TagProp.RuntimeQuality)
            return new BasicQualifiedValue(runtimeQual);
        else
            return super.getAttribute(prop);
    }


    public void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException {
        super.setAttribute(prop, value);
        // No event is fired here for Value or Name; setCurrentValue and setName are where those
        // two are announced.
        if (prop != TagProp.Value && prop != TagProp.Name)
            fireTagChange(prop);
    }

    @Deprecated
    public void setTypeAndValue(DataType type, Object value) {
        setTypeAndValue(type, new BasicQualifiedValue(value));
    }

    @Deprecated
    public void setTypeAndValue(DataType type, TagValue value) {
        this.type = type;
        setCurrentValue(value);
    }

    public void setTypeAndValue(DataType type, QualifiedValue value) {
        this.type = type;
        setCurrentValue(value);
    }


    public void setCurrentValue(QualifiedValue newValue) throws ClassCastException {

        // The old value is read through getCurrentValue, so on a disabled tag it is the
        // Bad_Disabled placeholder, not the stored value.
        QualifiedValue oldValue = getCurrentValue();
        super.setCurrentValue(newValue);

        // A change counts if quality, timestamp or value differs; writing the same value with the
        // same timestamp and quality fires nothing.
        if (changed(oldValue, newValue)) {
            fireTagChange(TagProp.Value);
            // Scripts run only while bound. The value-change script runs on every change, and the
            // quality-change script also runs when quality differs. Both see firstEvent true only
            // for the first change since startBinding.
            if (running) {
                fireScriptEvent(CommonTagScripts.VALUE_CHANGE.getId(), oldValue, newValue, firstEvent);
                if (!oldValue.getQuality().equals(newValue.getQuality())) {
                    fireScriptEvent(CommonTagScripts.QUALITY_CHANGE.getId(), oldValue, newValue, firstEvent);
                }
                firstEvent = false;
            }
        }

        // Marked even when nothing changed, as long as the tag is running.
        if (running)
            updated = true;
    }


    public QualifiedValue getCurrentValue() {
        QualifiedValue val = super.getCurrentValue();
        // Disabled takes precedence over permission: a disabled tag gives a null value with
        // Bad_Disabled and without the stored timestamp, while denied access keeps the stored
        // timestamp.
        if (!isEnabled())
            return new BasicQualifiedValue(null, QualityCode.Bad_Disabled);
        else if (!hasPermission(false))
            return new BasicQualifiedValue(null, QualityCode.Bad_AccessDenied, val.getTimestamp());

        return val;
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean oldValue = isEnabled();
        super.setEnabled(enabled);
        // Fired as a Value change because getCurrentValue depends on the enabled state, and only
        // when the state actually flips.
        if (enabled != oldValue)
            fireTagChange(TagProp.Value);
    }

    /**
     * Gets the value, even if the tag is disabled or permission is denied.
     */
    public QualifiedValue getValueRaw() {
        return super.getCurrentValue();
    }


    public boolean hasPermission(boolean write) {
        return true; // TODO - Client tag permission check
    }

    /**
     * A null property makes fireTagChange send the full browse description followed by a Value
     * event.
     */
    public void setAccessRights(AccessRightsType accessRights) {
        super.setAccessRights(accessRights);
        fireTagChange(null);
    }

    public void setEventScripts(TagEventScripts scripts) {
        super.setEventScripts(scripts);
        fireTagChange(null);
    }


    /**
     * Client tags have no alarming: the configuration reads as null, its setter ignores input, and
     * the list overload throws UnsupportedOperationException.
     */
    public AlarmConfiguration getAlarmStates() {
        return null;
    }


    public void setAlarmStates(AlarmConfiguration config) {
    }


    public boolean isAlarmingSupported() {
        return false;
    }

    public void setAlarmStates(AlarmStateList list) {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached on first use; cleared when the tag is renamed or bound with a new path context.
     */
    private transient TagPath path = null;

    /**
     * Built lazily. With no path context the path is a fixed client root without the tag's name.
     * Otherwise the name is appended as a child, so context P and name Motor give P's child Motor.
     */
    public TagPath getPath() {
        if (path == null) {
            if (pathContext == null)
                path = new BasicTagPath("client");
            else
                path = pathContext.getChildPath(getName());
        }
        return path;
    }

    /**
     * Maps script id to its latest error text. It is null rather than empty when no script is
     * failing, so the null check stands for the error flag. Access is guarded by synchronizing on
     * this tag.
     */
    Map<String, String> errorMsgs = null;

    /**
     * Clears one script's error. When the last one goes, the map is dropped and flag 2 is turned
     * off, while success for an id with no recorded error changes nothing.
     */
    public void onScriptSuccess(String id) {
        synchronized (this) {
            if (errorMsgs != null) {
                errorMsgs.remove(id);
                if (errorMsgs.size() == 0) {
                    errorMsgs = null;
                    updateRuntimeQuality(2, false);
                }
            }
        }

    }


    /**
     * Only the move from no errors to some errors sets flag 2, and later errors just add or
     * replace map entries. The flag update runs outside the lock.
     */
    public void onScriptError(String id, String message, Exception error) {
        boolean setFlag = false;
        synchronized (this) {
            if (errorMsgs == null) {
                errorMsgs = new HashMap<String, String>();
                setFlag = true;
            }
            // Example: message Timeout with an exception gives Timeout, a newline and the
            // exception's toString; with a null exception it is just Timeout.
            String msg = String.format("%s%s", message, error == null ? "" : "\n" + error.toString());
            errorMsgs.put(id, msg);
        }

        if (setFlag)
            updateRuntimeQuality(2, true);
    }


    /**
     * Records the context used by fireTagChange and getPath, resets the path cache and firstEvent,
     * and compiles the event scripts with this tag passed as the script monitor.
     */
    public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
        this.appContext = appContext;
        this.pathContext = pathContext;
        this.rootListener = rootListener;
        path = null;

        running = true;
        firstEvent = true;
        if (getEventScripts() != null) {
            tagScriptEvaluator = appContext.getProjectTags().getTagScriptManager().compile(getEventScripts(), this);
        }
    }

    /**
     * Leaves context and listener in place, so change events still flow after this call; only
     * script execution stops.
     */
    public void stopBinding() {
        running = false;
        tagScriptEvaluator = null;
    }


    /**
     * Lists every script id known to the evaluator or holding an error, labelled with the
     * localized name under key sqltags.tagevents.<id>.Name. Each one is added as info when it has
     * no error and as error text otherwise. Nothing is added when there is neither an evaluator
     * nor an error.
     */
    public void sampleDiagnostics(DiagnosticsSample sample) {
        if (tagScriptEvaluator != null || errorMsgs != null) {
            DiagnosticsSample scriptSample = sample.getSubSample("Event Scripts");
            Set<String> defined = tagScriptEvaluator == null ? null : tagScriptEvaluator.getDefinedIds();
            if (defined == null)
                defined = new HashSet<String>();
            if (errorMsgs != null)
                defined.addAll(errorMsgs.keySet());
            for (String s : defined) {
                String name = BundleUtil.i18n("sqltags.tagevents." + s + ".Name", new Object[0]);
                String err = errorMsgs == null ? null : errorMsgs.get(s);
                if (err == null) {
                    scriptSample.addInfo(name, "<no error>");
                } else {
                    scriptSample.addError(name, err);
                }
            }
        }
    }

    private boolean changed(QualifiedValue o1, QualifiedValue o2) {
        // Quality is compared by identity here, while timestamp and value go through
        // TypeUtilities.equals.
        return o1.getQuality() != o2.getQuality() || !TypeUtilities.equals(o1.getTimestamp(), o2.getTimestamp()) ||
               !TypeUtilities.equals(o1.getValue(), o2.getValue());
    }


    /**
     * Copies the value only when data types match and this tag was written while running. It then
     * recurses into children matched by name, and a child with no match in the other tag is told
     * it was deleted.
     */
    public void transferState(ClientTag otherTag) {

        // If my value was updated while running, carry the current value over to the new tag object.
        if (otherTag.getDataType() == getDataType() && updated) {
            // getCurrentValue is copied, so a disabled tag passes on its Bad_Disabled placeholder.
            otherTag.setCurrentValue(getCurrentValue());
            // Marking the target updated lets its value carry over again if it is itself replaced
            // later.
            if (otherTag instanceof AbstractClientTag)
                ((AbstractClientTag) otherTag).updated = true;
        }

        List<? extends ClientTag> children = getChildren();
        if (children != null) {
            for (ClientTag myChild : children) {
                ClientTag theirChild = otherTag.findChild(myChild.getName());
                if (theirChild != null)
                    myChild.transferState(theirChild);
                else
                    myChild.notifyTagDeleted();
            }
        }
    }


    protected void updateRuntimeQuality(int flag, boolean on) {
        // Fires only when the flag actually flips, so repeated calls with the same state stay
        // silent.
        if (runtimeQual.hasFlag(flag) != on) {
            runtimeQual.setFlag(flag, on);
            fireTagChange(TagProp.RuntimeQuality);
        }
    }


    public void notifyTagDeleted() {
        deleted = true;
        // The NOT_FOUND write may already fire a Value event, and the explicit call below fires
        // one more regardless.
        setCurrentValue(QualifiedValue.NOT_FOUND);
        fireTagChange(TagProp.Value);
    }

    public void fireTagChange(Property<?> prop) {
        if (!deferUpdates) {
            if (rootListener != null) {

                Object value;
                // A null or ConfigurationVersion property sends the browse description under the
                // Browse_Value path, and any other property sends its own attribute. For example,
                // setAccessRights fires null, which yields a Browse_Value event and then, by the
                // recursion below, a Value event.
                if (prop == null || RuntimeTagProps.ConfigurationVersion.equals(prop)) {
                    value = getBrowseInfo();
                    prop = RuntimeTagProps.Browse_Value;
                } else {
                    value = getAttribute(prop);
                }

                TagPath changePath = getPath().getChildPath(prop);
                QualifiedValue changeValue = BasicQualifiedValue.fromObject(value);
                TagChangeEvent event = new TagChangeEvent(changePath, changeValue);

                // A listener throwing InvalidListenerException is dropped, so the follow-up Value
                // recursion and all later changes send nothing until rebinding.
                try {
                    rootListener.tagChanged(event);
                } catch (InvalidListenerException e) {
                    LOGGER.warnf("Invalid change listener found for tag '%s'", getPath());
                    rootListener = null;
                }

                if (RuntimeTagProps.Browse_Value.equals(prop))
                    fireTagChange(TagProp.Value);
            }
        }
    }

    private BrowseValue getBrowseInfo() {
        // hasChildren is always false here, and the value comes from getCurrentValue, so disabled
        // tags show the placeholder.
        NodeDescription info = new NodeDescription.NodeDescriptionBuilder().name(getName()).dataType(getDataType())
                                                                           .objectType(getType().toTagObjectType())
                                                                           .value(getCurrentValue()).hasChildren(false)
                                                                           .build();
        return new BrowseValue(info);
    }


    protected void fireScriptEvent(String id, Object... params) {
        // Does nothing while unbound. A script exception is logged without its stack and not
        // rethrown, so it does not interrupt the value write that triggered it.
        if (tagScriptEvaluator != null) {
            try {
                tagScriptEvaluator.invoke(id, this, getPath(), this, params);
            } catch (Exception e) {
                LOGGER.error(String.format("Unexpected error invoking tag event script '%s' " + "on '%s'", id,
                        getPath()));
            }
        }
    }
}
