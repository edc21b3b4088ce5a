/*
 * Shows a dockable designer panel that lists the translatable terms of the components selected in
 * a window workspace, with their component-level and global translations for one chosen locale.
 * Workspace selection changes, the recursive toggle, the state checkboxes and the reload action
 * all lead to updateModelsFromSelection. That method rebuilds the term lists through getTerms and
 * the per-class term finders, then pushes them into the table models. The upper table is wrapped
 * by a quick text filter and by a state filter on its global-translation column; a second table
 * holds keys that exist only in a component's own translation package. Double-clicking a term
 * slides to a side-by-side editor whose component-side panels read through one shared delegate
 * package, which is pointed at the clicked component.
 */
package com.garvozo.factorypmi.designer.i18n.search;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.util.ComponentVisitor;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingIcon;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.i18n.translation.DelegateTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.i18n.workspace.LocaleSelectionButton;
import com.garvozo.ignition.designer.i18n.workspace.SideBySideTranslationPanel;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideToggleButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * A panel that allows you to view all translations in the currently selected containers. This panel can
 * be set to locate terms on an entire window or to just the current selection, and allows toggling languages to
 * see how terms are translated in different languages.
 *
 */
@SuppressWarnings({"serial"})
public class ComponentTranslationPanel extends DockableFrame implements ResourceWorkspaceFrame {
    
    // Key under which the frame is registered with the docking framework; the constructor passes
    // it to the superclass as the frame's key.
    public final static String DOCKING_KEY = "translation-panel";
    
    // Here are the things that we use to talk to everybody else
    private WindowWorkspace workspace;

    // here are the widgets that make up our GUI
    private JTable termTable;
    private QuickTableFilterField filter;
    private StateBasedTableFilter stateFilter;
    private TermDescriptorTableModel termTableModel;
    private FilterableTableModel filterModel;
    private JPanel compTranPanel;
    private JTable compTranTable;
    private TermDescriptorTableModel compTranModel;
    private LoadingIcon loadingIcon;
    private JComponent loadingOverlay;
    private JLabel titleLabel;
    private JideToggleButton recursiveBrowse;
    private LocaleSelectionButton localeSelector;
    
    private GatewayException loadingError;
    // Copy of the workspace's current selection, kept so the models can be rebuilt when the panel
    // is shown or a filter changes, not only when the selection changes. It starts empty.
    private List<JComponent> selection = new ArrayList<JComponent>(0);
    private boolean writeEnabled = true;
    
    // Pane 0 is the term list and pane 1 the side-by-side editor, in the order initComponents adds
    // them.
    private SlidingPane slider = new SlidingPane();
    private SideBySideTranslationPanel tranTable; 
    // One package whose target is swapped to the clicked component's translations in
    // showTranslationPanel, so the editor panels built in configureTranslationPanel need not be
    // rebuilt for each term.
    private DelegateTranslationPackage compDelegatePackage = new DelegateTranslationPackage();
    
    /**
     * Constructs a new ComponentTranslationPanel.
     *
     * @param workspace the workspace that this component belongs to
     */
    public ComponentTranslationPanel(WindowWorkspace workspace) {
        super(DOCKING_KEY, IconUtil.getIcon("earth2"));
        this.workspace = workspace;
        
        // Components must exist before initEvents runs, since it attaches listeners to termTable
        // and calls configureTranslationPanel on tranTable.
        initComponents();
        initEvents();
    }

    // The frame starts hidden; its models are first filled when the visible property turns true.
    public boolean isInitiallyVisible() {
        return false;
    }
    
    private void initComponents() {

        stateFilter = new StateBasedTableFilter();
        
        termTableModel = new TermDescriptorTableModel(null); 
        // The term table is stacked as model, then the quick text filter's display model, then the
        // state filter model, with the sortable view on top.
        filter = new QuickTableFilterField(termTableModel);
        filterModel = new FilterableTableModel(filter.getDisplayTableModel());
        // Column 3 is the global-translation column when both the description and global columns
        // are on, as they are by default for this model, so the state filter judges each row by
        // its global translation.
        filterModel.addFilter(3, stateFilter);
        filterModel.setFiltersApplied(true);
        
        termTable = new SortableTable(filterModel);
        ((SortableTable)termTable).setDefaultCellRenderer(new NoHtmlCellRenderer());
        
        compTranModel = new TermDescriptorTableModel(null);
        // Additional translations have no global counterpart, so this model drops the global
        // column.
        compTranModel.setIncludeGlobalTranslations(false);
        compTranTable = new SortableTable(compTranModel);
        ((SortableTable)compTranTable).setDefaultCellRenderer(new NoHtmlCellRenderer());
        
        Action reload = new BaseAction("fpmi.ComponentSecurity.Reload", IconUtil.getIcon("refresh")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateModelsFromSelection();
            }
        };
        
