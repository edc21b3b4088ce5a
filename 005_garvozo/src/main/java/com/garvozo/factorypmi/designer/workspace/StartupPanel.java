/*
 * Builds the designer's start page. It is a scrolling column of collapsible panes: three buttons
 * that create a new main, popup or docked window, up to six thumbnails each of the project's
 * windows and templates in recently modified order, and a checkbox that stores whether the page
 * opens on startup. Each project resource create, modify or delete event reruns build(), which
 * makes every component afresh and swaps it in as the viewport view. ThumbnailButton draws a
 * framed, scaled image above a label and runs onClick on a left click; ResourceThumbnail fills it
 * from the window cache or template manager.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class StartupPanel extends JScrollPane {
	/**
	 * Preference key stored as the string "true" or "false"; a missing value reads as "true", and
	 * any other stored text leaves the checkbox unchecked.
	 */
	public static final String OPEN_ON_STARTUP_KEY = "vision-open-startup-panel";

	VisionDesignerImpl vision;

	public StartupPanel(VisionDesignerImpl visionDesigner) {
		vision = visionDesigner;
		// Every resource change rebuilds the whole page. The listener removes itself on the first
		// event that arrives after the panel is no longer displayable, so a closed page stops
		// rebuilding and is no longer held by the project.
		vision.getDesignerContext().getProject().addProjectResourceListener(
			new ProjectResourceListener() {
				public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
					update();
				}

				public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
					update();
				}

				public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
					update();
				}

				protected void update() {
					if (!isDisplayable()) {
						vision.getDesignerContext().getProject().removeProjectResourceListener(this);
					}
					else {
						build();
					}
				}
			}
		);

		// The workspaceRevalidate field is already set here, because field initializers run before
		// the constructor body even though the field is declared further down.
		build();
	}

	protected void build() {
		CollapsiblePanes panes = new CollapsiblePanes();

		// Three unsized columns hold the three create buttons on one row, and the row is centred
		// horizontally.
		JPanel welcomePanel = new JPanel(new MigLayout("gap 10px, ax 50%", "[][][]"));
		welcomePanel.setOpaque(false);

		welcomePanel.add(new ThumbnailButton(
			BundleUtil.get().getString("fpmi.StartupPanel.NewMainWindow"),
			IconUtil.getIcon("add2"),
			IconUtil.getRootIcon(StartupPanel.class, "new_main_window.png").getImage()){

			@Override
			protected void onClick() {
				vision.newMainWindow(null);
			}
		});

		welcomePanel.add(new ThumbnailButton(
			BundleUtil.get().getString("fpmi.StartupPanel.NewPopupWindow"),
			IconUtil.getIcon("add2"),
			IconUtil.getRootIcon(StartupPanel.class, "new_popup_window.png").getImage()){

			@Override
			protected void onClick() {
				vision.newPopupWindow(null);
			}
		});

		welcomePanel.add(new ThumbnailButton(
			BundleUtil.get().getString("fpmi.StartupPanel.NewDockedWindow"),
			IconUtil.getIcon("add2"),
			IconUtil.getRootIcon(StartupPanel.class, "new_docked_window.png").getImage()){

			@Override
			protected void onClick() {
				vision.newDockedWindow(null);
			}
		});


		CollapsiblePane welcome = new CollapsiblePane(BundleUtil.get().getString("fpmi.StartupPanel.GettingStarted"));
		welcome.setStyle(2);
		welcome.setContentPane(welcomePanel);

		panes.add(welcome);


		// A type with no own resources gets no pane at all, so the page may show only Getting
		// Started.
		List<ProjectResource> windows = getSortedResources(WindowInfo.RESOURCE_TYPE);
		if (!windows.isEmpty()) {
			panes.add(createResourcePanel(windows,"fpmi.StartupPanel.RecentlyModifiedWindows"));
		}

		List<ProjectResource> templates = getSortedResources(TemplateManager.RESOURCE_TYPE);
		if (!templates.isEmpty()) {
			panes.add(createResourcePanel(templates,"fpmi.StartupPanel.RecentlyModifiedTemplates"));
		}



		// Added after the last pane so the panes stay packed at the top instead of stretching over
		// the free space.
		panes.addExpansion();

		JPanel options = new JPanel(new MigLayout("fillx"));
		options.setOpaque(false);

		boolean defaultValue = "true".equals(vision.getDesignerContext().getDesignerPrefs().getProperty(OPEN_ON_STARTUP_KEY, "true"));
		JCheckBox showOnStartup = new JCheckBox(BundleUtil.get().getString("fpmi.StartupPanel.ShowOnStartup"), defaultValue);
		// Writes the preference on every toggle, so the choice persists without a separate save
		// step.
		showOnStartup.addItemListener(e -> vision.getDesignerContext().getDesignerPrefs().setProperty(OPEN_ON_STARTUP_KEY, Boolean.toString(showOnStartup.isSelected())));
		showOnStartup.setOpaque(false);
		options.add(showOnStartup,"ax 50%");


		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.setBackground(Color.WHITE);
		contentPane.add(panes, BorderLayout.CENTER);
		contentPane.add(options, BorderLayout.SOUTH);
		setViewportView(contentPane);

		// the enclosing workspace needs to be revalidated once the new content is in place
		EventQueue.invokeLater(workspaceRevalidate);
	}

	/**
	 * Runs on the event thread after each build. When the panel has no WindowWorkspace ancestor
	 * yet, for example during the first build inside the constructor before the panel is added, it
	 * reschedules itself 50 ms later until one is found.
	 */
	Runnable workspaceRevalidate = new Runnable() {
		public void run() {
			WindowWorkspace workspace = (WindowWorkspace) IgnitionSwingUtilities.getAncestorOfClass(WindowWorkspace.class,StartupPanel.this);
			if (workspace == null) {
				EDTUtil.invokeLater(workspaceRevalidate,50);
			}
			else {
				workspace.revalidate();
				workspace.repaint();
			}
		}
	};

	private CollapsiblePane createResourcePanel(List<ProjectResource> resources, String titleKey) {
		JPanel recentEditPanel = new JPanel(new MigLayout("gap 10px, ax 50%", "[][][]"));
		recentEditPanel.setOpaque(false);
		// Shows at most six resources, taken from the front of the sorted list. A wrap after index
		// 2 and index 5 gives two rows of three.
		for (int i = 0; i < 6 && i < resources.size(); i++) {
			String lc = i % 3 == 2 ? "wrap" : "";
			recentEditPanel.add(new ResourceThumbnail(resources.get(i)), lc);
		}

		CollapsiblePane recentEdits = new CollapsiblePane(BundleUtil.get().getString(titleKey));
		recentEdits.setStyle(2);
		recentEdits.setContentPane(recentEditPanel);
		return recentEdits;
	}

	private List<ProjectResource> getSortedResources(ResourceType resourceType) {
		DesignableProject project = vision.getDesignerContext().getProject();
		// Copied into a new list before filtering and sorting, so the project's own collection is
		// left as it is.
		List<ProjectResource> resources = new ArrayList<>(project.getResourcesOfType(resourceType));
		// Inherited resources are dropped here, and onClick checks this again before opening.
		List<ProjectResource> notInherited = resources.stream().filter(foo -> !project.isInherited(foo.getResourcePath())).collect(Collectors.toList());
		notInherited.sort(ResourceUtil.SORT_BY_MOST_RECENT);
		return notInherited;
	}

	private abstract class ThumbnailButton extends JPanel {
		/**
		 * The two ranges differ only in their last color, and hovering swaps one for the other on
		 * the label.
		 */
		private StyleRange normal = new StyleRange(0, Color.BLUE, 8, Color.WHITE);
		private StyleRange underline = new StyleRange(0, Color.BLUE, 8, Color.BLUE);

		protected StyledLabel label;
		protected Image img;

		protected boolean mouseOver;

		public ThumbnailButton(String text, Icon textIcon, Image image) {
			// Runs the no-arg setup first, then the label and image. Subclasses that compute these
			// themselves call super() and then initLabel and initImage on their own. The mouse
			// listener uses label, so a label must be set during construction.
			this();
			initLabel(textIcon,text);
			initImage(image);
		}

		public ThumbnailButton() {
			super(new BorderLayout());
			setOpaque(false);
			setPreferredSize(new Dimension(202, 165));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					mouseOver = true;
					label.clearStyleRange(normal);
					label.addStyleRange(underline);
					repaint();
				}

				@Override
				public void mouseExited(MouseEvent e) {
					mouseOver = false;
					label.clearStyleRange(underline);
					label.addStyleRange(normal);
					repaint();
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					// Only the left button triggers onClick; right and middle clicks are ignored.
					if (e.getButton() == MouseEvent.BUTTON1)
						onClick();
				}
			});
		}

		protected abstract void onClick();

		protected void initImage(Image img) {
			this.img = img;
		}

		protected void initLabel(Icon labelIcon, String labelText) {
			label = new StyledLabel(labelText);
			label.addStyleRange(normal);
			label.setIcon(labelIcon);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			add(label, BorderLayout.SOUTH);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);

			Graphics2D g = (Graphics2D) graphics;

			g.setColor(Color.WHITE);
			// The 202x141 frame sits above the label. The image box inside it is 192x131 with a 5
			// px margin (5+192+5 = 202, 5+131+5 = 141). drawRect is one pixel short because it
			// covers width+1 pixels.
			g.fillRect(0, 0, 202, 141);

			g.setColor(Color.GRAY);
			g.drawRect(0, 0, 201, 140);

			// image size
			int w = img.getWidth(null);
			int h = img.getHeight(null);

			// The width or height is -1 while the image is still loading. Nothing is drawn then,
			// and passing this as the observer to drawImage repaints the button once the image
			// loads.
			if (w > 0 && h > 0) {

				float ratio = (float) w / h;

				float desiredRatio = (float) 192 / 131;

				// less than our spot? center it.
				if (w < 192 && h < 131) {
					// A small image is drawn at its own size and centred, never scaled up. For
					// 100x50: offsetX = 46 and offsetY = 40.
					int offsetX = (192 - w) / 2;
					int offsetY = (131 - h) / 2;
					g.drawImage(img, 5 + offsetX, 5 + offsetY, w, h, this);

					// wider than our spot
				} else if (ratio > desiredRatio) {
					int adjustedWidth = 192;
					// The width is scaled to fill the box. For 400x100 the ratio is 4, so the
					// height is 48 and offsetY = (131-48)/2 = 41.
					int adjustedHeight = Math.round(192 / ratio);

					// center it
					int offsetY = (131 - adjustedHeight) / 2;

					g.drawImage(img, 5, 5 + offsetY, adjustedWidth, adjustedHeight, this);

					// taller
				} else {
					int adjustedHeight = 131;
					// The height is scaled to fill the box. For a 262x262 image the ratio is 1, so
					// the width is 131 and offsetX = (192-131)/2 = 30.
					int adjustedWidth = Math.round(131 * ratio);
					int offsetX = (192 - adjustedWidth) / 2;

					g.drawImage(img, 5 + offsetX, 5, adjustedWidth, adjustedHeight, this);
				}
			}

			if (!mouseOver) {
				// A translucent white veil fades the image until the pointer is over the button.
				g.setColor(new Color(255,255,255,100));
				g.fillRect(5,5,192,131);
			}
		}
	}

	private class ResourceThumbnail extends ThumbnailButton {
		private final ProjectResource resource;

		public ResourceThumbnail(ProjectResource r) {
			super();
			resource = r;

			Icon labelIcon = null;
			Image img = null;

			if (WindowInfo.RESOURCE_TYPE.equals(r.getResourceType())) {
				// Window thumbnails are looked up by the full resource path, and template
				// thumbnails by folder path. Any other type gets no label icon and the shared
				// placeholder image.
				img = vision.getRoot().getWindowCache().getWindowThumbnail(r.getResourcePath());
				labelIcon = IconUtil.getRootIconScaled("nav/window.png", 16);
			} else if (TemplateManager.RESOURCE_TYPE.equals(r.getResourceType())) {
				img = vision.getRoot().getTemplateManager().getTemplateThumbnail(r.getFolderPath());
				labelIcon = IconUtil.getRootIconScaled("nav/templates.png", 16);
			}

			if (img == null) img = noThumbnailImage;
			initImage(img);
			initLabel(labelIcon, r.getResourceName());
		}

		@Override
		protected void onClick() {
			ResourcePath id = resource.getResourcePath();
			// Rechecks inheritance at click time. A window opens by its folder path, and a
			// template by its full resource path.
			if (!vision.getProject().isInherited(id)) {
				ResourceType type = resource.getResourceType();
				if (WindowInfo.RESOURCE_TYPE.equals(type)) {
					vision.getWorkspace().openWindow(id.getFolderPath());
				} else if (TemplateManager.RESOURCE_TYPE.equals(type)) {
					vision.getWorkspace().openTemplate(id);
				}
			}
		}
	}


	/**
	 * Loaded once when the class initializes, and shared by every thumbnail that lacks its own
	 * image.
	 */
	private static Image noThumbnailImage = IconUtil.getRootIcon("no_thumb.png").getImage();

}
