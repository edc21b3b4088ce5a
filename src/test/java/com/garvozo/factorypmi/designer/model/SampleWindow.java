/*
 * Builds a small Vision window in code and writes it into the sample project with the named query
 * its table runs. The window gets a title label, a language selector, a numeric field and a label
 * both bound to the tag [default]Tank/Level, a label filled by a SQL query and a table filled by
 * the named query LevelMarks. The configured serializer writes the window to window.bin next to
 * its resource.json. A second, plain serializer writes the NamedQuery to data.bin. The paths are
 * relative, so the working directory decides where the files land.
 */
package com.garvozo.factorypmi.designer.model;

import static com.garvozo.factorypmi.application.runtime.ClientHarness.bind;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.NamedQueryAdapter;
import com.garvozo.factorypmi.application.binding.SQLPropertyAdapter;
import com.garvozo.factorypmi.application.binding.SimpleBoundTagAdapter;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.LanguageSelector;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the sample project's startup window (sample/projects/sample/com.garvozo.vision/windows/Main)
 * and the named query it shows (ignition/named-query/LevelMarks) as the designer commits them:
 * the serializer with the Vision designer's delegates, window.bin
 * (gzipped XML, as WindowInfo reads it) and the resource's attributes. Run from the repository root with the test classpath.
 */
public final class SampleWindow {
    public static void main(String[] args) throws Exception {
        // The bean info search path and the localization manager are set before any component is
        // created or serialized.
        BeanInfoFactory.addSearchPath("com.garvozo.factorypmi.designer.beaninfo");
        ClientLocalizationManager.set(DesignerLocalizationManager.get());
        // the module's bundles are loaded, as in the designer, before the components take their texts
        XMLSerializer s = new XMLSerializer();
        // Only this serializer gets the Vision designer's configuration; the named query at the
        // end goes through a separate serializer that is left unconfigured.
        new VisionDesignerImpl().configureSerializer(s);
        FPMIWindow window = new FPMIWindow("Main");
        window.setTitle("Tank");
        window.setSize(360, 420);
        BasicContainer root = window.getRootContainer();

        // The names given through add matter: the binding paths below address components as "Root
        // Container.<name>", for example Level and Database.
        PMILabel title = add(root, new PMILabel(), "Title", 20, 16, 180, 24);
        title.setText("Tank level");
        add(root, new LanguageSelector(), "Language", 210, 16, 130, 24);
        PMINumericTextField level = add(root, new PMINumericTextField(), "Level", 20, 48, 120, 28);
        SimpleBoundTagAdapter write = new SimpleBoundTagAdapter();
        write.setTagPathString("[default]Tank/Level");
        // Bidirectional, so edits to the field's intValue are written to the tag, while the label
        // bound at 61 only reads the same tag.
        write.setBidirectional(true);
        bind(window, level, "intValue", int.class, write);
        PMILabel shown = add(root, new PMILabel(), "LevelText", 160, 48, 180, 28);
        SimpleBoundTagAdapter read = new SimpleBoundTagAdapter();
        read.setTagPathString("[default]Tank/Level");
        bind(window, shown, "text", String.class, read);
        PMILabel database = add(root, new PMILabel(), "Database", 20, 96, 320, 24);
        SQLPropertyAdapter query = new SQLPropertyAdapter();
        // The last argument must match the component and property the adapter is bound to on 67,
        // here the label named Database and its text.
        query.setPullQuery(BindUtilities.createQueryHolder("SELECT 'SQLite ' || sqlite_version()", null, window, query,
            "Root Container.Database.text"));
        query.setPollingMode(0);
        bind(window, database, "text", String.class, query);

        // the named query LevelMarks, its parameter "level" following the level field
        PMILabel marksTitle = add(root, new PMILabel(), "MarksTitle", 20, 128, 320, 24);
        marksTitle.setText("Level marks");
        PMITable marks = add(root, new PMITable(), "Marks", 20, 156, 320, 220);
        NamedQueryAdapter marksQuery = new NamedQueryAdapter();
        marksQuery.setPullPath("LevelMarks");
        marksQuery.setPullArguments(new HashMap<>());
        // The key "level" must equal the parameter name declared on the NamedQuery at 93, and the
        // expression reads the field named Level. Map.of is immutable, so it is copied into a
        // HashMap, which gives the adapter a mutable map like the empty ones on 75 and 78.
        marksQuery.setPullBoundArguments(new HashMap<>(Map.of("level", BindUtilities.createValueHolder(
            "{Root Container.Level.intValue}", null, window, marksQuery, "Root Container.Marks.data"))));
        marksQuery.setPushArguments(new HashMap<>());
        marksQuery.setPollingMode(0);
        // The table's data is typed as Dataset, so the named query's result fills it; the pull
        // path LevelMarks matches the named-query directory written at 97.
        bind(window, marks, "data", Dataset.class, marksQuery);

        Path dir = Path.of("sample/projects/sample/com.garvozo.vision/windows/Main");
        Files.createDirectories(dir);
        Files.write(dir.resolve("window.bin"), s.serializeBinary(window, true));
        // The attributes mark the window to open on start and record its XML format version.
        Files.writeString(dir.resolve("resource.json"),
            "{\"scope\": \"C\", \"version\": 2, \"attributes\": {\"xml-format-version\": 1, \"open-on-start\": true}}\n");

        // the named query as the designer's SQL binding configurator saves one: the serialized NamedQuery
        NamedQuery levelMarks = new NamedQuery();
        levelMarks.setDatabase("");
        // The recursive CTE yields the marks 10, 20, …, 100 (ten rows), and a row is labelled
        // 'reached' when the mark is at most :level. For example, level 35 marks 10, 20 and 30.
        levelMarks.setQuery("WITH RECURSIVE marks(mark) AS (SELECT 10 UNION ALL SELECT mark + 10 FROM marks WHERE mark < 100)\n"
            + "SELECT mark AS \"Mark\", CASE WHEN mark <= :level THEN 'reached' ELSE '' END AS \"Level\" FROM marks");
        levelMarks.setParameters(new ArrayList<>(List.of(
            new NamedQuery.Parameter(NamedQuery.ParameterType.Parameter, "level", DataType.Int4))));
        XMLSerializer nq = new XMLSerializer();
        nq.addObject(levelMarks);
        Path nqDir = Path.of("sample/projects/sample/ignition/named-query/LevelMarks");
        Files.createDirectories(nqDir);
        Files.write(nqDir.resolve("data.bin"), nq.serializeBinary(true));
        Files.writeString(nqDir.resolve("resource.json"), "{\"scope\": \"G\", \"version\": 1}\n");
    }

    /**
     * Names the component, places it at x, y with size w by h, and adds it to the root container.
     * It returns the same instance typed as T, so callers keep the concrete component type.
     */
    private static <T extends Component> T add(BasicContainer root, T c, String name, int x, int y, int w, int h) {
        c.setName(name);
        c.setBounds(x, y, w, h);
        root.addComponent(c);
        return c;
    }
}