        // Adds each selected row's key as a global term if the localization manager lacks it, then
        // rebuilds the models so the new states appear. The key is read from view column 1, which
        // holds the descriptor's value.
        final Action addTerms = new BaseAction("fpmi.Designer.Panels.ComponentTranslations.Actions.AddTerms", IconUtil.getIcon("earth2_add")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(termTable.getSelectedRowCount() > 0) {
                    for(int i: termTable.getSelectedRows()) {
                        String termId = (String)termTable.getValueAt(i, 1);
                        if(!lm().isDefined(termId))
                            lm().addTerm(termId);
                    }
                    updateModelsFromSelection();
                }
            }
        };
        addTerms.setEnabled(false);
        
        termTable.getSelectionModel().addListSelectionListener(new ListSelectionListener () {

            public void valueChanged(ListSelectionEvent e) {
                // The add action is enabled only while at least one selected row has a key that is
                // not yet defined globally.
                addTerms.setEnabled(missingItemsSelected());
            }
            
        });
        
        JPopupMenu contextMenu = new JPopupMenu();
        contextMenu.add(reload);
        contextMenu.add(addTerms);
        
        termTable.setComponentPopupMenu(contextMenu);
        
        loadingIcon = new LoadingIcon();
        loadingOverlay = new JLabel(loadingIcon);  
        loadingOverlay.setVisible(false);

        JPanel main = new JPanel(new MigLayout("fill"));

        JToolBar tBar = new JToolBar(JToolBar.HORIZONTAL);
        tBar.setFloatable(false);
        tBar.setRollover(true);
        
        recursiveBrowse = new JideToggleButton("", IconUtil.getIcon("text_tree"));
        // Starts selected, so containers and windows are walked into by default; each toggle
        // rebuilds the lists.
        recursiveBrowse.setSelected(true);
        recursiveBrowse.setToolTipText(BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.RecursiveBrowse.Tooltip"));
        recursiveBrowse.addItemListener(new ItemListener(){

            public void itemStateChanged(ItemEvent e) {
                updateModelsFromSelection();
            }
            
        });
        tBar.add(recursiveBrowse);
        
        // Drop-down holding one checkbox per translation state; each checkbox switches one bit in
        // stateFilter.
        JideSplitButton btn = new JideSplitButton(IconUtil.getIcon("table_row_preferences", IconUtil.S_16));
        btn.setAlwaysDropdown(true);
        btn.setFocusable(false);
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        btn.setMargin(new Insets(3, 3, 3, 0));
        
        btn.add(new TranslationStateCheckboxMenuItem(TranslationState.NotDefined));
        btn.add(new TranslationStateCheckboxMenuItem(TranslationState.Pending));
        btn.add(new TranslationStateCheckboxMenuItem(TranslationState.Translated));
        
        tBar.add(btn);

        localeSelector = new LocaleSelectionButton() {

            protected void onLocaleAdded(Locale value) {
                // Adding a language from the selector also creates that locale in the localization
                // manager.
                lm().ensureLocaleExists(value);
            }
        };

        localeSelector.setAllowMultiSelect(false);
        localeSelector.setAllowRemoveLanguage(false);
        localeSelector.setAllowNewLanguage(true);
        localeSelector.addPropertyChangeListener("selectedLocales", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                List<Locale> l = localeSelector.getSelectedLocales();
                // Single selection is enforced above, so the first selected locale is used. An
                // empty or null list gives a null locale, which makes both translation columns
                // show blank values.
                Locale newLocale = l == null || l.size() == 0 ? null : l.get(0);
                termTableModel.setCurrentLocale(newLocale);
                compTranModel.setCurrentLocale(newLocale);
            }
        });
        localeSelector.setBaseLocale(lm().getBaseLocale());
        
        tBar.add(localeSelector);
        
        tBar.add(CommonUI.createToolbarButton(addTerms, "comptrans-addterm"));
        
        // The quick filter must be given the view table to attach its text filtering.
        filter.setTable(termTable);
        tBar.add(filter);
        
        main.add(tBar, "height pref!, pushx, grow, wrap");
        main.add(new HeaderLabel("Component Terms"), "wrap");
        main.add(new JScrollPane(termTable), "push, grow, wrap");
        
        compTranPanel = new JPanel(new BorderLayout());
        compTranPanel.add(new JScrollPane(compTranTable), BorderLayout.CENTER);
        HeaderLabel compTitle = new HeaderLabel("Additional Component Translations");
        compTranPanel.add(compTitle, BorderLayout.NORTH);
        
        // hidemode 3 lets the additional-translations section take no space when
        // updateModelsFromSelection hides it.
        main.add(compTranPanel, "hidemode 3, push, grow, wrap");
        
        titleLabel = new JLabel();
        main.add(titleLabel, "growx,pushx");
        
        slider.add(main);
        
        tranTable = new SideBySideTranslationPanel();

        JPanel tranPanel = new JPanel(new MigLayout("ins 0"));
        
        // The back link closes the editor through hideTranslationPanel, which saves the edits
        // first.
        Action doneAction = new AbstractAction(BundleUtil.get().getStringLenient("words.back"), 
                IconUtil.scaleIcon(IconUtil.getIcon("arrow_left_green"), 10, 1.0f)) {

                    public void actionPerformed(ActionEvent e) {
                        hideTranslationPanel();
                    }

        };

        LinkButton done = new LinkButton(doneAction);
        tranPanel.add(done, "wrap");
        
        tranPanel.add(tranTable, "pushx, growx");
        slider.add(tranPanel);
        
        setContentPane(slider);
    }

    private void initEvents() {
        // Workspace selection events are routed to SelectionListener, which records them and
        // rebuilds only while visible.
        workspace.addDesignableWorkspaceListener(new SelectionListener());
        termTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double-click opens the editor; single clicks just select.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    showTranslationPanel();
                }
            }
            
        });

        // Models are rebuilt each time the frame becomes visible, because selection changes made
        // while it was hidden are recorded but not applied.
        addPropertyChangeListener("visible", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (isVisible())
                    updateModelsFromSelection();
            }
        });

        lm().addPropertyChangeListener("translations", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Global translation edits change only cell values, so a data refresh is enough.
                // The null check covers events that arrive before the model exists.
                if (termTableModel != null)
                    termTableModel.refresh();
            }
        });

        lm().addPropertyChangeListener("availableLocales", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // A changed locale list alters the selector's choices and also needs new editor
                // panels.
                updateModelsFromSelection();
                configureTranslationPanel();
            }
        });
        
        configureTranslationPanel();
    }

    protected DesignerLocalizationManager lm() {
        return workspace.getDesignerContext().getLocalizationManager();
    }
    
    protected boolean missingItemsSelected() {
        // Reads view rows at column 1, the key column in the default four-column layout; the
        // column-count check guards against a model with too few columns. Returns on the first
        // undefined key.
        if(termTable.getSelectedRowCount() > 0 && termTable.getColumnCount() > 1) {
            for(int i : termTable.getSelectedRows()) {
                String termId = (String)termTable.getValueAt(i, 1);
                if(!lm().isDefined(termId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void getTerms(List<ComponentTermDescriptor> results, 
                          List<ComponentTermDescriptor> additionalTranslations,
                          Set<Locale> compLocales,
                          JComponent comp,
                          boolean qualifyNames,
                          boolean allowBlank) {
        
        // Components that are not translatable, or whose finder failed to instantiate, give null
        // and contribute nothing.
        ComponentTermFinder ctf = getFinderFor(comp);
        if(ctf == null)
            return;
        
        List<TermDescriptor> res = new LinkedList<TermDescriptor>();
        
        KeyHashRule hashRule = DesignerLocalizationManager.get().getKeyHashRule();
        // termSet collects the hash-rule key of every accepted term value, so that keys in the
        // component's package can be matched against terms already listed.
        Set<String> termSet = new HashSet<String>();
        // Names are used only when qualification is asked for and the component has a non-blank
        // name; otherwise term ids are left as found.
        String compName = qualifyNames && !StringUtils.isBlank(comp.getName()) ?
            comp.getName() : null;
        
        ctf.getTermsFor(comp, res);
        
        if(res.size() > 0) {
            for(TermDescriptor td: res) {
                // Blank values are skipped unless allowBlank is set; every call in this class
                // passes false.
                if(allowBlank || !StringUtils.isBlank(td.getValue())) {
                    if(compName != null)
                        td = new TermDescriptor(compName + "." + td.getTermId(), td.getValue());

                    termSet.add(hashRule.getKey(td.getValue()));
                    results.add(new ComponentTermDescriptor(comp, td));
                }
            }
        }
        
        // Keys in the component's own package whose hashed form matches no listed term value are
        // reported separately as additional translations. The package's locales are collected so
        // the selector can offer them.
        TranslationPackage cpkg = TranslationUtils.getComponentTranslations(comp, false);
        if(cpkg != null) {
            compLocales.addAll(cpkg.getAvailableLocales());
            for(String key : cpkg.getAvailableKeys()) {
                if(!termSet.contains(hashRule.getKey(key))) {
                    additionalTranslations.add(
                            new ComponentTermDescriptor(comp, compName, key));
                }
            }
        }
        
    }

    protected void showTranslationPanel() {
        int selRow = termTable.getSelectedRow();
        
        if(selRow >= 0) {
        
            // Panels are rebuilt first so the editor reflects the current set of locales.
            configureTranslationPanel();
            
            // the selected row is a view index; map it back through the sort/filter models
            int modelRow = TableModelWrapperUtils.getActualRowAt(termTable.getModel(), selRow);
            ComponentTermDescriptor ctd = termTableModel.getTermAt(modelRow);
            // The key is read from the view at the same row, column 1.
            String term = (String) termTable.getValueAt(selRow, 1);

            // Points the shared delegate at the clicked term's component. The second argument is
            // true here, unlike the false passed in getTerms and
            // ComponentTermDescriptor.getStrict.
            compDelegatePackage.setDelegatePackage(TranslationUtils.getComponentTranslations(ctd.getComponent(), true));
            tranTable.setTerm(term);
            slider.setSelectedPane(1);
        }
    }

    protected void hideTranslationPanel() {
        if(slider.getSelectedPane() > 0) {
            // Edits are saved before sliding back, then the selected row is redrawn so its
            // translation cells show the saved values.
            tranTable.save();
            slider.setSelectedPane(0);
            termTableModel.fireTableRowsUpdated(termTable.getSelectedRow(), termTable.getSelectedRow());
        }
    }

    protected void configureTranslationPanel() {
        // Builds two panels per available locale, global first then component, so each locale's
        // two translations sit side by side. The component panels read from compDelegatePackage
        // and so follow whichever component showTranslationPanel last chose.
        tranTable.removeAllTranslationPanels();
        for(Locale l : lm().getAvailableLocales()) {
            tranTable.addTranslationPanel(lm(), l, 
                    BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.TableCols.GlobalTranslation", l == null? "N/A" : l.getDisplayName()));
            tranTable.addTranslationPanel(compDelegatePackage, l, 
                    BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.TableCols.LocalTranslation", l == null? "N/A" : l.getDisplayName()));
        }
    }

    // btf is the fallback finder for components whose bean info names no finder class.
    ComponentPropertyTermFinder btf = new ComponentPropertyTermFinder();
    // Holds one finder instance per finder class, shared by all component classes that name that
    // class.
    Map<Class, ComponentTermFinder> finderCache = new HashMap<Class, ComponentTermFinder>();

    protected ComponentTermFinder getFinderFor(JComponent component) {
        if(component == null || !TranslationUtils.isTranslatable(component))
            return null;

        BeanInfo bi = BeanInfoFactory.getBeanInfo(component.getClass());
        BeanDescriptor bd = bi == null ? null : bi.getBeanDescriptor();

        // The finder class comes from the bean descriptor attribute term-finder-class.
        @SuppressWarnings("unchecked")
        Class<ComponentTermFinder> tfClazz = bd == null ? null : (Class<ComponentTermFinder>)bd.getValue("term-finder-class");
        if(tfClazz != null) {
            if(!finderCache.containsKey(tfClazz)) {
                ComponentTermFinder newFinder = null;
                try {
                    newFinder = tfClazz.newInstance();
                } catch(Exception e) {
                    LogManager.getLogger("Translation.ComponentIntrospection").error(
                            String.format("Unable to create translation term locator for class '%s'.", component.getClass().getSimpleName()),
                            e);
                }
                // A failed instantiation is logged and null is cached for that class. Later
                // lookups then return null without retrying, and such components contribute no
                // terms.
                finderCache.put(tfClazz, newFinder);
            }
            return finderCache.get(tfClazz);
        } else {
            return btf;
        }
    }


    private class SelectionListener extends DesignableWorkspaceAdapter {

        public SelectionListener() {
        }
 
        /**
         * The selection is always recorded, but the editor is closed and the models rebuilt only
         * while the panel is visible.
         */
        public void itemSelectionChanged(List<JComponent> newSelection) {
            selection.clear();
            selection.addAll(newSelection);
            if (isVisible()) {
                hideTranslationPanel();
                updateModelsFromSelection();
            }
        }        
    }
        
    private void updateModelsFromSelection() {
        try {
            writeEnabled = false;
        
            List<ComponentTermDescriptor> terms = new LinkedList<ComponentTermDescriptor>();
            List<ComponentTermDescriptor> additional = new LinkedList<ComponentTermDescriptor>();
            Set<Locale> compLocales = new HashSet<Locale>();
    
            // Names are qualified when several components are selected, so identical term ids from
            // different components stay distinguishable.
            boolean qualNames = selection.size() > 1;

            // The single-selection label shows the component's name; any other count, including
            // zero, uses the count label.
            if(selection.size() == 1) {
                titleLabel.setText(BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.SelectionLabel.Single", selection.get(0).getName()));
            } else {
                titleLabel.setText(BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.SelectionLabel.Multiple", selection.size()));
            }
    
            for(JComponent c: selection) {
                // With recursion on, containers are walked and every descendant's terms are
                // qualified. Setting qualNames here also turns on the description column of the
                // additional-translation table.
                if(c instanceof VisionContainer && recursiveBrowse.isSelected()) {
                    qualNames = true;
                    ComponentVisitor.walk((VisionContainer)c, new TermFindingComponentVisitor(terms, additional, compLocales, true));
                } else if(c instanceof FPMIWindow && recursiveBrowse.isSelected()) {
                    // A window contributes its own terms first, then its root container is walked.
                    qualNames = true;
                    getTerms(terms, additional, compLocales, c, qualNames, false);
                    ComponentVisitor.walk(((FPMIWindow)c).getRootContainer(), new TermFindingComponentVisitor(terms, additional, compLocales, true));
                }  else {
                    // Without recursion, or for plain components, only the component itself is
                    // searched.
                    getTerms(terms, additional, compLocales, c, qualNames, false);
                }
            }
    
            Locale curLocale = localeSelector.getSelectedLocale();
            termTableModel.setTerms(terms);
            termTableModel.setCurrentLocale(curLocale);
            // Reapplies the text and state filters to the new rows.
            filterModel.refresh();
            
            // The selector offers the union of globally available locales and any locales found in
            // component packages.
            Set<Locale> locales = new HashSet<Locale>();
            locales.addAll(lm().getAvailableLocales());
            if(compLocales.size() > 0)
                locales.addAll(compLocales);
            localeSelector.setAvailableLocales(locales);
            
            // A fresh model is built on every call rather than reusing setTerms. It shares the
            // main table's locale and has no global column.
            compTranModel = new TermDescriptorTableModel(additional);
            compTranModel.setCurrentLocale(curLocale);
            compTranModel.setIncludeGlobalTranslations(false);
            compTranModel.setIncludeDescription(qualNames);
            compTranTable.setModel(compTranModel);
            
            
            compTranPanel.setVisible(additional.size() > 0);
        } catch(Exception e) {
            // On failure the error is shown, and the tables keep whatever they last received;
            // writeEnabled is restored in finally either way.
            ErrorUtil.showError("Error loading component translations.", e);
            return;
        } finally {
            writeEnabled = true;
        }
    }

    private void handleLoadingError(GatewayException exception) {
        writeEnabled = false;
        loadingError = exception;
        loadingOverlay.setVisible(false);
        loadingIcon.stop();
        updateModelsFromSelection();
        writeEnabled = true;
    }

    // Adapts getTerms to ComponentVisitor.walk, appending into the caller's shared lists and
    // locale set.
    protected class TermFindingComponentVisitor extends ComponentVisitor {

        private List<ComponentTermDescriptor> results;
        private List<ComponentTermDescriptor> additionalTranslations;
        private Set<Locale> compLocales;
        private boolean qualifyNames;
        
        public TermFindingComponentVisitor(List<ComponentTermDescriptor> results, 
                                           List<ComponentTermDescriptor> additionalTranslations,
                                           Set<Locale> compLocales,
                                           boolean qualifyNames) {
            this.results = results;
            this.additionalTranslations = additionalTranslations;
            this.compLocales = compLocales;
            this.qualifyNames = qualifyNames;
        }
        
        public boolean visit(JComponent component) {
            getTerms(results, additionalTranslations, compLocales, component, qualifyNames, false);
            // Returns true for every component visited.
            return true;
        }

    }

    // The logical columns are description, key, local translation and global translation. When
    // includeDesc is false, every view column index is shifted up by one; when includeGlobal is
    // false, the last column is dropped from the count.
    protected class TermDescriptorTableModel extends AbstractTableModel {

        private List<ComponentTermDescriptor> terms;
        private Locale curLocale;
        private boolean includeGlobal = true;
        private boolean includeDesc = true;
        
        public TermDescriptorTableModel(List<ComponentTermDescriptor> terms) {
            this.terms = terms;
        }

        public void setTerms(List<ComponentTermDescriptor> terms) {
            this.terms = terms;
            this.fireTableDataChanged();
        }
        
        public void setIncludeGlobalTranslations(boolean value) {
            includeGlobal = value;
            this.fireTableStructureChanged();
        }
        
        public void setIncludeDescription(boolean value) {
            includeDesc = value;
            this.fireTableStructureChanged();
        }
        
        public ComponentTermDescriptor getTermAt(int row) {
            return terms.get(row);
        }

        public Locale getCurrentLocale() {
            return curLocale;
        }
        
        public void setCurrentLocale(Locale l) {
            curLocale = l;
            // Column headers include the locale's display name, so a locale change fires a
            // structure change rather than a data change.
            this.fireTableStructureChanged();
        }
        
        public void refresh() {
            // Defers the data-changed event to the Swing event queue, so it fires on the
            // event-dispatch thread whichever thread calls refresh.
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    refreshInternal();
                }
                
            });
        }
        
        private void refreshInternal() {
            fireTableDataChanged();
        }
        
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            // For a single plain component, compTranModel has includeDesc false and includeGlobal
            // false. That gives two columns: view 0 maps to logical 1, the key, and view 1 to
            // logical 2, the local translation.
            int realIndex = includeDesc ? column : column + 1;
            switch (realIndex) {
                case 0:
                    return BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.TableCols.Description");
                case 1:
                    return BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.TableCols.Key");
                case 2:
                    return BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.TableCols.LocalTranslation", 
                            curLocale == null ? "N/A" : curLocale.getDisplayName());
                case 3:
                    return BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.TableCols.GlobalTranslation", 
                            curLocale == null ? "N/A" : curLocale.getDisplayName());
                default:
                    return "Unknown";
            }
        }

        public int getRowCount() {
            // A null list, as passed to both constructors in initComponents, gives an empty table.
            return terms == null ? 0 : terms.size();
        }

        public int getColumnCount() {
            int cols = 2;
            if(includeDesc)
                cols++;
            if(includeGlobal)
                cols++;
            return cols;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            ComponentTermDescriptor t = terms.get(rowIndex);
            int realIndex = includeDesc ? columnIndex : columnIndex + 1;
            switch (realIndex) {
                case 0:
                    // Logical column 0 shows the term id and column 1 the term's value, which
                    // serves as the translation key.
                    return t.getTermId();
                case 1:
                    return t.getValue();
                case 2:
                    return curLocale == null ? null : t.getStrict(curLocale);
                case 3: {
                    if (curLocale == null)
                        return null;

                    String key = t.getValue();

                    // When no global translation exists for the locale, the cell holds a
                    // TranslationState marker. It is Pending if the key is defined globally
                    // without this locale, and NotDefined otherwise; the renderer and the state
                    // filter both read these markers.
                    if (lm().isDefined(key, curLocale)) {
                        return lm().getStrict(curLocale, key);
                    } else {
                        return lm().isDefined(key) ? TranslationState.Pending : TranslationState.NotDefined;
                    }
                }
                default:
                    return "n/a";
            }
        }
    }
    
    // Renders every value as plain text by turning off Swing HTML for the label. The one exception
    // is the Pending marker, shown as an italic localized word; NotDefined cells render empty.
    protected class NoHtmlCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            boolean doHtml = false;
            Color foreColor = Color.BLACK;
            if(value == TranslationState.NotDefined) {
                value = "";

            } else if(value == TranslationState.Pending) {
                value = "<html><i>" + BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.State." + TranslationState.Pending.name());
                doHtml =  true;
                foreColor = Color.LIGHT_GRAY;
            }
            
            this.putClientProperty("html.disable", doHtml ? Boolean.FALSE : Boolean.TRUE);
            
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            // Foreground is set after the superclass call so it overrides the colour chosen for
            // selected rows: light gray for Pending, black for everything else.
            setForeground(foreColor);
            return this;
        }
        
    }
    
    // Ties a term to the component it came from, so the editor can open that component's
    // translations.
    protected class ComponentTermDescriptor extends TermDescriptor {
        private JComponent comp;

        public ComponentTermDescriptor(JComponent comp, String termId, String value) {
            super(termId, value);
            this.comp = comp;
        }
        
        public ComponentTermDescriptor(JComponent comp, TermDescriptor term) {
            super(term.getTermId(), term.getValue());
            this.comp = comp;
        }
        
        public JComponent getComponent() {
            return comp;
        }

        public String getStrict(Locale locale) {
            // Looks up the descriptor's value, not its id, in the component's own package; a
            // component without a package gives null.
            MutableTranslationPackage tp = TranslationUtils.getComponentTranslations(comp, false);
            return tp == null ? null : tp.getStrict(locale, getValue());
        }
    }

    // Hides a cell when the bit for its TranslationState is cleared in the mask.
    protected class StateBasedTableFilter extends AbstractTableFilter<Object> {

        // all state flags enabled
        int stateFlags = 0xFF;
        
        public StateBasedTableFilter() {
        }
        
        /**
         * For example, unchecking Pending clears bit 0x2 and leaves 0xFD. A Pending cell then
         * gives 0xFD & 0x2 = 0 and is hidden, while a translated string, bit 0x4, gives 4 and
         * stays.
         */
        public void setFlag(int flag, boolean on) {
            if(on)
                stateFlags |= flag;
            else
                stateFlags &= ~flag;
        }

        public boolean hasFlag(int flag) {
            return (stateFlags & flag) > 0;
        }
        
        protected TranslationState stateFor(Object value) {
            // A translated string is classified as Translated. Null (no locale selected) is
            // classified as NotDefined for filtering.
            if (value instanceof TranslationState)
                return (TranslationState)value;
            return value != null ? TranslationState.Translated : TranslationState.NotDefined;
        }
        
        public boolean isValueFiltered(Object value) {
            // Returns true for cells to hide, testing the state's bit against the current mask.
            TranslationState state = stateFor(value);
            return (stateFlags & state.getIntValue()) == 0;
        }
    }
    
    protected enum TranslationState {
        /**
         * Each state is a distinct single bit so the states can be combined in stateFilter's mask.
         */
        NotDefined(0x0001), Pending(0x0002), Translated(0x0004);
        
        int flag;
        
        TranslationState(int flag) { this.flag = flag; }
        
        public int getIntValue() { return flag; }
    }
    
    // All three items start checked, matching the initial mask with every bit on. Each toggle
    // writes the item's bit into stateFilter and rebuilds the models, whose filterModel.refresh
    // then reapplies the filter.
    protected class TranslationStateCheckboxMenuItem extends JCheckBoxMenuItem {
        
        TranslationState state;

        public TranslationStateCheckboxMenuItem(TranslationState s) {
            state = s;
            setText(BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.State." + state.name()));
            setSelected(true);
            addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    // stateFilter is created first in initComponents, so this check matters only
                    // for an event that arrives earlier.
                    if (stateFilter != null) {
                        stateFilter.setFlag(state.getIntValue(), isSelected());
                        updateModelsFromSelection();
                    }
                }
            });
        }
        
    }

    
}
