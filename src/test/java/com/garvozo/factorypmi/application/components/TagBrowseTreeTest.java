/*
 * Runs the tag browse tree against a proxy tag manager that answers browseAsync from a fixed tree
 * of providers, folders and tags. Each test starts the component with a client context built from
 * that manager. It waits with await for the asynchronous browses to fill the Swing tree model, and
 * it shuts the component down in a finally block. The tests cover which providers show at the
 * root, browsing when a node is opened, browsing again after a failed browse, and restoring a
 * saved root node path and selection across startup, refresh and a later change made on the event
 * thread.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.ClientFixture.await;
import static com.garvozo.factorypmi.application.components.ClientFixture.children;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TagBrowseTreeTest {

    @BeforeAll
    static void client() {
        ClientFixture.bundles();
    }

    /**
     * Any type but an atomic tag is reported as having children, so folders and providers can be
     * opened.
     */
    static NodeDescription node(String name, TagObjectType type) {
        return new NodeDescription.NodeDescriptionBuilder().name(name).objectType(type)
                .hasChildren(type != TagObjectType.AtomicTag).build();
    }

    /** A tag manager browsing providers "default", "System", "other"; [default] holds Tank/Level and Speed. */
    static ClientTagManager tags() {
        // Every method other than browseAsync answers null; browseAsync answers at once with a
        // completed future.
        return (ClientTagManager) Proxy.newProxyInstance(TagBrowseTreeTest.class.getClassLoader(),
                new Class<?>[]{ClientTagManager.class}, (p, m, a) -> {
                    if (!m.getName().equals("browseAsync")) {
                        return null;
                    }
                    TagPath path = (TagPath) a[0];
                    List<NodeDescription> found = new ArrayList<>();
                    String where = path.toStringFull();
                    // A path with no parts and an empty source is the browse root, which is
                    // answered with the three providers.
                    if (path.getPathLength() == 0 && path.getSource().isEmpty()) {
                        found.addAll(Arrays.asList(node("default", TagObjectType.Provider), node("System", TagObjectType.Provider),
                                node("other", TagObjectType.Provider)));
                    } else if (where.equals("[default]")) {
                        found.addAll(Arrays.asList(node("Tank", TagObjectType.Folder), node("Speed", TagObjectType.AtomicTag)));
                    } else if (where.equals("[default]Tank")) {
                        found.add(node("Level", TagObjectType.AtomicTag));
                    }
                    // Any path not matched above gets empty results.
                    return CompletableFuture.completedFuture(new Results<>(found));
                });
    }

    /** A selectedPaths dataset of one row, the path. */
    static BasicDataset selection(String path) {
        // The dataset has one column, selectedPath, and one row.
        return new BasicDataset(new String[]{"selectedPath"}, new Class<?>[]{String.class}, new Object[][]{{path}});
    }

    @Test
    void theTreeListsTheProvidersButTheSystemOnesAndBrowsesTheirTagsWhenOpened() throws Exception {
        TagBrowseTree tree = new TagBrowseTree();
        tree.startupComponent(ClientFixture.context(tags()));
        try {
            TreeModel model = tree.getTree().getModel();
            // The root's children arrive asynchronously, so the test polls until the root has at
            // least one.
            await(() -> tree.getTree().getModel() != null && tree.getTree().getModel().getRoot() != null
                    && tree.getTree().getModel().getChildCount(tree.getTree().getModel().getRoot()) > 0);
            // The model is read again after the wait, because the tree may have installed a new
            // one while it loaded.
            model = tree.getTree().getModel();
            Object root = model.getRoot();
            // System is left out at the root, although the manager lists it.
            assertEquals(Arrays.asList("default", "other"), children(model, root));

            AbstractBrowseNode provider = (AbstractBrowseNode) model.getChild(root, 0);
            // Opening is simulated by asking the node to browse; its children arrive
            // asynchronously.
            provider.maybeBrowseAsync();
            // model is reassigned above, so the lambdas capture this unchanging copy instead.
            TreeModel m = model;
            await(() -> m.getChildCount(provider) == 2);
            assertEquals(Arrays.asList("Tank", "Speed"), children(model, provider));

            AbstractBrowseNode tank = (AbstractBrowseNode) model.getChild(provider, 0);
            tank.maybeBrowseAsync();
            await(() -> m.getChildCount(tank) == 1);
            // The child's full path joins the provider name in brackets, the folder and the tag
            // name.
            assertEquals("[default]Tank/Level", ((AbstractBrowseNode) model.getChild(tank, 0)).getTagPath().toStringFull());
        } finally {
            tree.shutdownComponent();
        }
    }

    @Test
    void aProviderWhoseBrowseFailedIsBrowsedAgainWhenOpenedAgain() throws Exception {
        ClientTagManager tags = tags();
        // Only the first browse of [default] is answered with empty results and the
        // Bad_GatewayCommOff quality. compareAndSet on this flag in the proxy below lets that
        // happen once, and every other call is passed to the plain proxy through reflection.
        AtomicBoolean failed = new AtomicBoolean();
        // the first browse of [default] fails, as the tag manager answers a call in a lapsed gateway session
        ClientTagManager failingOnce = (ClientTagManager) Proxy.newProxyInstance(TagBrowseTreeTest.class.getClassLoader(),
                new Class<?>[]{ClientTagManager.class}, (p, m, a) -> m.getName().equals("browseAsync")
                        && ((TagPath) a[0]).toStringFull().equals("[default]") && failed.compareAndSet(false, true)
                        ? CompletableFuture.completedFuture(new Results<>(List.of(), QualityCode.Bad_GatewayCommOff)) : m.invoke(tags, a));
        TagBrowseTree tree = new TagBrowseTree();
        tree.startupComponent(ClientFixture.context(failingOnce));
        try {
            JTree jtree = tree.getTree();
            await(() -> jtree.getModel() != null && jtree.getModel().getRoot() != null
                    && jtree.getModel().getChildCount(jtree.getModel().getRoot()) > 0);
            AbstractBrowseNode provider = (AbstractBrowseNode) jtree.getModel().getChild(jtree.getModel().getRoot(), 0);
            TreePath path = new TreePath(new Object[]{jtree.getModel().getRoot(), provider});
            // Expanding runs on the event thread, as Swing expects, and starts the browse that
            // fails.
            SwingUtilities.invokeAndWait(() -> jtree.expandPath(path));
            // The wait ends when the node records the failed browse's error.
            await(() -> provider.getError() != null);
            // it shows closed, with its handle (none shows on an opened node without children),
            // and opened once it is browsed again and lists its tags
            AtomicBoolean handle = new AtomicBoolean();
            SwingUtilities.invokeAndWait(() -> {
                // The handle is read before the second expand, while the node must still count as
                // never expanded.
                handle.set(!jtree.hasBeenExpanded(path));
                jtree.expandPath(path);
            });
            assertTrue(handle.get());
            // Two children show that the second expand browsed [default] again and got Tank and
            // Speed.
            await(() -> jtree.getModel().getChildCount(provider) == 2);
        } finally {
            tree.shutdownComponent();
        }
    }

    @Test
    void theSavedRootAndSelectionUnderFoldersNotOpenedYetShowWhenTheTreeStartsAndAfterRefresh() throws Exception {
        TagBrowseTree tree = new TagBrowseTree();
        // The root node path and the selection are both set before startup, when nothing below the
        // providers has been browsed yet.
        tree.setRootNodePath("Tank");
        tree.setSelectedPaths(selection("[default]Tank/Level"));
        tree.startupComponent(ClientFixture.context(tags()));
        try {
            // Both a root named Tank and a selected path must show, so the tree must have browsed
            // down to the folder and its Level tag by itself.
            await(() -> tree.getTree().getSelectionPath() != null && "Tank".equals(tree.getTree().getModel().getRoot().toString()));
            // The current root is kept so the wait after refresh can tell a new root from the old
            // one.
            Object root = tree.getTree().getModel().getRoot();
            // refresh runs on the event thread.
            SwingUtilities.invokeAndWait(tree::refresh);
            // Refresh browses the tree anew: a new Tank root, the same selection
            await(() -> tree.getTree().getModel().getRoot() != root && tree.getTree().getSelectionPath() != null
                    && "Tank".equals(tree.getTree().getModel().getRoot().toString()));
            assertEquals("[default]Tank", ((AbstractBrowseNode) tree.getTree().getModel().getRoot()).getTagPath().toStringFull());
            assertEquals("[default]Tank/Level", ((AbstractBrowseNode) tree.getTree().getSelectionPath().getLastPathComponent()).getTagPath().toStringFull());
            // The selection also stays in the selectedPaths dataset, as a full path.
            assertEquals("[default]Tank/Level", tree.getSelectedPaths().getValueAt(0, 0));
        } finally {
            tree.shutdownComponent();
        }
    }

    @Test
    void aScriptsRootAndSelectionUnderAFolderNotOpenedYetTakeAtOnceWhenTheTreeIsRootedElsewhere() throws Exception {
        TagBrowseTree tree = new TagBrowseTree();
        tree.setRootNodePath("[other]");
        tree.startupComponent(ClientFixture.context(tags()));
        try {
            // String.valueOf is used because the root may still be null while the tree loads.
            await(() -> tree.getTree().getModel() != null && "other".equals(String.valueOf(tree.getTree().getModel().getRoot())));
            // [default] was never browsed, and the system root above it is no longer installed
            SwingUtilities.invokeAndWait(() -> {
                tree.setRootNodePath("Tank");
                tree.setSelectedPaths(selection("[default]Tank/Level"));
            });
            // No wait comes before these checks, so the new root and selection must already be in
            // place when the event-thread task returns.
            assertEquals("[default]Tank", ((AbstractBrowseNode) tree.getTree().getModel().getRoot()).getTagPath().toStringFull());
            assertEquals("[default]Tank/Level", tree.getSelectedPaths().getValueAt(0, 0));
        } finally {
            tree.shutdownComponent();
        }
    }
}
