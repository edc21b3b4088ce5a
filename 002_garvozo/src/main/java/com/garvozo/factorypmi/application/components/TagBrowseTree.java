/*
 * Shows a scrollable Swing tree that browses realtime tags or, in historical mode, historical
 * providers, and exposes its root path, its selection (as a one-column String dataset), its
 * selection mode and its tree mode as bound properties. init builds the tree, the selection model,
 * the renderer, the drag handler and the listeners, but needs no context. onStartup, run again by
 * every refresh, creates the realtime root node and starts a StartupWorker. That worker installs
 * VisionTagTreeModel on the event thread and then reapplies the saved property values in a fixed
 * order. Selection flows both ways: tree clicks go through synchDatasetToTree into
 * setSelectedPaths without touching the tree, and setting the dataset resolves rows into tree
 * paths and selects them. The inner model reads the outer treeMode, modeChanged, rootNodePath and
 * system roots, and it clears rootNodePath itself, which is why startup works from saved copies.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.collect.Sets;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.tagbrowsetree.ClientTagTreeTransferHandler;
import com.garvozo.factorypmi.application.components.tagbrowsetree.TagBrowseHistoricalProvidersNode;
import com.garvozo.factorypmi.application.components.tagbrowsetree.TagBrowseRootNode;
import com.garvozo.factorypmi.application.components.tagbrowsetree.TagBrowseTreeFilter;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.TagRenderer;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.FilterableRootNode;
import com.garvozo.ignition.client.tags.tree.node.HistoricalProvidersNode;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Declares the antialias property as removed from this component's property set, with no renames.
 */
@PropertyAmendments(removals = {@PropRemoved(value = "antialias")}, renames = {})
public class TagBrowseTree extends AbstractVisionScrollPane implements ExtensibleComponent, LocaleListener {

    //constants
    public static final int MODE_REALTIME = 0;
    // The treeMode values. Most branches test only for MODE_HISTORICAL, so there any other value
    // takes the realtime path.
    public static final int MODE_HISTORICAL = 1;



    //basic props
    protected JTree tree;
    // Used only in realtime mode; resetRoot swaps in HistoricalProvidersNode.RENDERER for
    // historical mode and puts this one back afterwards.
    protected TagBrowseTreeRenderer renderer;
    // Created by init but attached to the tree only by startupModel, so the tree shows no tag
    // model until startup has run.
    protected TreeModel treeModel;
    // Created lazily as a CustomSelectionModel and shared with the tree; fireTreeStructureChanged
    // detaches and reattaches selectionListener on it.
    protected TreeSelectionModel treeSelectionModel;
    protected TreeSelectionListener selectionListener;
    // Wraps the tree, so it can only be built after the tree exists.
    protected TransferHandler tagTransferHandler;
    // Default preferred size, 200 wide by 300 high.
    private static final Dimension START_DIM = new Dimension(200, 300);
    // Stays null until init assigns it; fireTreeStructureChanged checks for that because the model
    // may fire during construction.
    protected Runnable selectionRunner;
    protected StartupWorker startupWorker;


    // Trees
    //
    TagBrowseRootNode realtimeSystemRoot;
    // Created once by resetRoot the first time historical mode is shown, and reused after that.
    HistoricalProvidersNode historicalSystemRoot;

    // Properties
    protected String rootNodePath; // The default root node from which to browse
    // Starts as one row holding a null path, the same placeholder used whenever nothing resolves.
    protected Dataset selectedPaths = createInitialDataset(); // The currently selected paths
    // Applied to the tree in init, and again by setSelectionMode once a context exists.
    protected int selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION;
    protected int treeMode = MODE_REALTIME;
    // showHistorical and showRealtime only take effect through the TagBrowseTreeFilter built in
    // onStartup and resetRoot.
    protected boolean showHistorical = true;
    protected boolean showRealtime = true;
    protected boolean showRootNode = true;
    // init always turns root handles on; this value reaches the tree only through
    // setShowRootNodeHandles.
    protected boolean showRootNodeHandles = true;
    protected Font font; //  We need to keep track of the font, because when the model is created in startup,
                        // The font property will set the renderers font which has to wrap the super (because we
                        // have to check if there is no renderer, then we use the super version)
                        // so we have to keep track of the font property until we need it



    // Internal flags
    private boolean modeChanged = false;

    // Stays true until the first setRootNodePath call that sees a context. While it is true, that
    // setter calls setRootNode even when the path has not changed, and skips the extra browse
    // step. Being transient, the flag is not serialized.
    private transient boolean isStartup = true;
    // Passed to ExtensionFunction.invoke when the popup menu is built.
    private final LoggerEx log = VisionModule.getLogger("Components.TagBrowseTree");

