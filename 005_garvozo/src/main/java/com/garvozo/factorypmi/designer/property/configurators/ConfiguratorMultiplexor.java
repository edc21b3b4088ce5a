package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.designer.listeners.RequestFocusListener;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LoadingIcon;
import com.garvozo.ignition.client.util.gui.SyntheticaSafeGroupList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.StandardBannerPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.jidesoft.list.AbstractGroupableListModel;
import com.jidesoft.list.GroupList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * This panel aggregates a number of {@link DynamicDataConfigurator}s to display to the user. It
 * shows an editor list on the left, and the currently selected editor panel on the right.
 */
public class ConfiguratorMultiplexor extends JPanel implements DynamicDataConfigurator {

  private static final String CONVERT_BUTTON_I18N_KEY = "fpmi.Configurators.SQLConfigurator" +
      ".ConvertButton";
  private static final String CONVERT_BUTTON_TOOLTIP_I18N_KEY = CONVERT_BUTTON_I18N_KEY + "" +
      ".Tooltip";
  private static final String CONVERT_BUTTON_ICON = "nq_convert.png";
  private static final LoggerEx log = LoggerEx.newBuilder().build("designer" +
      ".ConfiguratorMultiplexor");

  /**
   * The layout used between card panels
   */
  private CardLayout layout;
  /**
   * The panel that holds all the cards in the layout
   */
  private JPanel cardsPanel;
  /**
   * The editors in the multiplexor
   */
  private DynamicDataConfigurator[] editors;
  /**
   * The currently selected editor, whose card is shown next to the list.
   */
  private DynamicDataConfigurator selected;
  /**
   * The remove button
   */
  private JToggleButton removeBinding;
  /**
   * Namespace shared by the configurators of this multiplexor. It is cleared on each init.
   */
  private Map<String, Object> sharedNamespace;
  /**
   * The list of DDCs
   */
  private GroupList groupList;
  /**
   * A count of editors in each category
   */
  private int[] categoryCount;


  /**
   * Create a new multiplexor with the included editors. Order of the editors is set by the
   * order in the list.
   *
   * @param editors a list of DynamicDataConfigurator instances
   */
  public ConfiguratorMultiplexor(List<DynamicDataConfigurator> editors) {
    init(editors);
  }

  /**
   * Create a new multiplexor with the included editors. Order of the editors is set by the
   * order in the array.
   *
   * @param editors an array of DynamicDataConfigurator instances
   */
  public ConfiguratorMultiplexor(DynamicDataConfigurator... editors) {
    init(Arrays.asList(editors));
  }

  /**
   * Shared setup for both constructors. The editor list must not be empty, because the first
   * editor is read directly here and elsewhere. That first editor is always treated as the "remove
   * binding" choice: it backs the toggle button below the list and is the fallback selection.
   */
  private void init(List<DynamicDataConfigurator> editors) {
    // There is one counter per BindingCategory, indexed by ordinal, so the array grows or shrinks
    // with the enum.
    categoryCount = new int[DynamicDataConfigurator.BindingCategory.values().length];
    Arrays.fill(categoryCount, 0);

    this.sharedNamespace = new HashMap<String, Object>();
    // Every editor is wrapped in an EditorParent, so its own init can wait until its card is first
    // displayed. Later casts to EditorParent depend on this wrapping.
    this.editors = new EditorParent[editors.size()];
    for (int i = 0; i < editors.size(); i++) {
      this.editors[i] = new EditorParent(editors.get(i));
      categoryCount[editors.get(i).getBindingCategory().ordinal()]++;
    }

    layout = new CardLayout();
    cardsPanel = new JPanel(layout);

    for (DynamicDataConfigurator editor : this.editors) {
      // Cards are keyed by title key, and setSelected shows a card by that same key. Two editors
      // that share a title key would therefore share one card name.
      cardsPanel.add(editor.getControl(), editor.getTitleKey());
    }

    JPanel listPanel = new JPanel(new MigLayout("ins 16"));
    listPanel.setBackground(Colors.Base400);

    JComponent list = createListPanel();
    removeBinding = createRemoveBinding();
    listPanel.add(list, "push, grow, wrap");
    listPanel.add(removeBinding, "pushx, growx");

    setLayout(new BorderLayout());
    add(listPanel, BorderLayout.WEST);
    add(cardsPanel, BorderLayout.CENTER);

    // Shows the first editor's card until init picks the editor that handles the adapter.
    layout.show(cardsPanel, this.editors[0].getTitleKey());
  }

  /**
   * List model that sorts each editor under its BindingCategory. getGroups returns only the
   * categories that have at least one editor.
   */
  private static class EditorListModel extends AbstractGroupableListModel {

    Object[] bindingCategories;
    List<DynamicDataConfigurator> editors;

    EditorListModel(Object[] categories, List<DynamicDataConfigurator> editors) {
      this.bindingCategories = categories;
      this.editors = editors;

    }

