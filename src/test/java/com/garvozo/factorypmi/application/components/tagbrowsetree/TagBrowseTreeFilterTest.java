package com.garvozo.factorypmi.application.components.tagbrowsetree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.TagBrowseTree;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.factorypmi.application.binding.VisionClientContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Which browse results the tag browse tree's filter lets through: folders always, tags by whether
 * their history is on and the tree shows realtime or historical tags.
 */
class TagBrowseTreeFilterTest {
    /** [default]Flow has history on; reading [default]Broken fails; the others have it off. */
    static ClientTagManager tags(List<TagPath> read) {
        // readAsync adds the requested path to the shared list so tests can count and inspect
        // reads. It answers only the first path, as a one-element list. browseAsync returns no
        // nodes, and every other method returns null.
        return (ClientTagManager) Proxy.newProxyInstance(TagBrowseTreeFilterTest.class.getClassLoader(),
                new Class<?>[]{ClientTagManager.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "browseAsync":
                            return CompletableFuture.completedFuture(new Results<>(new ArrayList<NodeDescription>()));
                        case "readAsync": {
                            TagPath path = ((List<TagPath>) a[0]).get(0);
                            read.add(path);
                            String item = path.getItemName();
                            if (item.equals("Broken")) {
                                CompletableFuture<List<QualifiedValue>> f = new CompletableFuture<>();
                                // A failed future stands for a history setting that cannot be
                                // read.
                                f.completeExceptionally(new IllegalStateException("no such tag"));
                                return f;
                            }
                            return CompletableFuture.completedFuture(Collections.<QualifiedValue>singletonList(
                                    new BasicQualifiedValue(item.equals("Flow"))));
                        }
                        default:
                            return null;
                    }
                });
    }

    static VisionClientContext context(ClientTagManager tm) {
        // hashCode and equals are answered by identity because a proxy sends them through this
        // handler too. The localization manager comes from the instance client() ensures.
        return (VisionClientContext) Proxy.newProxyInstance(TagBrowseTreeFilterTest.class.getClassLoader(),
                new Class<?>[]{VisionClientContext.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getTagManager":
                            return tm;
                        case "getDefaultTagProviderName":
                            return "default";
                        case "getLocalizationManager":
                            return ClientLocalizationManagerImpl.get();
                        case "hashCode":
                            return System.identityHashCode(p);
                        case "equals":
                            return p == a[0];
                        default:
                            return null;
                    }
                });
    }

    static NodeBrowseInfo info(String path, TagObjectType type) throws Exception {
        TagPath tp = TagPathParser.parse(path);
        // The node's name is the item name, and only non-atomic types are marked as having
        // children.
        return new NodeBrowseInfo(tp, new NodeDescription.NodeDescriptionBuilder().name(tp.getItemName()).objectType(type)
                .hasChildren(type != TagObjectType.AtomicTag).build());
    }

    @BeforeAll
    static void client() {
        // Creates the manager only when none is registered yet.
        if (ClientLocalizationManagerImpl.get() == null) {
            new ClientLocalizationManagerImpl(null);
        }
        // Registers the client resource bundle so text the tree looks up at startup resolves.
        BundleUtil.get().addBundle("fpmi", TagBrowseTreeFilterTest.class.getClassLoader(), "fpmi_client");
    }

    /**
     * Shared with the tag manager proxy through tags(read). JUnit makes a new test instance for
     * each test, so each test starts with an empty list.
     */
    private final List<TagPath> read = new ArrayList<>();
    private TagBrowseTree tree;

    @BeforeEach
    void tree() {
        tree = new TagBrowseTree();
        tree.startupComponent(context(tags(read)));
    }

    @AfterEach
    void shutdown() {
        tree.shutdownComponent();
    }

    @Test
    void foldersAreAlwaysShownAndTagsByWhetherTheirHistoryIsOn() throws Exception {
        TagBrowseTreeFilter realtime = new TagBrowseTreeFilter(tree, true, false);
        TagBrowseTreeFilter historical = new TagBrowseTreeFilter(tree, false, true);
        TagBrowseTreeFilter neither = new TagBrowseTreeFilter(tree, false, false);

        NodeBrowseInfo folder = info("[default]Tank", TagObjectType.Folder);
        NodeBrowseInfo flow = info("[default]Tank/Flow", TagObjectType.AtomicTag);
        NodeBrowseInfo level = info("[default]Tank/Level", TagObjectType.AtomicTag);
        for (TagBrowseTreeFilter f : List.of(realtime, historical, neither)) {
            assertTrue(f.test(folder));
        }
        // Flow has history on, so it passes only the historical filter. Level has it off, so it
        // passes only the realtime filter, and the filter with neither flag rejects both.
        assertFalse(realtime.test(flow));
        assertTrue(realtime.test(level));
        assertTrue(historical.test(flow));
        assertFalse(historical.test(level));
        assertFalse(neither.test(flow));
        assertFalse(neither.test(level));
        // the history setting was read as the tag's HistoryEnabled property
        assertTrue(read.stream().allMatch(p -> p.toStringFull().endsWith(".HistoryEnabled")), read.toString());
    }

    @Test
    void showingBothKindsNeedsNoReadAndAnUnreadableSettingCountsAsRealtime() throws Exception {
        NodeBrowseInfo flow = info("[default]Flow", TagObjectType.AtomicTag);
        // With both kinds shown, the tag passes without any history read.
        assertTrue(new TagBrowseTreeFilter(tree, true, true).test(flow));
        assertEquals(0, read.size());

        NodeBrowseInfo broken = info("[default]Broken", TagObjectType.AtomicTag);
        // The failed read makes Broken count as realtime, so only the realtime filter accepts it.
        assertTrue(new TagBrowseTreeFilter(tree, true, false).test(broken));
        assertFalse(new TagBrowseTreeFilter(tree, false, true).test(broken));
    }
}