    // Labelled from the translation bundle and relabelled by localeChanged; both popup variants
    // add it, so every menu offers a refresh.
    AbstractAction refreshAction = new AbstractAction(TranslationUtils.translateBundleString(this, "TagBrowseTree.RefreshAction.Name"),
            ClientIconUtil.getIcon("refresh")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            refresh();
        }
    };

    // Everything that needs no context is built here; tag loading waits for setContext and
    // onStartup.
    public TagBrowseTree() {
        super();
        init();
    }

    // The order matters: the tree must exist before the selection model, the renderer and the
    // transfer handler are attached to it, and the listeners are added last.
    protected void init() {
        setPreferredSize();


        // getTree creates an AutoscrollingJTree, which createTransferHandler relies on through its
        // cast.
        tree = getTree();
        tree.setSelectionModel(getSelectionModel());
        tree.setExpandsSelectedPaths(true);
        setViewportView(tree);
        treeModel = getTreeModel();
        tree.setRootVisible(showRootNode);
        tree.setShowsRootHandles(true);
        tree.setExpandsSelectedPaths(true);
        tree.setScrollsOnExpand(true);
        // A JTree shows its renderer's tool tips only when registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);

        renderer = getRenderer();
        tree.setCellRenderer(renderer);
        // Pushes the initial selectionMode field value into the selection model.
        tree.getSelectionModel().setSelectionMode(selectionMode);
        tagTransferHandler = createTransferHandler();
        setTransferHandler(tagTransferHandler);
        // Pushes the stored dataset back onto the tree with update true. fireTreeStructureChanged
        // schedules it so that a rebuilt tree gets its selection back.
        selectionRunner = new Runnable() {
            @Override
            public void run() {
                setSelectedPaths(getSelectedPaths(),true);
            }
        };
        // Tree selection changes flow into the dataset property. synchDatasetToTree uses update
        // false, so the tree is not re-selected and no loop results.
        selectionListener = new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                synchDatasetToTree();
            }
        };

        // Children are browsed lazily, just before a node is opened, rather than when the tree is
        // built.
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                //Lazy Browse Implementation
                TreePath path = event.getPath();
                Object nodeObj = path.getLastPathComponent();
                // Realtime nodes are BrowseTreeNode, but only the AbstractBrowseNode ones can
                // browse.
                if (nodeObj instanceof BrowseTreeNode) {
                    BrowseTreeNode node = (BrowseTreeNode) path.getLastPathComponent();
                    if(node instanceof AbstractBrowseNode) {
                        AbstractBrowseNode browseNode = (AbstractBrowseNode) node;
                        browseNode.maybeBrowseAsync();
                    }
                } else if (nodeObj instanceof HistoricalProvidersNode.HistoricalBrowseResultNode) {
                    HistoricalProvidersNode.HistoricalBrowseResultNode node = (HistoricalProvidersNode.HistoricalBrowseResultNode) nodeObj;
                    node.blockLoad();
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }
        });

        // CustomSelectionModel ignores duplicate adds, so registering here and again in
        // fireTreeStructureChanged never stacks the listener.
        tree.getSelectionModel().addTreeSelectionListener(selectionListener);
        // The inner MouseListener class, not the AWT interface of the same name, handles popup
        // menus and syncs the selection when the mouse is released.
        tree.addMouseListener(new MouseListener());
    }

    /**
     * Get the model that controls which tags are selected in the tree.
     */
    protected TreeSelectionModel getSelectionModel() {
        // Lazily created, so init and fireTreeStructureChanged always work on the same instance
        // the tree holds.
        if (treeSelectionModel == null) {
            treeSelectionModel = new CustomSelectionModel();
        }
        return treeSelectionModel;
    }

    /**
     * Create the DnD transfer handler.
     * Override this in sub classes if you want different drag behavior.
     */
    protected TransferHandler createTransferHandler() {
        // The cast needs the tree to be an AutoscrollingJTree; a subclass that overrides getTree
        // with another JTree type must override this method too.
        return new ClientTagTreeTransferHandler((AutoscrollingJTree) tree);
    }

    // Nearly every loading step below does nothing while the context is null, so this must be
    // called before onStartup for the tree to fill.
    public void setContext(VisionClientContext theContext) {
        context = theContext;
    }

    @Override
    public void onStartup() {
        // The realtime root is created even without a context; resetRoot in realtime mode depends
        // on it existing.
        super.onStartup();
        TagBrowseTreeFilter filter = new TagBrowseTreeFilter(this, showRealtime, showHistorical);
        realtimeSystemRoot = new TagBrowseRootNode(context,filter,treeMode);
        if(context != null && tree != null && treeModel != null) {
            // The property values are copied now because startupModel calls resetRoot, which can
            // set rootNodePath to null before the worker's done runs.
            String persistedRootNodePath = rootNodePath;
            Dataset persistedSelectionPaths = selectedPaths;
            int persistedSelectionMode = selectionMode;
            int persistedTreeMode = treeMode;
            startupWorker = new StartupWorker(persistedRootNodePath, persistedSelectionPaths, persistedSelectionMode, persistedTreeMode);
            startupWorker.execute();
        }

    }
    // Runs on the event thread through StartupWorker and installs the model before resetting its
    // root.
    protected void startupModel() {
        if(tree != null) {
            tree.setModel(getTreeModel());
            startupTreeModelRoot();
        }
    }

    // Builds one String column named selectedPath with one row holding null. The raw List cast
    // lets the Class<?> list pass as the column-type list.
    protected Dataset createInitialDataset() {
        ArrayList<String> goodNames = new ArrayList<String>();
        goodNames.add("selectedPath");
        ArrayList<Class<?>> goodTypes = new ArrayList<Class<?>>();
        goodTypes.add(String.class);
        BasicDataset goodDataset = new BasicDataset(goodNames, (List) goodTypes, new Object[1][1]);
        return goodDataset;
    }

    protected void startupTreeModelRoot() {
        // The cast means any override of getTreeModel must still return a VisionTagTreeModel;
        // several methods here make the same cast.
        VisionTagTreeModel model = (VisionTagTreeModel) getTreeModel();
        model.resetRoot();
    }

    // Returns the parsed TagPath in realtime mode and null otherwise. The model's root is changed
    // only when a matching node is found; a blank path, or a pending mode change, resets the root
    // to the whole system tree.
    private TagPath setRootNode(String rootNodePath) throws IOException  {
        TagPath userSelectedRootPath = null;
        if(context != null && tree != null && treeModel != null) {
            if(rootNodePath == null) {rootNodePath = "";}
            VisionTagTreeModel model = (VisionTagTreeModel) treeModel;
            // When modeChanged is set, the configured path belongs to the old mode, so it is not
            // looked up.
            if (StringUtils.isNotBlank(rootNodePath) && modeChanged == false) {
                if(MODE_HISTORICAL == treeMode) {
                    // Removes the brackets so the first segment becomes a plain component:
                    // "[hist]a/b" becomes "hist]a/b" and then "hist/a/b".
                    rootNodePath = rootNodePath.replace("[", "");
                    rootNodePath = rootNodePath.replace("]", "/");
                    QualifiedPathUtils.parsePossibleTagpathNew(rootNodePath.trim());
                    QualifiedPath qp = QualifiedPath.parse(rootNodePath.trim());
                    QualifiedPath newQp = toFullQualifiedPath(qp);
                    // Searches from historicalSystemRoot, so only nodes that the historical tree
                    // already holds can match.
                    TreePath treePath = model.findHistoricalPathFor(newQp);
                    if(treePath != null) {
                        HistoricalProvidersNode.HistoricalBrowseResultNode  result = (HistoricalProvidersNode.HistoricalBrowseResultNode) treePath.getLastPathComponent();
                        model.setRoot(result);
                    }
                } else {
                    String defaultName = context.getDefaultTagProviderName();
                    // Paths without a provider prefix are parsed against the context's default tag
                    // provider.
                    userSelectedRootPath = TagPathParser.parse(defaultName, rootNodePath.trim());
                    TreePath treePath = model.findPathFor(userSelectedRootPath);
                    if (treePath != null){
                        AbstractBrowseNode browseNode = (AbstractBrowseNode) treePath.getLastPathComponent();
                        model.setRealtimeRootNode(browseNode);
                        browseNode.maybeBrowseAsync();
                    }
                }
            } else {
                userSelectedRootPath = null;
                model.resetRoot();
            }
        }
        return userSelectedRootPath;
    }

    // Tags each component by its position: the first as histprov, the second as drv, the third as
    // tag, and any further ones with a null type. For example, components hist, d1, T, sub become
    // histprov hist, drv d1, tag T and a null-typed sub, matching the shape that
    // findHistoricalPathFor compares against.
    protected QualifiedPath toFullQualifiedPath(QualifiedPath qp){
        QualifiedPath newQp = new QualifiedPath();
        for (int i = 0; i < qp.getPathLength();i++){
            String comp = qp.getPathComponent(i);
            switch (i) {
                case 0:
                    newQp = newQp.extend("histprov", comp);
                    break;
                case 1:
                    newQp = newQp.extend("drv", comp);
                    break;
                case 2:
                    newQp = newQp.extend("tag", comp);
                    break;
                default:
                    newQp = newQp.extend(null, comp);
                    break;
            }
        }
        return newQp;
    }

    @Override
    public Font getFont() {
        // Falls back to the inherited font while none has been set through setFont.
        if(font == null){
            return super.getFont();
        }
        return font;
    }

    @Override
    public void setFont(Font font) {
        // A null font is stored but not pushed on, so getFont then returns the inherited font
        // again.
        this.font = font;
        if (font != null) {
            // The renderer can still be null if a font is set before init; getRenderer later
            // passes the stored font to its constructor.
            if(renderer != null) {
                renderer.setFont(font);
            }
            super.setFont(font);
        }
    }

    /**
     * Set the preferred size of the tree. We want a smaller default than 100%,100%.
     * Override this if you always want a constant preferred size.
     */

    protected void setPreferredSize() {
        setPreferredSize(START_DIM);
    }

    /**
     * Get the tree that displays the hierarchy of tags and tag folders. Override
     * this if you need to customize the way that the tree looks or acts.
     *
     * @return tree
     */
    public JTree getTree() {
        // Lazily created; init stores the result in the same field.
        if (tree == null) {
            tree = new AutoscrollingJTree();
            return tree;
        } else {
            return tree;
        }

    }

    public ClientContext getContext() {
        return context;
    }

    /**
     * Gets the TreeModel that is used to browse for tags. By default,
     * the {@link VisionTagTreeModel} is used. Override this method if you need the tree to have
     * another treemodel.
     *
     * @return the Treemodel for this tree
     */

    public TreeModel getTreeModel() {
        // Lazily created; the tree gets it only when startupModel runs.
        if (treeModel == null) {
            treeModel = new VisionTagTreeModel();
            return treeModel;
        } else {
            return treeModel;
        }

    }

    /**
     * Create the default tree renderer, using the font property of this component.
     */

    protected TagBrowseTreeRenderer getRenderer() {
        // The font is captured when the renderer is created; later changes reach it through
        // setFont.
        if(renderer == null) {
          renderer = new  TagBrowseTreeRenderer(font);
        }
        return renderer;

    }


    /**
     * Takes the current state of the tree and updates the dataset and published property to reflect the current
     * state of the tree. Calls the setSelectedPaths with a flag that does not refresh the tree to avoid an infinite
     * loop.
     */
    protected void synchDatasetToTree() {
        // Reads the tree's current selection and turns it into the dataset form. Off the event
        // thread the property update is deferred to the event thread; on it, the update runs at
        // once.
        VisionTagTreeModel model = (VisionTagTreeModel) getTreeModel();
        TreePath[] selectedPaths = tree.getSelectionPaths();
        final Dataset selectedPathsData = model.treePathsToDataset(selectedPaths);
        if(!EventQueue.isDispatchThread()){
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setSelectedPaths(selectedPathsData,false);
                }
            });
        } else {
            setSelectedPaths(selectedPathsData,false);
        }
    }

    /**
     * A convenience method showing errors
     */
    protected void showError(String errorMessage) {
        ErrorUtil.showError(errorMessage);
    }

    // Two blank or null values count as equal, and otherwise values are compared after trimming,
    // with case mattering: null and "  " match, and " a" matches "a ", but "A" does not match "a".
    protected boolean isSame(String path1, String path2) {
        return (StringUtils.isBlank(path1) && StringUtils.isBlank(path2))
                ||  (path1 != null && path2 != null && path1.trim().equals(path2.trim()));
    }

    protected String getStringFromBundle(String key) {
        return BundleUtil.get().getStringLenient(key);
    }

    protected TreePath[] dataSetToTreePathsInternal(Dataset dataset) {
        // Resolves dataset rows into tree paths relative to the current model root; rows that
        // cannot be found are left out.
        return ((VisionTagTreeModel) getTreeModel()).datasetToTreePathArray(dataset);
    }

    protected boolean pathsInCorrectFormat(Dataset paths) {
        // Accepts null, or any dataset with exactly one column of type String; the column name is
        // not checked. A two-column dataset, for example, shows an error dialog and returns false.
        if(paths == null) {
            return true;
        } else if (paths.getColumnNames().size() == 1 && paths.getColumnTypes().size() == 1 && paths.getColumnTypes().get(0) == String.class) {
            return true;
        } else {
            error(getStringFromBundle("fpmi.Components.TagBrowseTree.FormatErrorMessage"));
            return false;
        }
    }


    protected void error(String errorMessage) {
       ErrorUtil.showError(errorMessage);
    }

    // Holds the scripted functions; maybeShowPopup looks up createPopupMenu in them by name.
    Map<String, ExtensionFunction> extensionFunctions = null;
    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;
        // Swapping the functions rebuilds the tree through refresh.
        refresh();
    }

    public LoggerEx getLog() {
        return log;
    }

    // Re-applies the root path, reloads the current root node, and then reruns onStartup. That
    // builds a new realtime root and a new StartupWorker, which restores the saved properties
    // again.
    public void refresh() {
        try {
            setRootNode(getRootNodePath());
        } catch (IOException e) {
            showError(e.getMessage());
        }
        // setRootNode can clear rootNodePath through resetRoot when the path is blank; a reload
        // happens only while a path is still set.
        if(rootNodePath != null){
            //reload the current root node
            Object currentRoot = getTreeModel().getRoot();
            if(currentRoot instanceof BrowseTreeNode) {
                 BrowseTreeNode browseTreeNode = (BrowseTreeNode) currentRoot;
                browseTreeNode.reload();
            }
        }
        onStartup();


    }