    @Override
    public int getSize() {
      return editors.size();
    }

    @Override
    public Object getElementAt(int index) {
      return editors.get(index);
    }

    @Override
    public Object getGroupAt(int i) {
      return editors.get(i).getBindingCategory();
    }

    @Override
    public Object[] getGroups() {
      return bindingCategories;
    }
  }

  private JToggleButton createRemoveBinding() {
    // The toggle is labelled with the first editor's title and selects that editor. It is not an
    // entry in the group list.
    JToggleButton button = new JToggleButton(BundleUtil.get().getStringLenient(editors[0].getTitleKey()));
    button.setIcon(VectorIcons.get("disabled", Colors.IconNegative));
    button.setMargin(new Insets(4, 0, 4, 0));
    // The button starts selected because the first editor's card is the one shown at construction.
    button.setSelected(true);
    button.addActionListener(e -> setSelected(editors[0]));
    return button;
  }

  /**
   * Builds the list in the fixed category order Tag, Property, SQL, Other. An editor whose
   * category is not one of these four is never listed, though its card still exists.
   */
  private JComponent createListPanel() {
    DynamicDataConfigurator.BindingCategory[] categories = new DynamicDataConfigurator.BindingCategory[]{
        DynamicDataConfigurator.BindingCategory.Tag,
        DynamicDataConfigurator.BindingCategory.Property,
        DynamicDataConfigurator.BindingCategory.SQL,
        DynamicDataConfigurator.BindingCategory.Other,};

    List<DynamicDataConfigurator> editorList = new ArrayList<DynamicDataConfigurator>();
    List<DynamicDataConfigurator.BindingCategory> visibleCategories = new ArrayList<DynamicDataConfigurator.BindingCategory>();
    for (DynamicDataConfigurator.BindingCategory category : categories) {
      // The count check skips the search for categories that have no editors.
      if (categoryCount[category.ordinal()] > 0) {
        List<EditorParent> e = findEditorsOfCategory(category);
        if (!e.isEmpty()) {
          editorList.addAll(e);
          visibleCategories.add(category);
        }
      }
    }

    EditorListModel model = new EditorListModel(visibleCategories.toArray(), editorList);
    groupList = new SyntheticaSafeGroupList(model);

    // Forces single selection. A click on a group header row, which is not a configurator, keeps
    // the previous anchor instead of selecting the header.
    groupList.setSelectionModel(
        new DefaultListSelectionModel() {
          @Override
          public int getSelectionMode() {
            return SINGLE_SELECTION;
          }

          @Override
          public void setSelectionInterval(int index0, int index1) {
            Object editor = groupList.getModel().getElementAt(index0);
            if (editor instanceof DynamicDataConfigurator) {
              super.setSelectionInterval(index0, index0);
            } else {
              // After the remove editor is selected, the anchor is -1, so a header click here
              // passes -1 as the interval.
              int index = getAnchorSelectionIndex();
              super.setSelectionInterval(index, index);
            }
          }
        }
    );

    // The null that follows clearSelection is ignored, so clearing the list does not switch
    // editors.
    groupList.addListSelectionListener(e -> {
      Object value = groupList.getSelectedValue();
      if (value instanceof DynamicDataConfigurator) {
        DynamicDataConfigurator parent = (DynamicDataConfigurator) value;
        setSelected(parent);
      }
    });

    groupList.setGroupCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(
          JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);
        label.setFont(getFont().deriveFont(Font.BOLD));
        label.setBackground(Colors.Base300);
        label.setForeground(Colors.Base900);
        label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        return label;
      }
    });
    groupList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(
          JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);
        // Non-configurator values fall back to the default toString text.
        if (value instanceof DynamicDataConfigurator) {
          label.setText(BundleUtil.get().getStringLenient(((DynamicDataConfigurator) value).getTitleKey()));
        }

        label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return label;
      }
    });
    groupList.setBorder(BorderFactory.createLineBorder(Colors.Base700, 1));
    return groupList;
  }


  /**
   * A class that allows an editor's initialization to be deferred, separating the work necessary
   * to do commit and getControl from work that is done in init(). This allows there to be a slight
   * break between panel transitions. This panel contains a loading message and an instance of the
   * DynamicDataConfigurators control.
   */
  private class EditorParent implements DynamicDataConfigurator {

    DynamicDataConfigurator editor;

    VisionDesignerImpl fpmi;
    Component bean;
    String propName;
    PropertyAdapter adapter;
    InteractionController controller;

    CardLayout layout;
    JPanel parentPanel;
    JPanel wrapper;
    JLabel loadingLabel;
    LoadingIcon loadingIcon;
    Component delegateControl;

    boolean initialized = false;

    private EditorParent(DynamicDataConfigurator editor) {
      this.editor = editor;

      layout = new CardLayout();
      wrapper = new JPanel(new MigLayout("ins 0"));
      parentPanel = new JPanel(layout);
      delegateControl = editor.getControl();
      loadingIcon = new LoadingIcon.Unsafe();
      loadingLabel = new JLabel(loadingIcon, SwingConstants.CENTER);
      JPanel loadingLabelHolder = new JPanel(new MigLayout("ins 0", "[grow]", "[grow]"));

      loadingLabelHolder.add(loadingLabel, "align 50% 50%");
      parentPanel.add(loadingLabelHolder, "loading");
      parentPanel.add(delegateControl, "control");
      wrapper.add(new StandardBannerPanel(BundleUtil.get().getStringLenient(editor.getTitleKey()),
              BundleUtil.get().getStringLenient(editor.getTooltipKey())),
          "growx, pushx, hmin pref, wrap");
      wrapper.add(parentPanel, "grow, push");
    }

    /**
     * Only stores the arguments and shows the loading card. Resetting initialized makes the next
     * displayed() call run the wrapped editor's init again with these values.
     */
    @Override
    public void init(VisionDesignerImpl fpmi, Component bean, String propName,
                     PropertyAdapter adapter,
                     InteractionController controller) {
      this.fpmi = fpmi;
      this.bean = bean;
      this.propName = propName;
      this.adapter = adapter;
      this.controller = controller;
      initialized = false;
      layout.show(parentPanel, "loading");
    }

    /**
     * @return the configurator this parent holds
     */
    public DynamicDataConfigurator getEditor() {
      return editor;
    }

    /**
     * Runs on the event queue after displayed(). It initializes the wrapped editor, swaps the
     * loading card for the control card, and then notifies the wrapped editor that it is
     * displayed.
     */
    private Runnable install = new Runnable() {
      public void run() {
        editor.init(fpmi, bean, propName, adapter, controller);
        initialized = true;
        loadingIcon.stop();
        layout.show(parentPanel, "control");
        editor.displayed();
      }
    };

    @Override
    public void displayed() {
      // The first display after each init posts the install step. Later displays go straight to
      // the wrapped editor.
      if (!initialized) {
        loadingIcon.start();
        EventQueue.invokeLater(install);
      } else {
        editor.displayed();
      }
    }

    @Override
    public BindingCategory getBindingCategory() {
      return editor.getBindingCategory();
    }

    @Override
    public JComponent getControl() {
      return wrapper;
    }

    @Override
    public DynamicDataConfigurator getDDCParent() {
      return editor.getDDCParent();
    }

    @Override
    public Map<String, Object> getSharedNamespace() {
      return editor.getSharedNamespace();
    }

    @Override
    public String getTitleKey() {
      return editor.getTitleKey();
    }

    @Override
    public String getTooltipKey() {
      return editor.getTooltipKey();
    }

    @Override
    public boolean handlesType(PropertyAdapter adapter) {
      return editor.handlesType(adapter);
    }

    @Override
    public void setDDCParent(DynamicDataConfigurator d) {
      editor.setDDCParent(d);
    }

    /**
     * Captures the binding before and after the wrapped commit. An undo step is recorded only when
     * the commit succeeds and the two configurations differ enough for undoNeeded to be true.
     */
    @Override
    public boolean tryCommit() {
      BindingConfiguration oldConfig = getBindingConfiguration();
      boolean commitSuccess = editor.tryCommit();
      BindingConfiguration newConfig = getBindingConfiguration();

      PropertyBindingUndoAction undoAction = new PropertyBindingUndoAction(oldConfig, newConfig,
          bean, propName, fpmi, controller);

      if (commitSuccess && undoAction.undoNeeded()) {
        UndoManager.getInstance().add(undoAction);
      }
      return commitSuccess;
    }

    /**
     * Needs init to have run first, since controller is read here. This returns null when the
     * property's adapter is not a SearchablePropertyAdapter.
     */
    private BindingConfiguration getBindingConfiguration() {

      assert controller != null;

      PropertyAdapter adapter = controller.getPropertyAdapter(bean, propName);

      if (adapter instanceof SearchablePropertyAdapter) {
        return ((SearchablePropertyAdapter) adapter).getBindingConfiguration();
      }

      return null;
    }
  }

  /**
   * Only EditorParent instances are stored in editors, so the cast holds.
   */
  private List<EditorParent> findEditorsOfCategory(DynamicDataConfigurator.BindingCategory category) {
    List<EditorParent> list = new ArrayList<EditorParent>();
    for (DynamicDataConfigurator editor : editors) {
      if (editor.getBindingCategory() == category) {
        list.add((EditorParent) editor);
      }
    }
    return list;
  }

  /**
   * Initializes every child editor, selects the one that handles the adapter (or the first
   * editor if none does), and adds a convert button to legacy DB configurators.
   */
  public void init(VisionDesignerImpl context, Component bean, String propName,
                   PropertyAdapter adapter, InteractionController controller) {
    // Clears the shared values from any earlier binding before the child editors are initialized
    // again.
    sharedNamespace.clear();

    boolean found = false;

    // Every editor gets this multiplexor as parent and the new arguments. If several editors
    // handle the adapter, the last one checked ends up selected.
    for (DynamicDataConfigurator editor : editors) {
      editor.setDDCParent(this);
      editor.init(context, bean, propName, adapter, controller);

      if (editor.handlesType(adapter)) {
        // The first editor is not in the list, so selecting it there is skipped. setSelected
        // clears the list for it instead.
        if (editor != editors[0])  // TODO: Assumes it is the remove panel.
          groupList.setSelectedValue(editor, false);
        setSelected(editor);
        found = true;
      }

      // Hook a convert button into legacy DB configurators.
      if (editor instanceof EditorParent) {

        DynamicDataConfigurator childEditor = ((EditorParent) editor).editor;

        if (childEditor instanceof LegacyDBConfigurator) {
          LegacyDBConfigurator configurator = (LegacyDBConfigurator) childEditor;
          JButton convertButton = createJButton(createConvertButtonAction(context, bean, propName,
              adapter, controller, configurator));
          convertButton.setText(BundleUtil.i18n(CONVERT_BUTTON_I18N_KEY));
          convertButton.setToolTipText(BundleUtil.i18n(CONVERT_BUTTON_TOOLTIP_I18N_KEY));
          convertButton.setIcon(IconUtil.getRootIcon(ConfiguratorMultiplexor.class,
              CONVERT_BUTTON_ICON));
          configurator.addConvertButton(convertButton);
        }
      }
    }

    // With no handling editor, the remove choice is shown.
    if (!found)
      setSelected(editors[0]);

  }

  private Action createConvertButtonAction(VisionDesignerImpl context, Component bean,
                                           String propName,
                                           PropertyAdapter adapter,
                                           InteractionController controller,
                                           LegacyDBConfigurator configurator) {
    return new ConvertButtonAction(context, bean, propName, adapter, controller, configurator);
  }

  private JButton createJButton(Action a) {
    return new JButton(a);
  }

  public void displayed() {
  }

  /**
   * Single place that switches the visible card and notifies the chosen editor. For the first
   * editor, the list's selection, anchor and lead are reset to -1 so no list entry looks chosen.
   */
  private void setSelected(DynamicDataConfigurator editor) {
    selected = editor;
    layout.show(cardsPanel, editor.getTitleKey());
    editor.displayed();
    if (editor == editors[0]) {
      removeBinding.setSelected(true);
      groupList.clearSelection();
      groupList.getSelectionModel().setAnchorSelectionIndex(-1);
      groupList.getSelectionModel().setLeadSelectionIndex(-1);
    } else {
      removeBinding.setSelected(false);
    }
  }

  public JComponent getControl() {
    return this;
  }

  /**
   * Commits only the editor currently shown. init or the constructor flow must have set selected
   * first.
   */
  public boolean tryCommit() {
    return selected.tryCommit();
  }

  /**
   * <code>ConfiguratorMultiplexor</code> does not handle any property type on its own, so it
   * always returns false
   */
  public boolean handlesType(PropertyAdapter adapter) {
    return false;
  }

  /**
   * This operation is not supported by <code>ConfiguratorMultiplexor</code>, and will throw
   * {@link UnsupportedOperationException}
   */
  public void setDDCParent(DynamicDataConfigurator d) {
    throw new UnsupportedOperationException("Cannot set the parent of the multiplexor");
  }

  /**
   * <code>ConfiguratorMultiplexor</code> does not need to have a parent.
   */
  public DynamicDataConfigurator getDDCParent() {
    return null;
  }

  /**
   * Returns the namespace shared by the configurators of this multiplexor.
   */
  public Map<String, Object> getSharedNamespace() {
    return sharedNamespace;
  }

  /**
   * <code>ConfiguratorMultiplexor</code> has no title, as it is fulfilled by the child editors
   * currently selected.
   */
  public String getTitleKey() {
    return null;
  }

  /**
   * <code>ConfiguratorMultiplexor</code> has no description, as it is fulfilled by the child editors
   * currently selected.
   */
  public String getTooltipKey() {
    return null;
  }

  /**
   * Returns null, as the category is determined by the editors it includes.
   */
  public BindingCategory getBindingCategory() {
    return null;
  }

  /**
   * Handles the conversion of a {@link LegacyDBConfigurator} binding into one or more {@link
   * com.garvozo.ignition.common.db.namedquery.NamedQuery NamedQueries} within the
   * project, and then opens up the {@link NamedQueryConfigurator}.
   */
  private class ConvertButtonAction extends AbstractAction {

    private static final String EMPTY_STRING = "";
    private static final String FORWARD_SLASH = "/";

    //MigLayout constants used in the dialog presented to the user.
    private static final String MIG_WRAP_2_FILL = "wrap 2, fill";
    private static final String MIG_SPANX_2_AX_CENTER_GB_10 = "spanx 2, ax center, gapbottom 10px";
    private static final String MIG_AX_RIGHT = "ax right";
    private static final String MIG_GROWX_PUSHX = "growx, pushx";
    //Dialog panel constants.
    private static final String DIALOG_PANEL_MIG_LAYOUT = MIG_WRAP_2_FILL;
    private static final String HEADER_LABEL_MIG_LAYOUT = MIG_SPANX_2_AX_CENTER_GB_10;
    private static final String SELECT_LABEL_MIG_LAYOUT = MIG_AX_RIGHT;
    private static final String CREATE_UPDATE_LABEL_MIG_LAYOUT = MIG_AX_RIGHT;
    private static final String UPDATE_LABEL_MIG_LAYOUT = MIG_AX_RIGHT;
    private static final String SELECT_PATH_MIG_LAYOUT = MIG_GROWX_PUSHX;
    private static final String RADIO_OPTS_MIG_LAYOUT = MIG_GROWX_PUSHX;
    private static final String UPDATE_PATH_MIG_LAYOUT = MIG_GROWX_PUSHX;
    private static final String INVALID_PATH_ERROR_I18N_KEY = "NavTree.InvalidName.FolderPathing";
    private static final String DIALOG_TITLE_I18N_KEY = "fpmi.Configurators.SQLConfigurator" +
        ".Convert.Title";
    private static final String DIALOG_PANEL_HEADER_LABEL_I18N_KEY = "fpmi.Configurators" +
        ".SQLConfigurator.Convert.Message";
    private static final String DIALOG_PANEL_HEADER_PLURAL_LABEL_I18N_KEY = "fpmi.Configurators" +
        ".SQLConfigurator.Convert.MessagePlural";
    private static final String DIALOG_PANEL_SELECT_LABEL_I18N_KEY = "fpmi.Configurators" +
        ".SQLConfigurator.Convert.SelectPathInputLabel";
    private static final String DIALOG_PANEL_UPDATE_LABEL_I18N_KEY = "fpmi.Configurators" +
        ".SQLConfigurator.Convert.UpdatePathInputLabel";
    private static final String DIALOG_YES_OPT_I18N_KEY = "fpmi.Configurators.SQLConfigurator" +
        ".Convert.YesOpt";
    private static final String DIALOG_NO_OPT_I18N_KEY = "fpmi.Configurators.SQLConfigurator" +
        ".Convert.NoOpt";
    private static final String DIALOG_CREATE_UPDATE_QUERY_I18N_KEY = "fpmi.Configurators" +
        ".SQLConfigurator.Convert.CreateUpdateQueryLabel";

    private static final String NPE_CONVERT_SELECT_MSG = "NPE thrown when trying to create and " +
        "persist the converted select named query";
    private static final String NPE_CONVERT_UPDATE_MSG = "NPE thrown when trying to create and " +
        "persist the converted update named query";

    private VisionDesignerImpl context;
    private Component bean;
    private String propName;
    private PropertyAdapter adapter;
    private InteractionController controller;
    private LegacyDBConfigurator configurator;

    public ConvertButtonAction(VisionDesignerImpl context, Component bean, String propName,
                               PropertyAdapter adapter, InteractionController controller,
                               LegacyDBConfigurator configurator) {
      this.context = context;
      this.bean = bean;
      this.propName = propName;
      this.adapter = adapter;
      this.controller = controller;
      this.configurator = configurator;
    }

    /**
     * Builds and shows the conversion dialog. On OK, it creates the select query and, if chosen,
     * the update query as project resources, then switches to the NamedQueryConfigurator with
     * their paths.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      //Initialize dialog components.
      JPanel dialogPanel = createJPanel(createMigLayout(DIALOG_PANEL_MIG_LAYOUT));
      JLabel headerLabel = createJLabel(
          BundleUtil.i18n(DIALOG_PANEL_HEADER_LABEL_I18N_KEY));
      JLabel selectLabel = createJLabel(
          BundleUtil.i18n(DIALOG_PANEL_SELECT_LABEL_I18N_KEY), SwingConstants.RIGHT);
      JLabel createUpdateLabel = createJLabel(
          BundleUtil.i18n(DIALOG_CREATE_UPDATE_QUERY_I18N_KEY), SwingConstants.LEFT);
      JLabel updateLabel = createJLabel(
          BundleUtil.i18n(DIALOG_PANEL_UPDATE_LABEL_I18N_KEY), SwingConstants.RIGHT);
      JTextField selectPathField = createJTextField();
      selectPathField.addAncestorListener(createRequestFocusListener());
      JRadioButton yesOpt = createJRadioButton(BundleUtil.i18n(DIALOG_YES_OPT_I18N_KEY));
      JRadioButton noOpt = createJRadioButton(BundleUtil.i18n(DIALOG_NO_OPT_I18N_KEY));
      createButtonGroup(yesOpt, noOpt);
      JPanel radioOptsPanel = createJPanel(createMigLayout(EMPTY_STRING));
      radioOptsPanel.add(yesOpt);
      radioOptsPanel.add(noOpt);
      final JTextField updatePathField = createJTextField();

      yesOpt.addActionListener(
          createVisibilityChangingActionListener(true, updateLabel, updatePathField));
      noOpt.addActionListener(
          createVisibilityChangingActionListener(false, updateLabel, updatePathField));

      //Switch the header between its singular and plural text.
      yesOpt.addActionListener(
          createTextChangingActionListener(
              BundleUtil.i18n(DIALOG_PANEL_HEADER_PLURAL_LABEL_I18N_KEY),
              headerLabel));
      noOpt.addActionListener(
          createTextChangingActionListener(
              BundleUtil.i18n(DIALOG_PANEL_HEADER_LABEL_I18N_KEY),
              headerLabel));

      //Now we need to determine whether or not to check the "Yes" or the "No" radio button.
      if (configurator.hasUpdateSupport() && configurator.hasUpdateQuery()) {
        // doClick runs the listeners now, so the update-path visibility and the header text match
        // the default choice before the dialog opens.
        yesOpt.doClick(); //fire the listener
      } else {
        noOpt.doClick(); //fire the listener
      }

      dialogPanel.add(headerLabel, HEADER_LABEL_MIG_LAYOUT);
      dialogPanel.add(selectLabel, SELECT_LABEL_MIG_LAYOUT);
      dialogPanel.add(selectPathField, SELECT_PATH_MIG_LAYOUT);
      // Without update support, the update row is left out, and the "No" choice set above keeps
      // hasUpdate false.
      if (configurator.hasUpdateSupport()) {
        dialogPanel.add(createUpdateLabel, CREATE_UPDATE_LABEL_MIG_LAYOUT);
        dialogPanel.add(radioOptsPanel, RADIO_OPTS_MIG_LAYOUT);
        dialogPanel.add(updateLabel, UPDATE_LABEL_MIG_LAYOUT);
        dialogPanel.add(updatePathField, UPDATE_PATH_MIG_LAYOUT);
      }

      //show the dialog to the user.
      int result = JOptionPane.showConfirmDialog(
          null,
          dialogPanel,
          BundleUtil.i18n(DIALOG_TITLE_I18N_KEY),
          JOptionPane.OK_CANCEL_OPTION);

      //If the user chooses OK
      if (result == JOptionPane.OK_OPTION) {

        boolean hasUpdate = yesOpt.isSelected();

        //Check to make sure the select path is valid.
        String selectQueryName = selectPathField.getText();
        if (!isValidPath(selectQueryName)) {
          ErrorUtil.showError(BundleUtil.i18n(INVALID_PATH_ERROR_I18N_KEY, selectPathField.getText
              ()));
          return;
        }

        //Check to make sure the update path is valid if the user has chosen to create an update
        // query.
        String updateQueryName = updatePathField.getText();

        if (hasUpdate) {

          if (!isValidPath(updatePathField.getText())) {
            ErrorUtil.showError(BundleUtil.i18n(INVALID_PATH_ERROR_I18N_KEY, updateQueryName));
            return;
          }
        } else {
          // With no update query chosen, the name becomes null. createNamedQueryResource then
          // throws, the exception is logged below, and finalUpdateResource stays null.
          updateQueryName = null;
        }

        //If the paths are both valid, then go ahead and create the named queries in the project
        // browser.
        LegacyDBConfigurator.NamedQueryBindingWrapper wrapper = configurator.createNamedQueries(
            selectQueryName, updateQueryName);

        NamedQuery selectNamedQuery = wrapper.getSelect();
        NamedQuery updateNamedQuery = wrapper.getUpdate();

        //Try to add the new resources to the project.
        ProjectResourceId finalSelectResource = null;
        // A null path or query ends in a debug log and a null resource id rather than aborting the
        // conversion.
        try {
          finalSelectResource = createNamedQueryResource(configurator.getContext(), selectQueryName,
              selectNamedQuery);
        } catch (NullPointerException npe) {
          log.debug(NPE_CONVERT_SELECT_MSG, npe);
        }

        ProjectResourceId finalUpdateResource = null;
        try {
          finalUpdateResource = createNamedQueryResource(configurator.getContext(),
              updateQueryName, updateNamedQuery);
        } catch (NullPointerException npe) {
          log.debug(NPE_CONVERT_UPDATE_MSG, npe);
        }


        //expand the new resource(s) folder paths, if they were created.
        loadAndExpandFolders(finalSelectResource);
        // A null id makes this a no-op.
        loadAndExpandFolders(finalUpdateResource);

        //Need to get the root node and update its child nodes so they show up in the project
        // browser root.
        configurator.getContext().getProjectBrowserRoot()
            .findChild(NamedQueryWorkspace.NQ_DESCRIPTOR.getRootFolderText()).reload();


        //Finally, we open the NamedQueryConfigurator panel.
        updateAndOpenNamedQueryConfigurator(wrapper, finalSelectResource == null ? null :
                finalSelectResource.getFolderPath(),
            finalUpdateResource == null ? null : finalUpdateResource.getFolderPath());
      }
    }


    private RequestFocusListener createRequestFocusListener() {
      return new RequestFocusListener();
    }

    private TextChangingActionListener createTextChangingActionListener(String text, JLabel...
        jLabels) {
      return new TextChangingActionListener(text, jLabels);
    }

    /**
     * Load and expand the folders of the given named query resource in the project browser.
     *
     * @param queryResource the created resource, or null if none was created
     */
    private void loadAndExpandFolders(ProjectResourceId queryResource) {

      if (queryResource != null) {
        //The root folder in the project browser that contains all the named queries in the
        // project.
        AbstractNavTreeNode rootNode = configurator.getContext().getProjectBrowserRoot()
            .findChild(NamedQueryWorkspace.NQ_DESCRIPTOR.getRootFolderText());

        //if the query is in a sub-folder.
        String adjustedPath = queryResource.getFolderPath();
        if (StringUtils.isNotBlank(adjustedPath)) {

          String[] sections = adjustedPath.split(FORWARD_SLASH);

          expandFolders(sections, rootNode);

          //otherwise, the selected named query is in the root folder; expand the root node.
        } else {
          expandFolders(null, rootNode);
        }
      }
    }

    /**
     * Reinitializes the NamedQueryConfigurator and selects its card, then fills in the converted
     * paths. Only the first such editor is used.
     */
    private void updateAndOpenNamedQueryConfigurator(
        final LegacyDBConfigurator.NamedQueryBindingWrapper wrapper,
        final String finalSelectResourceName, final String finalUpdateResourceName) {

      //Grab the parent editor from the configurator multi-plexor's list of configurators.
      for (int i = 0; i < editors.length; i++) {
        DynamicDataConfigurator configuratorParent = editors[i];

        EditorParent parent = (EditorParent) configuratorParent;
        if (parent.editor instanceof NamedQueryConfigurator) {
          NamedQueryConfigurator configurator = (NamedQueryConfigurator) parent.editor;
          configurator.init(context, bean, propName, adapter, controller);

          setSelected(parent);

          //Apply the updates in a later event.
          EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
              //Update the named queries bindings fields.
              wrapper.getConfig().path = finalSelectResourceName;
              wrapper.getConfig().pushPath = finalUpdateResourceName;

              //This is done in case we are creating a select-only query.
              if (StringUtils.isEmpty(finalUpdateResourceName)) {
                wrapper.getConfig().pushEnabled = false;
              }

              configurator.update(wrapper.getConfig());
            }
          });

          break;
        }
      }
    }

    private ActionListener createVisibilityChangingActionListener(final boolean visible,
                                                                  final Component... components) {
      return new VisibilityChangingActionListener(visible, components);
    }

    private ButtonGroup createButtonGroup(AbstractButton... buttons) {
      ButtonGroup buttonGroup = new ButtonGroup();
      if (buttons != null) {
        for (AbstractButton button : buttons) {
          buttonGroup.add(button);
        }
      }

      return buttonGroup;
    }

    /**
     * Create a new NQ at the provided queryPath.
     *
     * @param designerContext
     * @param queryPath the path under which the NQ should be stored
     * @param namedQuery the NQ object
     * @return a new <code>ProjectResourceId</code>  built on the NamedQuery Data
     * @throws NullPointerException if designerContext, queryPath, or namedQuery are {@code
     *                              null}.
     */
    private ProjectResourceId createNamedQueryResource(DesignerContext designerContext,
                                                       String queryPath, NamedQuery namedQuery)
        throws NullPointerException {

      if (designerContext == null)
        throw new NullPointerException("The Designer Context cannot be null.");
      if (queryPath == null)
        throw new NullPointerException("The Named Query Path cannot be null.");
      if (namedQuery == null)
        throw new NullPointerException("The Named Query Object cannot be null.");

      return addNewResource(namedQuery, queryPath, designerContext);
    }

    /**
     * @return a new <tt>JRadioButton</tt> initialized to the provided <tt>text</tt> property.
     * @see JRadioButton#JRadioButton(String)
     */
    private JRadioButton createJRadioButton(final String text) {
      return new JRadioButton(text);
    }

    /**
     * @return a new JTextField
     */
    private JTextField createJTextField() {
      return new JTextField();
    }

    /**
     * @return a new JLabel using the provided <tt>text</tt> and <tt>horizontalalignment</tt>.
     * @see JLabel#JLabel(String, int)
     */
    private JLabel createJLabel(final String text, final int horizontalAlignment) {
      return new JLabel(text, horizontalAlignment);
    }

    /**
     * @return a new JLabel using the provided <tt>text</tt>.
     * @see JLabel#JLabel(String)
     */
    private JLabel createJLabel(final String text) {
      return new JLabel(text);
    }

    private JPanel createJPanel(final LayoutManager layout) {
      return new JPanel(layout);
    }

    private MigLayout createMigLayout(final String layoutConstraints) {
      return new MigLayout(layoutConstraints);
    }

    /**
     * Every "/"-separated part must be a legal resource name. For example, "a/b" checks "a" and
     * "b". Java's split drops trailing empty parts, so "a/" checks only "a". A null path is
     * invalid.
     */
    private boolean isValidPath(String aPath) {
      if (aPath == null) {
        return false;
      } else {
        String[] parts = aPath.split(FORWARD_SLASH);
        for (String part : parts) {
          if (!ResourceUtil.isLegalName(part)) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Adds a new project resource with the provided <tt>queryPath</tt> and <tt>namedQuery</tt>.
     *
     * @param namedQuery A NamedQuery configuration to represent in data.
     * @param queryPath The path where the query will be stored in the project.
     * @param context A valid <code>DesignerContext</code>
     * @return the <code>ProjectResourceId</code> of the new resource, or {@code null} if an error
     * occurred.
     */
    private ProjectResourceId addNewResource(NamedQuery namedQuery, String queryPath,
                                             DesignerContext context) {
      try {
        byte[] bytes = createBytes(namedQuery, context);
        if (bytes == null) {
          return null;
        }

        ResourceDescriptor descriptor = NamedQueryWorkspace.NQ_DESCRIPTOR;

        // The resource is created under the named-query type at queryPath, with the workspace
        // descriptor's scope and the serialized bytes.
        ProjectResource resource = context.getProject().createResourceSafe(
            new ResourcePath(NamedQuery.RESOURCE_TYPE, queryPath),
            b -> b.setApplicationScope(descriptor.getScope())
                .putData(bytes));
        return resource.getResourceId();
      } catch (Exception e) {
        return null;
      }
    }

    private byte[] createBytes(NamedQuery namedQuery, DesignerContext context) throws Exception {
      XMLSerializer serializer = context.createSerializer();
      serializer.addObject(namedQuery);
      return serializer.serializeBinary(true);
    }

    /**
     * Expand the folder path provided by <tt>path</tt> in the project browser overview panel,
     * starting at <tt>parentNode</tt>.
     *
     * @param path an array of <tt>String</tt>s representing the folder path, where each element in
     * the array is a single folder.  If <tt>path</tt> is <tt>null</tt>, only <tt>parentNode</tt>
     * is reloaded and expanded.
     * @param parentNode the node to start from; it and every node along the path are reloaded and
     * expanded. Expansion stops once a node along the path is not found.
     */
    private void expandFolders(final @Nullable String[] path, @Nonnull AbstractNavTreeNode
        parentNode) {

      // Each node on the path is reloaded and expanded before its child is looked up, so newly
      // created folders can be found. Once a folder is not found, the remaining names are skipped.
      if (path != null) {

        for (String folderName : path) {

          if (parentNode != null) {
            parentNode.forceChildrenReload();
            parentNode.refresh();
            parentNode.expand();
            parentNode = parentNode.findChild(folderName);
          }
        }
      }

      if (parentNode != null) {
        parentNode.forceChildrenReload();
        parentNode.refresh();
        parentNode.expand();
      }

    }


    /**
     * Shows or hides the given components when its button fires. Null components are skipped.
     */
    private class VisibilityChangingActionListener implements ActionListener {

      private boolean visible;
      private Component[] components;

      public VisibilityChangingActionListener(final boolean visible,
                                              final Component... components) {
        this.visible = visible;
        this.components = components;
      }

      public void actionPerformed(ActionEvent e) {

        if (components != null) {
          for (Component c : components) {
            if (c != null) {
              c.setVisible(visible);
            }
          }
        }
      }
    }


    /**
     * Sets the same text on every given label when its button fires. Null labels are skipped.
     */
    private class TextChangingActionListener implements ActionListener {

      private String text;
      private JLabel[] jLabels;

      public TextChangingActionListener(final String text, final JLabel... jLabels) {
        this.text = text;
        this.jLabels = jLabels;
      }

      public void actionPerformed(ActionEvent e) {

        if (jLabels != null) {
          for (JLabel jLabel : jLabels) {
            if (jLabel != null) {
              jLabel.setText(text);
            }
          }
        }
      }
    }
  }
}
