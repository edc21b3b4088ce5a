/*
 * Keeps an in-memory tree of project client tags under a root folder and serves browse, read,
 * write, add, edit, move, remove and subscribe requests against it. Path lookups walk the tree
 * from root one component at a time through findTag. Structural changes go through addTag and
 * removeTag, which start or stop each tag's binding and keep the shared subscription manager in
 * step with the tree; a move is an add followed by a remove. Adds, edits, removals and successful
 * writes raise the modified flag until clearModified resets it. Bindings run only after startup,
 * or after setRoot without delay, and stop on shutdown.
 */
package com.garvozo.factorypmi.application.sqltags.project;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.sqltags.AbstractClientTag;
import com.garvozo.factorypmi.application.sqltags.ClientTag;
import com.garvozo.factorypmi.application.sqltags.ClientTagFolder;
import com.garvozo.factorypmi.application.sqltags.ProjectTagSubscriptionManager;
import com.garvozo.factorypmi.application.sqltags.SuccessfulWrite;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.WriteOperation;
import com.garvozo.ignition.client.sqltags.impl.db.ErrorWriteOp;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptManager;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ProjectTagManager implements ClientSubManager {

    public static final ResourceType CLIENT_TAG_RESOURCE_TYPE =
            new ResourceType("com.garvozo.vision", "client-tags");

    public static final String NAME = "client";

    /**
     * Holds only Folder and Client, filled in the constructor; addTag checks those same two types
     * itself rather than reading this set.
     */
    Set<TagType> acceptableTagTypes;
    VisionClientContext appContext;
    ClientTag root;
    /**
     * Stays null until setResourceId is called.
     */
    private ProjectResourceId resourceId = null;
    /**
     * Raised by adds, edits, removals, renames and successful writes; only clearModified lowers
     * it.
     */
    boolean modified = false;
    private LoggerEx log = LogUtil.getSystemLogger("TagManager.Client");
    private TagScriptManager scriptManager;
    /**
     * Handed to every binding through startBinding and updated by addTag, removeTag and editTags,
     * so it tracks the same paths as the tree.
     */
    private final ProjectTagSubscriptionManager subMgr = new ProjectTagSubscriptionManager();

    /**
     * Get the allowable tag types for this instance of the TagManager
     */
    public Set<TagType> getAcceptableTags() {
        return acceptableTagTypes;
    }


    /**
     * Starts with an empty root folder and nothing bound; bindings begin only with startup or a
     * non-delayed setRoot.
     */
    public ProjectTagManager(VisionClientContext parent) {
        root = new ClientTagFolder("root");
        acceptableTagTypes = EnumSet.noneOf(TagType.class);
        acceptableTagTypes.add(TagType.Folder);
        acceptableTagTypes.add(TagType.Client);

        appContext = parent;
        scriptManager = new ClientTagScriptManager(parent);
    }

    public TagScriptManager getTagScriptManager() {
        return scriptManager;
    }

    /**
     * Returns the name unchanged when the folder has no child by that name; otherwise it bumps the
     * last number in the name, or appends a counter when there is none.
     */
    private String getUniqueName(String name, ClientTag folder) {
        if (folder.findChild(name) != null) {
            // Captures the last run of digits, allowing only non-digits after it up to the end of
            // the name.
            Pattern p = Pattern.compile("\\D*(\\d+)\\D*$");
            Matcher m = p.matcher(name);
            if (m.find()) {

                String num = m.group(1);
                // lastIndexOf splits around that final run, so "12 x 12" gives prefix "12 x " and
                // an empty suffix.
                String prefix = name.substring(0, name.lastIndexOf(num));
                String suffix = name.substring(name.lastIndexOf(num) + num.length(), name.length());

                int i;
                try {
                    i = Integer.parseInt(num);
                }
                catch (NumberFormatException e1) {
                    // A digit run too long for an int is treated as 1, so the first candidate
                    // number is 2.
                    i = 1;
                }
                // Counts upward from one past the existing number and never reuses lower free
                // numbers: "Tag5" becomes "Tag6", or "Tag7" if "Tag6" is taken.
                while (folder.findChild(prefix + (i+1) + suffix) != null) {
                    i++;
                }
                return prefix + (i+1) + suffix;

            }
            else {

            
                // A name with no digits gets a space and a counter starting at 1: "Motor" becomes
                // "Motor 1", then "Motor 2" if that is taken.
                int i = 1;
                while (folder.findChild(name + " " + i) != null) {
                    i++;
                }
                return name + " " + i;
            }
        }
        else {
            return name;
        }
    }

    /**
     * Paths are removed in list order; an exception on one path stops the loop, and earlier
     * removals stay done.
     */
    public void removeTags(List<TagPath> tagPaths) {
        for (TagPath path : tagPaths) {
            removeTag(path);
        }
    }

    private Tag removeTag(TagPath tagPath) {
        ClientTag parentTag = findTag(tagPath.getParentPath());
        if (parentTag != null) {
            // Removal goes through the parent, which must be a folder; a non-folder parent is
            // reported as the tag not being found.
            if (parentTag.getType() == TagType.Folder) {
                Tag tag = parentTag.removeChild(tagPath.getItemName());
                // Only ClientTag nodes get their binding stopped and their deletion announced, and
                // their subscription entries are dropped for the node and all its descendants.
                if (tag != null && tag instanceof ClientTag) {
                    ClientTag cTag = (ClientTag) tag;
                    cTag.stopBinding();
                    cTag.notifyTagDeleted();
                    removeFromSubMgr(tagPath, cTag);
                }

                // The flag is raised even when no child had that name; the method then returns
                // null.
                modified = true;
                return tag;
            }
            else {
                throw new IllegalArgumentException("Couldn't find tag " + tagPath);
            }
        }
        else {
            throw new IllegalArgumentException("Parent tag not found.");
        }
    }

    /**
     * Depth-first: drops the entry for this path, then recurses into each child using a path built
     * from the child's name.
     */
    protected void removeFromSubMgr(TagPath path, TagNode node) {
        subMgr.removeTag(path);
        if (node.getChildren() != null) {
            for (TagNode n : node.getChildren()) {
                removeFromSubMgr(path.getChildPath(n.getName()), n);
            }
        }
    }

    public void editTags(List<TagPath> paths, TagDiff edit) {
        for (TagPath path : paths) {

            ClientTag tag = findTag(path);
            String oldName = tag == null ? null : tag.getName();
            if (tag != null) {
                final String tagName = edit.getName();
                // The target is the sibling named by the diff. It counts as a clash only when a
                // different tag holds that name, so re-applying the current name passes.
                final TagPath newPath = path.getParentPath().getChildPath(tagName);
                final ClientTag existingTag = findTag(newPath);
                if (existingTag == null || tag.equals(existingTag)) {
                    tag.applyDiff(edit);

                    // ok, apply all our attributes
                    //otherwise, name wasn't set, which is allowed
                    if (!TypeUtilities.equals(oldName, tag.getName())) {
                        // Subscription entries are re-keyed under the new name only when the name
                        // actually changed.
                        subMgr.updateTagName(path, tag);
                    }
                }
                else {
                    throw new IllegalArgumentException("Tag name '" + tagName + "' is not unique.");
                }
            }
            else {
                throw new IllegalArgumentException("Cannot find tag " + path);
            }
        }
        // Reached only when every path succeeded; an exception partway through leaves the earlier
        // edits applied without raising the flag.
        modified = true;
    }

    /**
     * Returns null, not an empty list, for a null or empty tag list. The target goes through
     * findTagParentPath, so naming a client tag adds the new tags beside it in its folder. Each
     * tag then goes through addTag with the same policy.
     */
    public List<TagPath> addTags(TagPath parentFolder, List<Tag> tags, CollisionPolicy policy) throws Exception {
        if (tags == null || tags.size() == 0) {
            return null;
        }
        List<TagPath> ret = new ArrayList<>();

        TagPath parentPath = findTagParentPath(parentFolder);
        ClientTagFolder folder = (ClientTagFolder) findTag(parentPath);
        if (parentPath == null || folder == null || folder.getType() != TagType.Folder) {
            throw new IllegalArgumentException("Parent tag folder '" + parentFolder + "' not found.");
        }
        for (Tag tag : tags) {
            ret.add(addTag(parentPath, folder, tag, policy));
        }

        return ret;
    }

    private TagPath addTag(TagPath parentPath, ClientTagFolder folder, Tag tag, CollisionPolicy policy) {
        TagPath tagPath = null;
        if (tag.getType() == TagType.Client || tag.getType() == TagType.Folder) {
            // The whole subtree is checked before anything is copied, so one nested non-client tag
            // rejects the entire folder.
            if (tag.getType() == TagType.Folder && tag instanceof TagNode && !folderContainsOnlyClientTags((TagNode) tag)) {
                throw new IllegalArgumentException("Folder \"" + tag.getName() + "\" contains non-client tags.");
            }

            ClientTag newTag;
            if (tag.getType() == TagType.Client) {
                // The tree receives a new node built from the input, not the caller's tag object.
                newTag = new ProjectTag(tag);
            }
            else {
                newTag = copyFolder(tag);
            }

            // Overwrite removes the existing tag before the new one is added.
            if (folder.findChild(newTag.getName()) != null) {
                if (policy == CollisionPolicy.Abort) {
                    throw new IllegalArgumentException("Tag name collision. Tag with name \"" + tag.getName() + "\" already exists in folder \"" + folder.getName() + "\"");
                }
                else if (policy == CollisionPolicy.Rename) {
                    // getUniqueName sees the clash and returns a free name such as "Pump 2" for
                    // "Pump 1".
                    newTag.setName(getUniqueName(newTag.getName(), folder));
                }
                else if (policy == CollisionPolicy.Overwrite) {
                    // The existing tag is removed through removeTag, which stops its binding and
                    // drops its subscriptions, before the replacement is added under the same
                    // name.
                    removeTag(parentPath.getChildPath(newTag.getName()));
                }
            }

            folder.addChild(newTag);
            // Binding starts only once the tag is in the folder. The subscription manager is then
            // updated under the final path, which may be a renamed one.
            newTag.startBinding(appContext, parentPath, subMgr);

            tagPath = parentPath.getChildPath(newTag.getName());
            subMgr.updateTag(tagPath, newTag);

            modified = true;
            return tagPath;
        }
        else {
            // Only Client tags and folders can be added.
            throw new IllegalArgumentException("Cannot add this type [" + tag.getType() + "]" + " of tag into the project's tags.");
        }
    }

    public List<TagPath> moveTags(TagPath parentFolder,
                    List<TagPath> tagPaths, boolean copy, CollisionPolicy policy)
            throws Exception {
        List<TagPath> ret = new ArrayList<>();

        if (tagPaths == null || tagPaths.size() == 0) {
            return ret;
        }

        TagPath parentPath = findTagParentPath(parentFolder);
        ClientTagFolder folder = (ClientTagFolder) findTag(parentPath);
        // This branch renames. For example, moving "A/Pump1" to a nonexistent "A/Pump2" resolves
        // the parent to "A", which matches the source's parent, so Pump1 is renamed to "Pump2". An
        // empty list is returned.
        if (tagPaths.size() == 1 && parentPath.equals(tagPaths.get(0).getParentPath()) && !copy) {
            //rename
            TagDiff diff = new TagDiff();
            ClientTag tag = findTag(parentFolder);
            boolean isFolder = tag != null && tag.getType() == TagType.Folder;
            // When parentFolder names an existing folder, nothing is renamed.
            if (!isFolder) {
                diff.setName(parentFolder.getItemName());
                editTags(tagPaths, diff);
            }
        }
        else if (parentPath == null || folder == null || folder.getType() != TagType.Folder) {
            throw new IllegalArgumentException("Parent tag folder '" + parentFolder + "' not found.");
        }
        else {

            for (TagPath path : tagPaths) {
                ret.add(moveTag(parentPath, folder, path, copy, policy));
            }
        }

        return ret;
    }

    private TagPath moveTag(TagPath parentPath, ClientTagFolder folder, TagPath tagPath, boolean copy, CollisionPolicy policy) {
        TagPath path = null;

        // The copy is added first, while the source can still be read through getTag; the source
        // is removed only for a move. Returns null when no add was done.
        if (tagPath.getParentPath() != parentPath || copy) {
            path = addTag(parentPath, folder, getTag(tagPath), policy);
            if (!copy) {
                removeTag(tagPath);
            }
        }

        return path;
    }

    /**
     * Makes a deep copy using ProjectTag for client tags and recursion for subfolders. Input that
     * is not a TagNode yields an empty folder with the same name.
     */
    private ClientTagFolder copyFolder(Tag folder) {
        ClientTagFolder copy = new ClientTagFolder(folder.getName());
        if (folder instanceof TagNode) {
            List<? extends TagNode> children = ((TagNode) folder).getChildren();
            if (children != null) {
                for (TagNode t : children) {
                    if (t.getType() == TagType.Client) {
                        copy.addChild(new ProjectTag(t));
                    }
                    else if (t.getType() == TagType.Folder) {
                        copy.addChild(copyFolder(t));
                    }
                    else {
                        throw new IllegalArgumentException("Unexpected tag type found in copyFolder: " + t.getType());
                    }
                }
            }
        }
        return copy;
    }

    /**
     * A missing children list counts as valid. A nested folder is valid only if its whole subtree
     * is, and the scan continues after the first failure.
     */
    private boolean folderContainsOnlyClientTags(TagNode folder) {
        List<? extends TagNode> children = folder.getChildren();
        if (children != null) {
            boolean ret = true;
            for (TagNode t : children) {
                if (t.getType() == TagType.Folder) {
                    ret &= folderContainsOnlyClientTags(t);
                }
                else {
                    ret &= t.getType() == TagType.Client;
                }
            }
            return ret;
        }
        else {
            return true;
        }
    }

    @Override
    public Tag getTag(TagPath path) {
        return findTag(path);
    }

    /**
     * Missing paths give null entries, so the result lines up index for index with paths.
     */
    public List<Tag> getTags(List<TagPath> paths) {
        List<Tag> ret = new ArrayList<>();
        for (TagPath p : paths) {
            ret.add(findTag(p));
        }
        return ret;
    }

    /**
     * Walks upward from path and returns the first tag found that is a folder. Returns null as
     * soon as a path level does not exist.
     */
    protected ClientTag findTagParent(TagPath path) {
        ClientTag probe = null;
        do {
            probe = findTag(path);
            path = path.getParentPath();
        }
        while (probe != null && probe.getType() != TagType.Folder);
        return probe;
    }

    /**
     * Returns path itself when it names a folder. Otherwise it climbs one level at a time and
     * stops at the first ancestor that is a folder or does not exist, so callers must still check
     * findTag on the result.
     */
    protected TagPath findTagParentPath(TagPath path) {
        ClientTag probe = findTag(path);
        if (probe != null && probe.getType() == TagType.Folder) {
            return path;
        }
        do {
            path = path.getParentPath();
            probe = findTag(path);
        }
        while (probe != null && probe.getType() != TagType.Folder);

        return path;
    }

    protected ClientTag findTag(TagPath path) {
        int level = 0;
        ClientTag parent = root;
        // A zero-length path returns root itself. The first missing component sets parent to null,
        // which ends the loop and makes the result null.
        while (level < path.getPathLength() && parent != null) {
            ClientTag child = parent.findChild(path.getPathComponent(level));
            if (child == null) {
                parent = null;
            }
            else {
                parent = child;
            }
            level++;
        }
        return parent;
    }

    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        // The two lists are parallel: the path at each index is paired with the listener at the
        // same index.
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }
        for (int i=0;i<paths.size(); i++) {
            subscribe(paths.get(i), listeners.get(i));
        }
    }

    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }
        for (int i=0;i<paths.size(); i++) {
            unsubscribe(paths.get(i), listeners.get(i));
        }
    }

    public void subscribe(TagPath path, TagChangeListener listener) {
        // Passes the tag found at the path, or null when the path does not exist.
        subMgr.subscribe(path, listener, findTag(path));
    }

    public void unsubscribe(TagPath path, TagChangeListener listener) {
        subMgr.unsubscribe(path, listener);
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public void setResourceId(ProjectResourceId resourceId) {
        this.resourceId = resourceId;
    }

    public ClientTag getRoot() {
        return root;
    }

    /**
     * Replaces the whole tree. The old root's bindings stop, its state moves to the new root, and
     * the new root starts binding unless delayStartup is set; with the delay, startup must be
     * called later.
     */
    public void setRoot(ClientTag newRoot, boolean delayStartup) {
        ClientTag oldRoot = root;
        //stop the bindings so they can remove listeners before we transfer subscriptions
        if (oldRoot != null) {
            oldRoot.stopBinding();
        }
        root = newRoot;
        if (oldRoot != null) {
            oldRoot.transferState(root);
        }

        if (!delayStartup) {
            root.startBinding(appContext, null, subMgr);
            // Only an AbstractClientTag root gets the change event.
            if (root instanceof AbstractClientTag) {
                ((AbstractClientTag) root).fireTagChange(null);
            }
        }
    }

    /**
     * Starts bindings from the root, then presets tag values from launch parameters.
     */
    public void startup() {
        root.startBinding(appContext, null, subMgr);

        // The names come as a semicolon-separated list, each value in its own property:
        // "Line;Shift" reads javaws.launchparam.Line and javaws.launchparam.Shift.
        String params = System.getProperty("javaws.launchparams");
        if (StringUtils.isNotBlank(params)) {
            String [] names = StringUtils.split(params, ";");
            for (String name : names) {

                try {
                    String stringVal = System.getProperty("javaws.launchparam." + name);
                    // Names are matched only against direct children of root, and only Client tags
                    // take a value; folders and unknown names are skipped without logging.
                    ClientTag tag = root.findChild(name);
                    if (tag != null) {
                        TagType type = tag.getType();
                        if (type == TagType.Client) {
                            DataType dataType = (DataType) tag.getAttribute(TagProp.DataType).getValue();
                            // The string is coerced to the Java type of the tag's DataType before
                            // it becomes the current value.
                            Object coerced = TypeUtilities.coerce(stringVal, dataType.getJavaType());
                            tag.setCurrentValue(new BasicQualifiedValue(coerced));
                        }
                    }
                }
                catch (Exception ex) {
                    // A failure on one name is logged, and the remaining names are still
                    // processed.
                    log.warn("Error handling client param: " + name, ex);
                }
            }
        }
    }

    public void shutdown() {
        root.stopBinding();
    }

    public void setPaused(boolean paused) {
        //to complete the interface
    }


    /**
     *
     * @param paths TagPaths to read to find value from
     * @return a value per TagPath
     */
    public List<QualifiedValue> read(List<TagPath> paths) {
        List<QualifiedValue> ret = new ArrayList<>();
        for (TagPath p : paths) {
            ClientTag t = findTag(p);
            // Missing tags give NOT_FOUND. Otherwise the property named on the path is read, which
            // can be null.
            ret.add(t == null ? QualifiedValue.NOT_FOUND : t.getAttribute(p.getProperty()));
        }
        return ret;
    }

    public WriteOperation write(TagPath path, Object value) {
        ClientTag tag = findTag(path);
        // Folders and missing paths are both reported as not found.
        if (tag != null && tag.getType() != TagType.Folder) {
            // The permission check applies whenever the value is written, whether the Value
            // property is named explicitly or the property is null.
            if ((path.getProperty() == null || TagProp.Value.equals(path.getProperty()))
                    && !tag.hasPermission(true)) {
                return new ErrorWriteOp(path, value, "Insufficient privileges.");
            }
            else {
                try {
                    // A null property or the Value property goes through setCurrentValue; any
                    // other property is stored as an attribute.
                    if (path.getProperty() == null || WellKnownTagProps.Value.equals(path.getProperty())) {
                       tag.setCurrentValue(BasicQualifiedValue.fromObject(value));
                    }
                    else {
                        tag.setAttribute(path.getProperty(), BasicQualifiedValue.fromObject(value));
                    }
                    // Only a write that completes raises the flag; a thrown exception is logged
                    // and returned as an ErrorWriteOp.
                    modified = true;
                    return new SuccessfulWrite(path, value);
                 }
                 catch (Exception ex) {
                     log.error("Error writing to tag.", ex);
                    return new ErrorWriteOp(path, value, ex);
                 }
            }
        }
        else {
             return new ErrorWriteOp(path, value, "Tag \"" + path + "\" not found."); 
        }
    }

    /**
     * The parameter shadows the root field. Returns a new list, empty when the path is missing or
     * has no children list.
     */
    public List<Tag> browse(TagPath root) {
        List<TagNode> v;

        ClientTag tag = findTag(root);

        if (tag != null) {
            v = tag.getChildren();
        }
        else {
            v = null;
        }

        return (v == null) ? new ArrayList<Tag>(0) : new ArrayList<Tag>(v);
    }

    public boolean isModified() {
        return modified;
    }

    public void clearModified() {
        modified = false;
    }

    /**
     * Builds a detached folder; it is not added to the tree here.
     */
    public TagNode createFolder(String name) {
        return new ClientTagFolder(name);
    }
    
    /**
     * Merges the configuration into a fresh TagDefinition and wraps it as a detached client tag.
     */
    public TagNode createTag(BoundPropertySet config) {
        TagDefinition def = new TagDefinition();
        def.merge(config);
        return new ProjectTag(def);
    }


    /**
     * Gives the script manager tasks that use the client context's execution manager and prepare
     * the script context for client tags.
     */
    protected class ClientTagScriptManager extends TagScriptManager {

        public ClientTagScriptManager(VisionClientContext parent) {
            super(parent, parent.getExecutionManager());
        }


        protected Task createTask() {
            return new ClientTask();
        }

        protected class ClientTask extends Task {
            protected ClientTask() {
                super(ClientTagScriptManager.this);
            }

            /**
             * Before a script runs, sets the default datasource and tag provider from the client
             * context, and makes relative tag paths resolve against the parent of sourcePath.
             */
            protected void configureScriptContext() {
                ScriptContext.setDefaultDatasource(ProjectTagManager.this.appContext.getDefaultDatasourceName());
                ScriptContext.setDefaultTagProvider(ProjectTagManager.this.appContext.getDefaultTagProviderName());
                ScriptContext.setRelativeTagPathRoot(sourcePath.getParentPath());
            }
        }

    }
}