/* Accessors */
    public void setRootNodePath(String rootNodePath) {
        // The field is assigned before any tree work, so it keeps the new value even if parsing
        // throws.
        String oldRootNodePath = this.rootNodePath;
        this.rootNodePath = rootNodePath;
        try {
            // Without a context only the field and the event change; once a context exists, the
            // tree is touched on the first call or whenever the trimmed path actually differs.
            if(context != null && (isStartup || !isSame(rootNodePath, oldRootNodePath))){
               // setRoot from Default Root to Browse
               TagPath rootPath = setRootNode(rootNodePath);
               // isStartup means we havent started anything has just been instantiated
                if (!isStartup){
                    if(StringUtils.isBlank(rootNodePath)) {
                         ((VisionTagTreeModel) getTreeModel()).resetRoot();
                    } else {
                        // we only want to do this when not isStartup. becasue it is done no matter what in isStartup
                        if(MODE_REALTIME == treeMode) {
                            // Browses the new realtime root right away instead of waiting for the
                            // user to open it.
                            TreePath path =((VisionTagTreeModel) getTreeModel()).findPathFor(rootPath);
                            if(path != null) {
                                BrowseTreeNode node = (BrowseTreeNode) path.getLastPathComponent();
                                node.maybeBrowseAsync();
                            }
                        }
                    }

                }
                // Cleared only inside this branch, so calls made before a context exists leave the
                // startup state in place.
                isStartup = false;
            }
        } catch (IOException e) {
            showError(e.getMessage());
        }
        // The event carries the argument as its new value, even when resetRoot has cleared the
        // field in the meantime.
        firePropertyChange("rootNodePath", oldRootNodePath, rootNodePath);
    }

    public String getRootNodePath() {
        return rootNodePath;
    }


    /**
     * @return selectedTagPaths Dataset with a single String column "selectedPath".
     * Each row represents a selected path in string form
     */
    public Dataset getSelectedPaths() {
        return selectedPaths;
    }

    public void setSelectedPaths(Dataset selectedPaths) {
        // Callers from outside always update the tree selection as well as the property.
        setSelectedPaths(selectedPaths, true);
    }

    // Stores the dataset first, resolves it into tree paths when a context exists, and with update
    // set selects them. Selecting calls selectionListener, which, when on the event thread,
    // replaces selectedPaths with the dataset derived from the tree before this method continues.
    // A property change fires only when the stored rows differ from the old ones.
    protected void setSelectedPaths(Dataset selectedPaths, boolean update) { //update flag to avoid an infinite loop
        Dataset oldPaths = this.selectedPaths;
        this.selectedPaths = selectedPaths;
        final boolean fire;
        // A badly formatted dataset is still stored, and it always fires an event.
        if(pathsInCorrectFormat(selectedPaths)) {
            if(context != null) {
                TreePath[] treeSelectionPaths = dataSetToTreePathsInternal(selectedPaths);
                if(treeSelectionPaths != null && update) {
                    TreeSelectionModel selectionModel = tree.getSelectionModel();
                    selectionModel.setSelectionPaths(treeSelectionPaths);
                }
                // A null dataset, or rows that match no node, leave the one-null-row placeholder
                // as the property value.
                if(treeSelectionPaths == null || treeSelectionPaths.length == 0) { //empty list selected path is wrong
                    this.selectedPaths = createInitialDataset();
                }
            }

            // Either side can be null only when there was no context to substitute the
            // placeholder.
            if( this.selectedPaths == null || oldPaths == null) {
                fire = true;
            } else {
                if (this.selectedPaths.getRowCount() != oldPaths.getRowCount()) {
                    fire = true;
                } else {
                    boolean lFire = false;
                    for (int i = 0; i < this.selectedPaths.getRowCount(); i++) {
                        // Rows are compared in order and without case, so changing "[default]A" to
                        // "[default]a" fires no event.
                        if (!TypeUtilities.equalsIgnoreCase(this.selectedPaths.getValueAt(i, 0), oldPaths.getValueAt(i, 0))) {
                            lFire = true;
                            break;
                        }
                    }
                    fire = lFire;
                }
            }


        } else {
            fire = true;
        }

        if(fire) {
            firePropertyChange("selectedPaths", oldPaths, this.selectedPaths);
        }
    }

    public int getSelectionMode(){
        return selectionMode;
    }

    public void setSelectionMode(int selectionMode){
        int oldSelectionMode = this.selectionMode;
        this.selectionMode = selectionMode;
        // Before a context exists the mode is only stored; StartupWorker.done applies it later.
        if(context != null) {
            tree.getSelectionModel().setSelectionMode(selectionMode);
        }
        firePropertyChange("selectionMode", oldSelectionMode, this.selectionMode);
    }

    public int getTreeMode() {
        return treeMode;
    }

    public void setTreeMode(int treeMode) {
        int oldTreeMode = this.treeMode;
        // The new mode must be stored before refresh, because resetRoot and the path lookups read
        // treeMode.
        this.treeMode = treeMode;

        if(oldTreeMode != this.treeMode) {
            //MODE CHANGED!!
            modeChanged = true;
            refresh();
        }

        firePropertyChange("treeMode", oldTreeMode, this.treeMode);

    }

    public boolean isShowHistorical() {
        return showHistorical;
    }

    public void setShowHistorical(boolean showHistorical) {
        boolean oldHistorical = this.showHistorical;
        this.showHistorical = showHistorical;
        // The filter built in onStartup and resetRoot reads this flag, so only a change triggers a
        // rebuild.
        if(oldHistorical != this.showHistorical) {
            refresh();
        }
        firePropertyChange("showHistorical", oldHistorical, this.showHistorical);
    }

    public boolean isShowRealtime() {
        return showRealtime;
    }

    public void setShowRealtime(boolean showRealtime) {
        boolean oldRealtime = this.showRealtime;
        this.showRealtime = showRealtime;
        // Same rebuild rule as showHistorical.
        if(oldRealtime != this.showRealtime) {
            refresh();
        }
        firePropertyChange("showRealtime", oldRealtime, this.showRealtime);
    }

    public boolean isShowRootNode() {
        return showRootNode;
    }

    public void setShowRootNode(boolean showRootNode) {
        // Fires no property change; resetRoot applies the value again whenever the realtime root
        // is installed.
        this.showRootNode = showRootNode;
        if(tree != null) {
            tree.setRootVisible(showRootNode);
            tree.repaint();
        }
    }

    public boolean isShowRootNodeHandles() {
        return showRootNodeHandles;
    }

    public void setShowRootNodeHandles(boolean showRootNodeHandles) {
        this.showRootNodeHandles = showRootNodeHandles;
        if(tree != null) {
            tree.setShowsRootHandles(showRootNodeHandles);
            tree.repaint();
        }
    }



    @Override
    public void localeChanged(Locale locale) {
        // Only the action's name changes; menus are built on each popup, so the next one shows the
        // new label.
        if(refreshAction != null) {
            refreshAction.putValue(AbstractAction.NAME, TranslationUtils.translateBundleString(this, "TagBrowseTree.RefreshAction.Name"));
        }
    }

    // Holds the tree's nodes and converts between selected tree paths and selection datasets. It
    // swaps the root between the realtime and historical system trees, or a subfolder of either,
    // based on the outer treeMode.
    public class VisionTagTreeModel extends DefaultTreeModel implements TagTreeModel {
        private BrowseTreeNode realtimeRootNode;
        private HistoricalProvidersNode.HistoricalBrowseResultNode historicalRootNode;
        /**
         * Every FilterableRootNode installed as the realtime root gets block called with each of
         * these names.
         */
        Set<String> blockedProviders = Sets.newHashSet();

        public VisionTagTreeModel() {
            // Starts with no root. The asksAllowsChildren flag set to true makes DefaultTreeModel
            // decide leaf status from getAllowsChildren.
            super(null, true);
            blockedProviders.add("client");
            blockedProviders.add("System");
        }

        /**
         * Realtime nodes contribute their full tag path string and historical result nodes their
         * qualified path string; nodes of any other kind are skipped. A null array gives the
         * one-null-row placeholder.
         */
        public Dataset treePathsToDataset(TreePath[] selectedPaths) {
            ArrayList<String> goodNames = new ArrayList<String>();
            goodNames.add("selectedPath");
            ArrayList<Class<?>> goodTypes = new ArrayList<Class<?>>();

            goodTypes.add(String.class);

            if(selectedPaths == null) {
                return new BasicDataset(goodNames, (List) goodTypes, new Object[1][1]);
            } else {
                List<String> paths = new ArrayList<>();
                for(TreePath selectedPath:selectedPaths) {
                    Object nodeObj = selectedPath.getLastPathComponent();
                    if(nodeObj != null) {
                        //if its realtime
                        if(nodeObj instanceof BrowseTreeNode ) {
                            BrowseTreeNode node = (BrowseTreeNode) selectedPath.getLastPathComponent();
                            TagPath tagPath = node.getTagPath();
                            if(tagPath != null) {
                                String tagDisplayPath = tagPath.toStringFull();
                                if(tagDisplayPath != null) {
                                    paths.add(tagDisplayPath);
                                }
                            }
                        } else if(nodeObj instanceof HistoricalProvidersNode.HistoricalBrowseResultNode) {
                            HistoricalProvidersNode.HistoricalBrowseResultNode node = (HistoricalProvidersNode.HistoricalBrowseResultNode) nodeObj;
                            Result result = node.getResult();
                            QualifiedPath path = result.getPath();
                            paths.add(path.toString());
                        }
                    }
                }
                //update dataset
                BasicDataset goodDataset = new BasicDataset(goodNames, (List) goodTypes, new Object[1][paths.size()]);
                for(int i = 0 ;  i < paths.size(); i++) {
                    String path = paths.get(i);
                    goodDataset.setValueAt(i, 0, path);
                }
                return goodDataset;
            }
        }

        /**
         * Returns null only for a null dataset; otherwise rows that are blank, fail to parse or
         * match no node are dropped, so the result may be empty. Each found path is trimmed to
         * begin at the current root so the JTree can select it under a subfolder root.
         */
        public TreePath[] datasetToTreePathArray(Dataset dataset) {
            if(dataset == null) {return null;}
            List<TreePath> paths = new ArrayList<TreePath>(dataset.getRowCount());
            for(int i = 0 ; i < dataset.getRowCount() ; i++) {
                // The cast assumes a String column, which setSelectedPaths checks through
                // pathsInCorrectFormat before calling here.
                String pathString  = (String) dataset.getValueAt(i, 0);
                if(StringUtils.isNotBlank(pathString)) { //don't process empty rows
                    TagPath tagPath = null;
                    if(MODE_HISTORICAL == treeMode) {
                         //Historical
                        QualifiedPath qualifiedPath = QualifiedPathUtils.parsePossibleTagpathNew(pathString);
                        if(qualifiedPath != null ) {
                            // Stored paths are expanded into the histprov, drv and tag form before
                            // searching.
                            qualifiedPath = toFullQualifiedPath(qualifiedPath);
                            TreePath treePath = findHistoricalPathFor(qualifiedPath);
                            TreePath rootTreePath = null;
                            // root is DefaultTreeModel's field; with no root installed yet, no
                            // path can be made relative, so the row is dropped.
                            if(root != null){
                                rootTreePath = new TreePath(root);
                            }

                            if(treePath != null && rootTreePath != null) {
                                TreePathWrapper synchedTreePath = new TreePathWrapper(treePath, rootTreePath);
                                if(synchedTreePath != null && synchedTreePath.getRootRelativePath() != null){
                                    paths.add(synchedTreePath.getRootRelativePath());
                                }
                            }
                        }
                    } else {
                        //Realtime
                        try {
                            // A parse failure shows an error dialog and leaves tagPath null, so
                            // the row is skipped.
                            tagPath = TagPathParser.parse(context.getDefaultTagProviderName(), pathString.trim());
                        } catch (IOException e) {
                            error(e.getMessage());
                        }
                        if(tagPath != null) {
                            TreePath treePath = findPathFor(tagPath);
                            TreePath rootTreePath = null;
                            if(root != null){
                                rootTreePath = new TreePath(root);
                            }

                            if(treePath != null && rootTreePath != null) {
                                TreePathWrapper synchedTreePath = new TreePathWrapper(treePath, rootTreePath);
                                if(synchedTreePath != null && synchedTreePath.getRootRelativePath() != null){
                                    paths.add(synchedTreePath.getRootRelativePath());
                                }
                            }
                        }

                    }
                }
            }
            return paths.toArray(new TreePath[0]);
        }


        /**
         * Stops at the historical result node whose path equals the target. It descends into such
         * a node only when that node's path is an ancestor of the target, so unrelated branches
         * are not walked; other node kinds leave traverseDeeper unchanged.
         */
        protected TreePath findHistoricalPathFor(QualifiedPath pathToFind) {
            TreeNode systemRoot = historicalSystemRoot;
            return TreeVisitor.depthFirstSearch(systemRoot, new TreeVisitor() {
                public boolean visit(TreeNode node) {
                    if (node instanceof HistoricalProvidersNode.HistoricalBrowseResultNode) {
                        HistoricalProvidersNode.HistoricalBrowseResultNode histNode = (HistoricalProvidersNode.HistoricalBrowseResultNode) node;
                        Result result = histNode.getResult();
                        QualifiedPath qualifiedPath = result.getPath();
                        if (qualifiedPath.equals(pathToFind)) {
                            return true;
                        } else {
                            traverseDeeper = qualifiedPath.isAncestorOf(pathToFind);
                        }
                    }
                    return false;
                }
            });
        }

        protected TreePath findPathFor(TagPath path) {
            // Searches from the whole system tree for the mode, not the current root, so a path
            // can be found and then made relative afterwards.
            TreeNode systemRoot = (treeMode == MODE_HISTORICAL) ? historicalSystemRoot : realtimeSystemRoot;
            return TreeVisitor.depthFirstSearch(systemRoot, TreeVisitor.createBrowseTreeVisitor(path));
         }

        /**
         * Installs the whole system tree for the current mode as the root, along with that mode's
         * renderer. The historical branch creates the provider node only once. The realtime branch
         * requires onStartup to have created realtimeSystemRoot, and it installs a fresh filter
         * built from the current show flags.
         */
        public void resetRoot() {
            if(MODE_HISTORICAL == treeMode ) {
                //check for historical root or create it

                if(historicalSystemRoot == null) {
                    historicalSystemRoot  = new TagBrowseHistoricalProvidersNode(getContext().getTagManager(), (DefaultTreeModel)getTreeModel(), null  );
                }
                tree.setCellRenderer(HistoricalProvidersNode.RENDERER);
                super.setRoot(historicalSystemRoot );
            } else {
                realtimeSystemRoot.setTreeMode(treeMode);
                tree.setRootVisible(showRootNode);
                realtimeSystemRoot.setFilter(new TagBrowseTreeFilter(TagBrowseTree.this, showRealtime, showHistorical ));
                realtimeSystemRoot.setTreeMode(treeMode);
                setRealtimeRootNode(realtimeSystemRoot);
                tree.setCellRenderer(getRenderer());
            }
            // After a mode switch the root path property survives once; in every other case
            // resetting the root clears rootNodePath.
            if(modeChanged == true) {
                modeChanged = false;
            } else {
                rootNodePath = null;
            }

        }

        public ClientTagManager getTagManager() {
            if (context != null) {
                return context.getTagManager();
            } else {
                return null;
            }
        }

        public ClientContext getContext(){
            return context;
        }

        /**
         * The previous realtime root is uninstalled before the new one is installed, then blocked
         * provider names are applied if the new root can filter. This runs only for realtime
         * roots; historical roots are set directly through DefaultTreeModel.setRoot.
         */
        public void setRealtimeRootNode(final BrowseTreeNode newRoot) {
            if (realtimeRootNode != null) {
                realtimeRootNode.uninstall();
            }

            newRoot.install(this, -1);
            super.setRoot(newRoot);
            realtimeRootNode = newRoot;
            if (newRoot instanceof FilterableRootNode) {
                blockedProviders
                        .forEach(
                                ((FilterableRootNode)newRoot)::block);
            }
        }

        /**
         * By default, the JTree clears the tree selection model if the tree structure changes. We would like it to
         * retain the previous selection to keep the dataset bindings from acting weird. This attempts to work around
         * that behavior by calling setSelectedPaths using the old selection after the tree changes.
         */
        @Override
        protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
            //unsubscribe from listener otherwise an infinite loop ensues
            getSelectionModel().removeTreeSelectionListener(selectionListener);
            // JTree clears its selection on a structure change; with the listener detached, that
            // clearing does not wipe the dataset property.
            super.fireTreeStructureChanged(source, path, childIndices, children);
            getSelectionModel().addTreeSelectionListener(selectionListener);
            if(selectionRunner == null) {return;} //for startup because this method may get called in the super constructor
            // Coalescing means several structure changes in a row schedule only one restore of the
            // stored selection.
            EDTUtil.coalescingInvokeLater(selectionRunner);
        }

        public void subscribe(TagPath tagPath, TagChangeListener listener) {
                //Currently does Nothing
        }

        public void unsubscribe(TagPath tagPath, TagChangeListener listener) {
                //Currently does Nothing
        }

    }

    // Keeps its own standard font and derives a bold italic variant from it. A null font keeps any
    // previously derived variant.
    public class TagBrowseTreeRenderer extends TagRenderer {

        public TagBrowseTreeRenderer(Font font){
            standardFont = font;
            if(standardFont != null) {
                defaultDsFont = standardFont.deriveFont(Font.BOLD | Font.ITALIC);
            }

        }
        @Override
        public void setFont(Font font){
            standardFont = font;
            if(standardFont != null) {
                defaultDsFont = standardFont.deriveFont(Font.BOLD | Font.ITALIC);
            }

            super.setFont(font);
        }

        /**
         * Returns the font given to this renderer, which is null if none was ever supplied.
         */
        public Font getFont(){
            return standardFont;
        }


    }

    // Carries an absolute path and its version trimmed to start at the current root; callers here
    // read only getRootRelativePath.
    public class TreePathWrapper extends  TreePath {

        private TreePath rootPath;
        private TreePath absolutePath;
        private TreePath rootRelativePath;

        public TreePathWrapper(TreePath absolutePath, TreePath rootPath) {
            super();
            this.rootPath = rootPath;
            this.absolutePath = absolutePath;
            this.rootRelativePath = relativizePath(absolutePath, rootPath);
        }

        /**
         * Returns absolutePath unchanged when rootPath contains every element of it; for the
         * one-element root paths built by the caller, that means absolutePath is the root itself.
         * Otherwise the result starts at the first component equal to the root's first object. For
         * example, System/default/Motors/M1 under root Motors becomes Motors/M1, and a path that
         * never passes through the root gives null, which the caller drops.
         */
        private TreePath relativizePath(TreePath absolutePath , TreePath rootPath) {
            if(absolutePath.isDescendant(rootPath)) {
                return absolutePath;
            } else {
                Object[] rootPathComponents = rootPath.getPath();
                Object[] absolutePathComponents = absolutePath.getPath();
                int index = -1;
                int j = 0 ;

                Object rootFirstObject = rootPathComponents[0];
                for(int i  = 0 ; i < absolutePathComponents.length;i++ ) {
                    Object absoluteObject = absolutePathComponents[i];
                    if(absoluteObject.equals(rootFirstObject)) {
                        index = i;
                        break;
                    }
                }

                if(index == -1) {
                    return null;
                }

                TreePath path  = new TreePath(rootFirstObject);
                for(int i = index+1; i < absolutePathComponents.length; i++){
                    path = path.pathByAddingChild(absolutePathComponents[i]);
                }
                return path;
            }
        }

        public TreePath getRootRelativePath() {
            return rootRelativePath;
        }
    }

    /**
     * Starts up the tree model on the EDT from a SwingWorker, then restores the persisted
     * properties once that is done.
     */
    protected class StartupWorker extends SwingWorker<Integer,Integer> { //Integer is bogus
        /**
         * Copies taken in onStartup, before resetRoot can clear rootNodePath.
         */
        String rootNodePath;
        Dataset selectionPaths;
        int selectionMode;
        int treeMode;
        public StartupWorker(String rootNodePath, Dataset selectedPaths, int selectedMode, int treeMode){
            this.rootNodePath = rootNodePath;
            this.selectionPaths = selectedPaths;
            this.selectionMode = selectedMode;
            this.treeMode = treeMode;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            // The worker thread waits until the model is installed on the event thread; the
            // returned number is not used.
            EventQueue.invokeAndWait(new Runnable() {
                                  public void run() {
                                      startupModel();
                                  }
                              }
            );
            return 0;
        }

        /**
         * Runs on the event thread after the model is ready. The selection mode goes first so a
         * multi-row selection can be accepted. The root path goes before the selected paths
         * because they are resolved relative to the root. The tree mode goes last because a change
         * there calls refresh.
         */
        public void done() {
            setSelectionMode(selectionMode);
            setRootNodePath(rootNodePath);
            setSelectedPaths(selectionPaths);
            setTreeMode(treeMode);
        }
    }


    /**
     * Calls to setSelectedPaths in the selection model were triggering a removal and adding of the same listener many
     * times over. This prevents that scenario.
     */
    private class CustomSelectionModel extends DefaultTreeSelectionModel {

        /**
         * Mirrors the listeners registered through this model, so a duplicate add and a remove of
         * an unknown listener both do nothing.
         */
        Set<TreeSelectionListener> listeners = new HashSet<TreeSelectionListener>();

        @Override
        public void removeTreeSelectionListener(TreeSelectionListener x) {
            // Locks DefaultTreeSelectionModel's inherited listenerList, so the set and the real
            // listener list change together.
            synchronized (listenerList) {
                if (listeners.remove(x)) {
                    super.removeTreeSelectionListener(x);
                }
            }
        }

        @Override
        public void addTreeSelectionListener(TreeSelectionListener x) {
            synchronized (listenerList) {
                if (listeners.add(x)) {
                    super.addTreeSelectionListener(x);
                }
            }
        }
    }

    // Checks for a popup on both press and release, since Swing platforms differ on which event
    // reports isPopupTrigger.
    private class MouseListener extends MouseAdapter {

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
            // A plain release also pushes the tree's selection into the dataset property.
            if (!e.isPopupTrigger()) {
                synchDatasetToTree();
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Collects browse info for the selected realtime nodes and for the clicked node (null when
         * none or not realtime). It then asks an extension function named createPopupMenu for a
         * menu, passing those values.
         */
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                TreePath clickedPath = tree.getPathForLocation(e.getX(), e.getY());
                TreePath[] selectedPaths = tree.getSelectionPaths();

                // Add the info of all the selected nodes to our list
                ArrayList<NodeBrowseInfo> selectedTags = new ArrayList<NodeBrowseInfo>();

                if (selectedPaths != null) {
                    for (int i = 0; i < selectedPaths.length; i++) {
                        TreePath selectedPath = selectedPaths[i];
                        if (selectedPath != null && selectedPath.getLastPathComponent() instanceof BrowseTreeNode) {
                            // Only realtime nodes are cast; historical result nodes are not
                            // BrowseTreeNode.
                            BrowseTreeNode node = (BrowseTreeNode) selectedPath.getLastPathComponent();
                            selectedTags.add(node.getInfo());

                        }
                    }
                }

                // Get the node that was actually clicked, if there was one
                NodeBrowseInfo clickedTag = null;
                if (clickedPath != null && clickedPath.getLastPathComponent() instanceof BrowseTreeNode) {
                    BrowseTreeNode node = (BrowseTreeNode) clickedPath.getLastPathComponent();
                    clickedTag = node.getInfo();
                }
                JPopupMenu menu = ExtensionFunction.invoke(TagBrowseTree.this, log, "createPopupMenu", WindowUtilities.JyPopupMenu.class, null, clickedTag, selectedTags);
                JMenuItem refreshItem = new JMenuItem(refreshAction);
                // When no menu comes back, a default menu holding only the refresh item is shown.
                if(menu == null) {
                    menu = new JPopupMenu();
                    menu.add(refreshItem);
                    menu.show((Component) e.getSource(), e.getX(), e.getY());
                } else {
                    // A returned menu gets the refresh action appended and is shown only when it
                    // is a JyPopupMenu.
                    if (menu instanceof WindowUtilities.JyPopupMenu) {
                        menu.add(TagBrowseTree.this.refreshAction);
                        ((WindowUtilities.JyPopupMenu) menu).show(e, e.getX(), e.getY());
                    }
                }

            }
        }
    }

}
