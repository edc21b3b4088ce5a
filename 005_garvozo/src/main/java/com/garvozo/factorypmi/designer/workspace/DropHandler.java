/*
 * Routes drag-and-drop onto a window workspace by data flavor. Palette items, tag node lists,
 * files, symbols and templates each have their own path, and other drags go to the designer's
 * registered window drop handlers. Three entry points work the same drag: one picks the DnD action
 * while dragging, one picks the target component under the pointer, and one performs the drop.
 * Each re-derives the flavor flags from the event. SVG files and symbols reach importSvg, which
 * queues an SvgImporter that parses with Batik, walks the GVT tree into nested shape groups and
 * path shapes carrying group transforms in the "svg.tx" client property, then fits the result into
 * the drop container.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.shapes.EllipseShape;
import com.garvozo.factorypmi.application.components.shapes.PathShape;
import com.garvozo.factorypmi.application.components.shapes.RectangleShape;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.TemplateNotFoundException;
import com.garvozo.factorypmi.designer.palette.model.PaletteImpl;
import com.garvozo.factorypmi.designer.palette.model.SerializedPaletteItem;
import com.garvozo.factorypmi.designer.tools.TemplateTransferObject;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.paints.MultipleGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeRadialGradientPaint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.SymbolTransferObject;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;
import com.garvozo.vision.api.client.components.shapes.ShapeGroup;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.vision.api.designer.dragdrop.DropReaction;
import com.garvozo.vision.api.designer.dragdrop.DropTargetComponentType;
import com.garvozo.vision.api.designer.dragdrop.WindowDropHandler;
import com.garvozo.vision.api.designer.palette.PaletteItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.beans.BeanInfo;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.TextNode;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;
import org.apache.batik.ext.awt.geom.ExtendedGeneralPath;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.CompositeShapePainter;
import org.apache.batik.gvt.FillShapePainter;
import org.apache.batik.gvt.GVTTreeWalker;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.ShapeNode;
import org.apache.batik.gvt.ShapePainter;
import org.apache.batik.gvt.StrokeShapePainter;
import org.apache.batik.gvt.text.GVTAttributedCharacterIterator;
import org.apache.batik.gvt.text.TextPaintInfo;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DropHandler {

	/**
	 * Source of the design panel, designer context, drop handler list and edit handler; every
	 * created component is added through or into it.
	 */
	WindowWorkspace workspace;

	/**
	 * Shared by every import step, including the Batik user agent, which routes its messages here.
	 */
	Logger svgLog = Logger.getLogger("Vision.ImportSVG");

	/**
	 * Fallback flavor for file drops that arrive as a URI list instead of a Java file list; stays
	 * null if its construction throws.
	 */
	DataFlavor nixFileDataFlavor;

	public DropHandler(WindowWorkspace workspace) {
		this.workspace = workspace;
		try {
			this.nixFileDataFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException cnfe) {
			Logger.getLogger("Vision.DropHandler").error("Cound not locate data flavor.", cnfe);
		}
	}

	/**
	 * Order matters: in all three entry points the first handler whose testDrop is not None is the
	 * only one used.
	 */
	private List<WindowDropHandler> handlers() {
		return workspace.getVisionDesigner().getWindowDropHandlers();
	}

	/**
	 * Returns true when the drop was consumed. Precedence is palette, node list, file, symbol,
	 * then template, so a transferable offering several of these flavors goes only to the first
	 * matching path. The palette, template and SVG paths cast droppedOn to VisionContainer, so it
	 * must be one for those flavors.
	 */
	boolean handleDrop(Object droppedOn, DropTargetDropEvent event) {

		boolean isPalette = event.isDataFlavorSupported(PaletteImpl.PALETTEITEM_DATAFLAVOR);
		boolean isNodeList = event.isDataFlavorSupported(NodeListTransferable.FLAVOR_NODE_INFO_LIST);
		boolean isFile = event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| event.isDataFlavorSupported(nixFileDataFlavor);
		boolean isSymbol = event.isDataFlavorSupported(SymbolTransferObject.DATAFLAVOR);
		boolean isTemplate = event.isDataFlavorSupported(TemplateTransferObject.DATAFLAVOR);

		if (isPalette) {
			return handlePaletteItemDropped(droppedOn, event);
		} else if (isNodeList) {
			return handleTagsDropped(droppedOn, event);
		} else if (isFile) {
			return handleFilesDropped(droppedOn, event);
		} else if (isSymbol) {
			return handleSymbolDropped(droppedOn, event);
		} else if (isTemplate) {
			return handleTemplateDropped(droppedOn, event);
		} else {
			// Only the first handler that reacts gets the drop; its result is returned as is, and
			// later handlers are not tried even when it returns false.
			for (WindowDropHandler handler : handlers()) {
				DropReaction dropReaction = handler.testDrop(event);
				if (dropReaction != DropReaction.None) {
					return handler.handleDrop((JComponent) droppedOn, event);
				}
			}
		}
		return false;
	}

	/**
	 * Gives COPY for palette, file, symbol and template drags and LINK for tags. Otherwise it
	 * gives the DnD constant of the first handler's DropReaction that is not None, and NONE when
	 * no handler reacts.
	 */
	int getAcceptableDropActions(DropTargetDragEvent event) {
		boolean isPalette = event.isDataFlavorSupported(PaletteImpl.PALETTEITEM_DATAFLAVOR);
		boolean isTags = event.isDataFlavorSupported(NodeListTransferable.FLAVOR_NODE_INFO_LIST);
		boolean isFile = event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| event.isDataFlavorSupported(nixFileDataFlavor);
		boolean isSymbol = event.isDataFlavorSupported(SymbolTransferObject.DATAFLAVOR);
		boolean isTemplate = event.isDataFlavorSupported(TemplateTransferObject.DATAFLAVOR);

		if (isPalette || isFile || isSymbol || isTemplate) { // found preferred data flavor?
			return DnDConstants.ACTION_COPY;
		} else if (isTags) {
			return DnDConstants.ACTION_LINK;
		} else {
			for (WindowDropHandler handler : handlers()) {
				DropReaction dropReaction = handler.testDrop(event);
				if (dropReaction != DropReaction.None) {
					return dropReaction.getDnDConstant();
				}
			}
		}
		return DnDConstants.ACTION_NONE;
	}

	/**
	 * Scans the components under the pointer in list order and returns the first acceptable one,
	 * or null. Copy flavors need a container the workspace reports as ready. Tags take the first
	 * item. A handler of Container type needs a ready container, and one of Component type takes
	 * the first item.
	 */
	JComponent findDropTarget(List<JComponent> itemsUnderDrop, DropTargetDragEvent event) {

		boolean isPalette = event.isDataFlavorSupported(PaletteImpl.PALETTEITEM_DATAFLAVOR);
		boolean isTags = event.isDataFlavorSupported(NodeListTransferable.FLAVOR_NODE_INFO_LIST);
		boolean isFile = event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| event.isDataFlavorSupported(nixFileDataFlavor);
		boolean isSymbol = event.isDataFlavorSupported(SymbolTransferObject.DATAFLAVOR);
		boolean isTemplate = event.isDataFlavorSupported(TemplateTransferObject.DATAFLAVOR);

		// The handler is chosen once before the scan because testDrop only sees the event, not the
		// candidate component.
		WindowDropHandler handler = null;
		for (WindowDropHandler h : handlers()) {
			DropReaction dropReaction = h.testDrop(event);
			if (dropReaction != DropReaction.None) {
				handler = h;
				break;
			}
		}

		for (JComponent o : itemsUnderDrop) {
			// With a copy flavor over a ready container the else branch returns at once. Otherwise
			// the inner checks still apply, so a palette drag that also carries tags stops on the
			// first item even when it is not a ready container.
			if (!((isPalette || isFile || isSymbol || isTemplate) && workspace.isContainerReady(o))) { // found
																										// preferred
																										// data
																										// flavor?
				if (isTags) {
					return o;
				} else if (handler != null && handler.getDropTargetComponentType() == DropTargetComponentType.Container
						&& workspace.isContainerReady(o)) {
					return o;
				} else if (handler != null && handler.getDropTargetComponentType() == DropTargetComponentType.Component) {
					return o;
				}
			} else {
				return o;
			}
		}
		return null;
	}

	/**
	 * Collects every dropped file first and imports them only afterwards. A malformed or non-file
	 * URI therefore throws before any import starts, and the whole drop fails with an error
	 * dialog.
	 */
	private boolean handleFilesDropped(Object droppedOn, DropTargetDropEvent event) {
		try {
			List<File> files;

			// The Java file list is preferred whenever offered; the URI-list text is parsed only
			// when it is absent.
			if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				files = (List<File>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			} else {
				// Fall back to a text/uri-list
				files = new ArrayList<>();
				String data = (String) event.getTransferable().getTransferData(nixFileDataFlavor);

				// Splitting on both CR and LF accepts either line ending, and StringTokenizer
				// yields no empty tokens between adjacent delimiters.
				StringTokenizer st = new StringTokenizer(data, "\r\n");

				// We ignore all tokens starting with a "#" because
				// they are considered to be comments.
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					if (!token.startsWith("#") && !StringUtils.isBlank(token)) {
						// Only file URIs convert; any other scheme or a bad URI makes the
						// constructor throw, which lands in the catch below.
						File file = new File(new URI(token));
						files.add(file);
					}
				}
			}

			for (File file : files) {
				// Lower-casing the extension lets ".SVG" and ".SVGZ" match too.
				String ext = FilenameUtils.getExtension(file.getName()).toLowerCase();

				if ("svg".equals(ext) || "svgz".equals(ext)) {
					// A .svgz file is gunzipped on the fly; the opened stream is handed off and
					// read later on the event queue, not here.
					importSvg("svgz".equals(ext) ? new GZIPInputStream(new FileInputStream(file))
							: new FileInputStream(file), droppedOn, event.getLocation(),
							FilenameUtils.getBaseName(file.getName()));
				} else {
					// An unsupported file only produces a warning and does not stop the rest of
					// the files from importing.
					ErrorUtil.showWarning(BundleUtil.get().getString("fpmi.DropHandler.UnknownFiletype",
							new Object[] { file.getPath() }));
				}
			}

			// True even when every dropped file was an unsupported type.
			return true;
		} catch (Exception ex) {
			ErrorUtil.showError(ex);
		}

		return false;
	}

	/**
	 * Symbols carry their SVG as an in-memory byte array, so they go through the same importer as
	 * dropped files, named after the symbol.
	 */
	private boolean handleSymbolDropped(Object droppedOn, DropTargetDropEvent event) {
		try {
			SymbolTransferObject symbol = ((SymbolTransferObject) event.getTransferable()
					.getTransferData(SymbolTransferObject.DATAFLAVOR));

			ByteArrayInputStream in = new ByteArrayInputStream(symbol.getSvgData());
			importSvg(in, droppedOn, event.getLocation(), symbol.getName());
			return true;
		} catch (Exception ex) {
			ErrorUtil.showError(ex);
		}

		return false;
	}

	/**
	 * Sets the wait cursor and a start message here and defers the real work. SvgImporter.run
	 * restores the default cursor on both its failure and success paths. droppedOn must be a
	 * VisionContainer.
	 */
	private void importSvg(InputStream stream, Object droppedOn, Point location, String desiredName) {
		this.workspace.getDesignerContext().getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.workspace.getDesignerContext().getStatusBar()
				.setMessage(BundleUtil.get().getString("fpmi.DropHandler.SVG.StatusBegin"));

		VisionContainer container = (VisionContainer) droppedOn;
		DesignPanel designPanel = this.workspace.getSelectedDesignPanel();
		// The event point is in zoomed interaction-layer space; it is unzoomed first and then
		// converted into the container's own coordinates.
		location = designPanel.unzoom(location); // handle zooming
		Point dropLocation = SwingUtilities.convertPoint(designPanel.getInteractionLayer(), location,
				(JComponent) container);

		// do parsing and shape creation later to allow the mouse cursor to update
		EventQueue.invokeLater(new SvgImporter(stream, container, dropLocation, desiredName));
	}

	/**
	 * Does the import later on the event dispatch thread. Exceptions are trapped and displayed to the user, and the
	 * mouse cursor is restored after the work completes.
	 */
	private class SvgImporter implements Runnable {

		/**
		 * Read once by parseSvg; the stream is consumed on the event queue, not when the drop
		 * event arrives.
		 */
		InputStream stream;

		VisionContainer container;

		/**
		 * Already in the target container's coordinates; becomes the top-left corner of the
		 * imported shape before any fitting.
		 */
		Point dropLocation;

		String name;

		/**
		 * Set by parseSvg and used by createShapeGroup to look up the SVG element behind a group
		 * node, so parsing must finish before conversion starts.
		 */
		BridgeContext bridge;

		/**
		 * One walker is shared by the whole recursive conversion; each recursive call relies on
		 * its current position.
		 */
		GVTTreeWalker walker;

		public SvgImporter(InputStream stream, VisionContainer container, Point location, String name) {
			this.stream = stream;
			this.container = container;
			this.dropLocation = location;
			this.name = name;
		}

		/**
		 * An SVG 1.2 document gets the 1.2 bridge context. The user agent is given a
		 * back-reference to the bridge. Interactive state makes the builder bind each element to
		 * its GVT node, which createShapeGroup needs for getElement.
		 */
		private void parseSvg(InputStream stream) throws IOException {
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
			final SVGOMDocument doc = (SVGOMDocument) factory.createDocument(null, stream);

			svgLog.debug("SVGOMDocument created.");

			BridgeContext bridge;
			if (doc.isSVG12()) {
				bridge = new SVG12BridgeContext(new ImportUserAgent());
			} else {
				bridge = new BridgeContext(new ImportUserAgent());
			}
			((UserAgentAdapter) bridge.getUserAgent()).setBridgeContext(bridge);
			GVTBuilder builder = new GVTBuilder();
			bridge.setDynamicState(BridgeContext.INTERACTIVE);

			GraphicsNode node = builder.build(bridge, doc);
			svgLog.debug("GVT tree created.");

			// The walker starts on the root node, whose bounds run reads as the document size.
			GVTTreeWalker walker = new GVTTreeWalker(node);
			this.walker = walker;
			this.bridge = bridge;
		}

		@Override
		public void run() {
			// Used only to report the elapsed time in the end status message.
			long start = System.currentTimeMillis();

			JComponent droppedOn = (JComponent) this.container;

			try {
				// A parse failure restores the cursor here, because the finally block below is not
				// reached yet, and then ends the import.
				parseSvg(stream);
			} catch (IOException | RuntimeException e) {
				workspace.getDesignerContext().getFrame().setCursor(Cursor.getDefaultCursor());
				ErrorUtil.showError(BundleUtil.get().getString("fpmi.DropHandler.SVG.ParseError"), e);
				return;
			}

			GraphicsNode root = walker.getCurrentGraphicsNode();
			// The whole document's bounds set the shape's starting width and height, before any
			// shrinking to fit.
			Rectangle2D intendedBounds = root.getBounds();
			svgLog.debug("SVG doc bounds: " + intendedBounds);

			// Move the walker to the top group svg:g element
			walker.firstChild();
			GraphicsNode main = walker.getCurrentGraphicsNode();
			svgLog.debug("Top group bounds: " + main.getBounds());

			try {
				// A null parent marks the top of the recursion, so the result is returned instead
				// of being added to a group.
				JComponent shape = createShapeFromSvg(walker, null);

				// If there is a single group, and it has 1 child, just use the child for simplicity
				if (shape instanceof VisionContainer && ((VisionContainer) shape).getComponentCount() == 1) {
					shape = (JComponent) ((VisionContainer) shape).getComponent(0);
				}

				if (this.name != null) {
					// The drop's file or symbol name overrides the default "Group", "Path" or
					// similar name, after sanitizing.
					shape.setName(BasicContainer.sanitizeName(this.name));
				}

				svgLog.debug("Natural import bounds: " + FPMILayout.getBounds(shape));

				Rectangle2D.Double bounds = new Rectangle2D.Double((double) this.dropLocation.x,
						(double) this.dropLocation.y, intendedBounds.getWidth(), intendedBounds.getHeight());
				Rectangle2D parentBounds = FPMILayout.getBounds(droppedOn);

				// Fits into the container by width and height. Example: a 200x100 shape dropped at
				// (700,100) on an 800x600 container overflows on the right and moves to x=600. A
				// 1600x400 shape at (100,100) is wider than the container, so it becomes x=0,
				// width 800 and height 200 by the aspect ratio.
				if (!parentBounds.contains(bounds)) {
					// The ratio is taken before any change, so shrinking on both axes keeps the
					// original proportions.
					double ratio = bounds.getWidth() / bounds.getHeight();
					if (bounds.x + bounds.width > parentBounds.getWidth()) {
						if (bounds.width < parentBounds.getWidth()) {
							bounds.x = parentBounds.getWidth() - bounds.width;
						} else {
							bounds.x = 0;
							bounds.width = parentBounds.getWidth();
							bounds.height = bounds.width / ratio;
						}
					}
					if (bounds.y + bounds.height > parentBounds.getHeight()) {
						if (bounds.height < parentBounds.getHeight()) {
							bounds.y = parentBounds.getHeight() - bounds.height;
						} else {
							bounds.y = 0;
							bounds.height = parentBounds.getHeight();
							bounds.width = ratio * bounds.height;
						}
					}
				}
				svgLog.debug("Scaling shape to: " + bounds);

				// The flag is present only for the length of this setBounds call and is then
				// cleared.
				shape.putClientProperty("scale_strokes", Boolean.TRUE);
				FPMILayout.setBounds(shape, bounds);
				shape.putClientProperty("scale_strokes", null);

				((VisionContainer) droppedOn).addComponent(shape);
				// The new top-level shape becomes the selection, so it can be moved or edited
				// right away.
				workspace.setSelectedItems(new JComponent[] { shape });

				String endMessage = BundleUtil.get().getString("fpmi.DropHandler.SVG.StatusEnd",
						new Object[] { FormatUtil.formatDurationSince(start) });
				svgLog.debug(endMessage);
				workspace.getDesignerContext().getStatusBar().setMessage(endMessage);
			} catch (Exception e1) {
				// A conversion error aborts the whole import, and the status bar keeps the start
				// message; either way the cursor is reset below.
				ErrorUtil.showError("Error creating shapes.", e1);
			} finally {
				workspace.getDesignerContext().getFrame().setCursor(Cursor.getDefaultCursor());
			}
		}

		/**
		 * Builds the component for the walker's current node, then recurses into each child with
		 * it as the parent. Afterwards it steps back up, so the walker ends on the same node it
		 * started on and the caller's getNextSibling continues correctly. A child attaches itself
		 * to its parent only after its own children are done.
		 */
		private JComponent createShapeFromSvg(GVTTreeWalker walker, JComponent parent) {
			GraphicsNode graphicsNode = walker.getCurrentGraphicsNode();
			JComponent component = createShapeFromSvg(graphicsNode, parent);
			boolean hadChildren = false;
			// firstChild and getNextSibling move the shared walker; each recursive call starts on
			// the child it was reached at.
			for (GraphicsNode child = walker.firstChild(); child != null; child = walker.getNextSibling()) {
				hadChildren = true;
				createShapeFromSvg(walker, component);
			}

			if (hadChildren) {
				walker.parentGraphicsNode();
			}

			if (parent != null) { // not the root node

				if (component != null) {
					// Children attach before this check, so a group whose children were all
					// skipped is itself empty, and nested empty groups collapse from the bottom
					// up.
					if (component instanceof ShapeGroup && component.getComponentCount() == 0) {
						svgLog.debug("Skipping empty group " + component.getName());
					} else {
						VisionContainer vc = (VisionContainer) parent;
						vc.addComponent(component);
					}
				} else {
					svgLog.warn("Unable to create component for graphicsnode: " + graphicsNode);
				}
			}

			return component;
		}

		/**
		 * Any other GVT node type throws, and run reports it as a creation error, aborting the
		 * whole import.
		 */
		private JComponent createShapeFromSvg(GraphicsNode node, JComponent parent) {
			if (node instanceof CompositeGraphicsNode) {
				return createShapeGroup((CompositeGraphicsNode) node, parent);
			} else if (node instanceof ShapeNode) {
				return createPathShape((ShapeNode) node, parent);
			} else if (node instanceof TextNode) {
				return createTextShape((TextNode) node, parent);
			} else {
				throw new IllegalArgumentException("Unknown GVT tree node type: " + node.getClass().getSimpleName());
			}
		}

		/**
		 * Text becomes a filled and stroked outline path, not editable text. It yields null when
		 * there is no outline, no character iterator or no paint info. The node's own transform is
		 * applied first, then the groups' accumulated transform.
		 */
		private PathBasedVisionShape createTextShape(TextNode node, JComponent parent) {
			String name = "Text";

			Shape outline = node.getOutline();
			if (outline == null) {
				return null;
			}

			if (node.getTransform() != null) {
				outline = node.getTransform().createTransformedShape(outline);
			}
			outline = transformByParent(outline, parent);

			GeneralPath path = new GeneralPath(outline);
			PathShape delegate = new PathShape(path);

			AttributedCharacterIterator aci = node.getAttributedCharacterIterator();
			if (aci == null) {
				return null;
			}

			TextPaintInfo tpi = (TextPaintInfo) aci
					.getAttribute(GVTAttributedCharacterIterator.TextAttribute.PAINT_INFO);
			if (tpi == null) {
				return null;
			}

			PathBasedVisionShape pbvs = new PathBasedVisionShape(delegate);
			pbvs.setName(name);

			// Paint info is read at the iterator's current position, so one fill and one stroke
			// cover all of the text.
			pbvs.setFillPaint(extractPaint(pbvs, tpi.fillPaint, null));
			pbvs.setStrokePaint(extractPaint(pbvs, tpi.strokePaint, null));

			pbvs.setStrokeStyle(tpi.strokeStroke);

			return pbvs;
		}

		/**
		 * Applies the accumulated "svg.tx" transform stored on the enclosing group, or returns the
		 * shape unchanged when the group has none.
		 */
		private Shape transformByParent(Shape shape, JComponent parent) {
			AffineTransform tx = (AffineTransform) parent.getClientProperty("svg.tx");
			if (tx != null) {
				return tx.createTransformedShape(shape);
			} else {
				return shape;
			}
		}

		/**
		 * Keeps a rectangle, rounded rectangle or ellipse as its own editable shape when only
		 * translations apply. Any other geometry, or any rotation, scale or shear, becomes a
		 * transformed GeneralPath. Paints are mapped with the same combined transform as the
		 * geometry.
		 */
		private PathBasedVisionShape createPathShape(ShapeNode node, JComponent parent) {
			String name = "Shape";

			Shape shape = node.getShape();
			ShapeDelegate delegate = null;

			if (svgLog.isTraceEnabled()) {
				svgLog.trace("Found shape node: " + shape);
			}

			AffineTransform tx = node.getTransform();
			// An identity transform is treated as absent, so it neither blocks the simple case nor
			// gets applied.
			if (tx != null && tx.isIdentity()) {
				// just make it null for simplicity
				tx = null;
			}
			AffineTransform parentTx = (AffineTransform) parent.getClientProperty("svg.tx");
			if (parentTx != null && parentTx.isIdentity()) {
				// just make it null for simplicity
				parentTx = null;
			}

			// Simple means each transform is absent or a pure translation, so the offsets just add
			// up. Example: a node translate(10,5) inside a group translate(100,0) gives dx=110 and
			// dy=5, moving rect (0,0,20,20) to (110,5,20,20).
			boolean isSimple = (tx == null || tx.getType() == AffineTransform.TYPE_TRANSLATION)
					&& (parentTx == null || parentTx.getType() == AffineTransform.TYPE_TRANSLATION);
			double dx = 0;
			double dy = 0;
			if (isSimple) {
				if (tx != null) {
					dx = tx.getTranslateX();
					dy = tx.getTranslateY();
				}
				if (parentTx != null) {
					dx += parentTx.getTranslateX();
					dy += parentTx.getTranslateY();
				}
			}

			if (shape instanceof RectangularShape) {
				if (isSimple) {
					RectangularShape rect = (RectangularShape) shape;
					if (dx != 0 || dy != 0) {
						// setFrame changes the node's shape object itself rather than a copy.
						rect.setFrame(rect.getX() + dx, rect.getY() + dy, rect.getWidth(), rect.getHeight());
					}

					// Any other rectangular shape, such as an arc, leaves the delegate null and
					// ends in the unknown-shape warning below.
					if (shape instanceof Rectangle2D || shape instanceof RoundRectangle2D) {
						delegate = new RectangleShape(rect);
						name = "Rectangle";
					} else if (shape instanceof Ellipse2D) {
						delegate = new EllipseShape(rect);
						name = "Ellipse";
					}
				} else {
					// A non-simple transform cannot be folded into a frame, so the shape becomes a
					// path and the full transform is applied to it below.
					shape = new GeneralPath(shape);
				}
			}

			if (shape instanceof Line2D) {
				shape = new GeneralPath(shape);
			}

			// combine applies the node's transform first and then the parent groups', matching SVG
			// nesting. For simple rectangles and ellipses the translation is already in the frame,
			// and only the paints use this transform.
			AffineTransform rsrcTx = combine(parentTx, tx);

			if (shape instanceof GeneralPath || shape instanceof ExtendedGeneralPath) {
				final GeneralPath generalPath;
				if (shape instanceof GeneralPath) {
					generalPath = (GeneralPath) shape;
				} else {
					generalPath = toGeneralPath((ExtendedGeneralPath) shape);
				}

				if (rsrcTx != null) {
					// Transforms the path in place; a GeneralPath taken directly from the node is
					// changed itself.
					generalPath.transform(rsrcTx);
				}

				delegate = new PathShape(generalPath);
				name = "Path";
			}

			if (delegate != null) {
				PathBasedVisionShape pbvs = new PathBasedVisionShape(delegate);
				pbvs.setName(name);

				ShapePainter painter = node.getShapePainter();
				// The same transform goes to the paints, so gradient points land in the same space
				// as the transformed geometry.
				applyPaints(pbvs, painter, rsrcTx);

				return pbvs;
			} else {
				svgLog.warn("Unknown shape type: " + shape.getClass());
				return null;
			}
		}

		/**
		 * A fill painter sets the fill and a stroke painter sets the stroke paint and style. A
		 * composite applies its parts in order, so a later part of the same kind overwrites an
		 * earlier one. Only a BasicStroke is kept as the stroke style.
		 */
		private void applyPaints(PathBasedVisionShape shape, ShapePainter painter, AffineTransform tx) {
			if (painter instanceof FillShapePainter) {
				FillShapePainter fill = (FillShapePainter) painter;

				// Extract paint information from the painter
				shape.setFillPaint(extractPaint(shape, fill.getPaint(), tx));
			} else if (painter instanceof StrokeShapePainter) {
				StrokeShapePainter stroke = (StrokeShapePainter) painter;

				// Extract stroke paint information
				shape.setStrokePaint(extractPaint(shape, stroke.getPaint(), tx));
				if (stroke.getStroke() instanceof BasicStroke) {
					shape.setStrokeStyle(stroke.getStroke());
				} else {
					svgLog.warn("Found unknown type of stroke: " + stroke.getStroke());
				}
			} else if (painter instanceof CompositeShapePainter) {
				CompositeShapePainter composite = (CompositeShapePainter) painter;
				for (int i = 0; i < composite.getShapePainterCount(); i++) {
					applyPaints(shape, composite.getShapePainter(i), tx);
				}
			} else if (painter != null) {
				svgLog.warn("Found unknown shape painter: " + painter.getClass().getSimpleName());
			}
		}

		/**
		 * Solid colors pass through. Batik linear and radial gradients become relative gradients
		 * whose points are fractions of the shape's bounding rect. Any other paint is logged and
		 * yields null. The bounding rect is read from the shape after its geometry is set, so it
		 * already includes the transforms.
		 */
		private Paint extractPaint(PathBasedVisionShape shape, Paint paint, AffineTransform tx) {
			if (paint == null) {
				return null;
			} else if (paint instanceof Color) {
				return paint;
			} else if (paint instanceof LinearGradientPaint) {
				LinearGradientPaint batikLinear = (LinearGradientPaint) paint;
				Rectangle2D bounds = shape.getBoundingRect();

				Color[] colors = batikLinear.getColors();
				float[] fractions = batikLinear.getFractions();
				Point2D start = batikLinear.getStartPoint();
				Point2D end = batikLinear.getEndPoint();

				// Apply the transform to the start/end points.
				AffineTransform transform = combine(tx, batikLinear.getTransform());
				if (transform != null) {
					start = transform.transform(start, null);
					end = transform.transform(end, null);
				}

				MultipleGradientPaint.CycleMethod cycleMethod = getCycleMethod(batikLinear);

				Point2D relStart = makeRelative(start, bounds);
				Point2D relEnd = makeRelative(end, bounds);

				return new RelativeLinearGradientPaint(relStart, relEnd, fractions, colors, cycleMethod);
			} else if (paint instanceof RadialGradientPaint) {
				RadialGradientPaint batikRadial = (RadialGradientPaint) paint;
				Rectangle2D bounds = shape.getBoundingRect();

				Color[] colors = batikRadial.getColors();
				float[] fractions = batikRadial.getFractions();
				MultipleGradientPaint.CycleMethod cycleMethod = getCycleMethod(batikRadial);

				Point2D center = batikRadial.getCenterPoint();

				float radius = batikRadial.getRadius();
				// Points one radius to the right of and above the center are transformed with it,
				// so a non-uniform scale gives separate horizontal and vertical radii, that is, an
				// elliptical gradient.
				Point2D radialX = new Point2D.Double(center.getX() + (double) radius, center.getY());
				Point2D radialY = new Point2D.Double(center.getX(), center.getY() - (double) radius);

				// Apply the transform to center/radius points
				AffineTransform transform = combine(tx, batikRadial.getTransform());
				if (transform != null) {
					center = transform.transform(center, null);
					radialX = transform.transform(radialX, null);
					radialY = transform.transform(radialY, null);
				}

				Point2D relCenter = makeRelative(center, bounds);
				Point2D relRadiusWidthPt = makeRelative(radialX, bounds);
				Point2D relRadiusHeightPt = makeRelative(radialY, bounds);

				// The center is passed as both center and focus; Batik's own focus point is not
				// read.
				return new RelativeRadialGradientPaint(relCenter, relCenter, relRadiusWidthPt, relRadiusHeightPt,
						fractions, colors, cycleMethod);
			} else {
				svgLog.warn("Found unknown paint type: " + paint);
			}
			return null;
		}

		/**
		 * The result applies at2 first and then at1. When only one argument is non-null, that same
		 * object is returned rather than a copy; with both null the result is null.
		 */
		private AffineTransform combine(AffineTransform at1, AffineTransform at2) {
			if (at1 != null && at2 != null) {
				AffineTransform ret = new AffineTransform();
				ret.concatenate(at1);
				ret.concatenate(at2);
				return ret;
			} else if (at1 != null) {
				return at1;
			} else if (at2 != null) {
				return at2;
			} else {
				return null;
			}
		}

		/**
		 * Maps a point into the unit space of bounds. Example: bounds (100,50,200,100) turn point
		 * (200,100) into (0.5,0.5). A zero width or height gives infinite or NaN coordinates under
		 * floating-point division.
		 */
		private Point2D makeRelative(double x, double y, Rectangle2D bounds) {
			return new Point2D.Double((x - bounds.getX()) / bounds.getWidth(),
					(y - bounds.getY()) / bounds.getHeight());
		}

		private Point2D makeRelative(Point2D point, Rectangle2D bounds) {
			return makeRelative(point.getX(), point.getY(), bounds);
		}

		/**
		 * Batik's REFLECT and REPEAT map to the matching local values; anything else becomes
		 * NO_CYCLE.
		 */
		private MultipleGradientPaint.CycleMethod getCycleMethod(
				org.apache.batik.ext.awt.MultipleGradientPaint batikGradient) {
			// Determine the cycle method
			org.apache.batik.ext.awt.MultipleGradientPaint.CycleMethodEnum cme = batikGradient.getCycleMethod();
			MultipleGradientPaint.CycleMethod cycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
			if (cme == org.apache.batik.ext.awt.MultipleGradientPaint.REFLECT) {
				cycleMethod = MultipleGradientPaint.CycleMethod.REFLECT;
			} else if (cme == org.apache.batik.ext.awt.MultipleGradientPaint.REPEAT) {
				cycleMethod = MultipleGradientPaint.CycleMethod.REPEAT;
			}
			return cycleMethod;
		}

		private GeneralPath toGeneralPath(ExtendedGeneralPath egp) {
			// Convert to a new GeneralPath, keeping the winding rule of the original path.
			PathIterator iterator = egp.getPathIterator(null);
			// The iterator is taken with a null transform, so the copied coordinates are the
			// path's untransformed ones.
			GeneralPath gp = new GeneralPath(iterator.getWindingRule());
			gp.append(iterator, false);
			return gp;
		}

		/**
		 * Names the group from its SVG id, or "Group" without one. It stores the parent's
		 * accumulated transform concatenated with the node's own transform as "svg.tx", or null
		 * when neither exists. That stored value is what shapes inside this group read as their
		 * parent transform.
		 */
		private ShapeGroup createShapeGroup(CompositeGraphicsNode node, JComponent parent) {
			Element elm = this.bridge.getElement(node);
			String name = "Group";
			if (elm != null && StringUtils.isNotEmpty(elm.getAttribute("id"))) {
				name = elm.getAttribute("id");
			}
			ShapeGroup sg = new ShapeGroup(name);

			// Store an aggregated transform on the group for use later by shape nodes in this group
			AffineTransform parentTx = parent != null ? (AffineTransform) parent.getClientProperty("svg.tx") : null;
			AffineTransform nodeTx;
			if (node.getTransform() != null) {
				if (parentTx != null) {
					nodeTx = new AffineTransform(parentTx);
					nodeTx.concatenate(node.getTransform());
				} else {
					nodeTx = node.getTransform();
				}
			} else {
				nodeTx = parentTx;
			}

			sg.putClientProperty("svg.tx", nodeTx);
			return sg;
		}

		/**
		 * Sends Batik's messages and errors to the import log instead of showing any dialog.
		 */
		private class ImportUserAgent extends UserAgentAdapter {

			public void displayMessage(String message) {
				svgLog.info(message);
			}

			public void displayError(Exception e) {
				svgLog.error(e.getMessage(), e);
			}

			public void displayError(String message) {
				svgLog.error(message);
			}
		}
	}

	/**
	 * An empty tag list is rejected without error. Retrieval failures are shown to the user and
	 * also reject the drop.
	 */
	private boolean handleTagsDropped(Object droppedOn, DropTargetDropEvent event) {
		Transferable t = event.getTransferable();

		try {
			@SuppressWarnings("unchecked")
			List<NodeBrowseInfo> nodes = (List<NodeBrowseInfo>) t
					.getTransferData(NodeListTransferable.FLAVOR_NODE_INFO_LIST);

			if (nodes.isEmpty()) {
				return false;
			} else {
				return handleTagDropped(droppedOn, nodes, event);
			}
		} catch (Exception e) {
			ErrorUtil.showError(String.format("Error during drop: %s", e.getMessage()), e);
			return false;
		}
	}

	private boolean handleTagDropped(Object droppedOn, List<NodeBrowseInfo> nodes, DropTargetDropEvent event) {
		// The target's bean descriptor must carry a "tagDropHandler" value; components without one
		// reject tag drops.
		BeanInfo bi = BeanInfoFactory.getBeanInfo(droppedOn.getClass());
		if (bi != null) {
			TagDropHandler handler = (TagDropHandler) bi.getBeanDescriptor().getValue("tagDropHandler");
			if (handler != null) {
				handler.handleDrop(workspace.getDesignerContext(), nodes, (JComponent) droppedOn, event);
				return true;
			}
		}

		return false;
	}

	/**
	 * A template drop is created through addDroppedTemplate; any failure is shown and the drop is
	 * rejected.
	 */
	private boolean handleTemplateDropped(Object droppedOn, DropTargetDropEvent event) {
		VisionContainer drop = (VisionContainer) droppedOn;

		try {
			TemplateTransferObject templateTransfer = (TemplateTransferObject) event.getTransferable()
					.getTransferData(TemplateTransferObject.DATAFLAVOR);
			addDroppedTemplate(workspace, drop, templateTransfer.getId(), event);
			return true;
		} catch (Exception e) {
			ErrorUtil.showError("Error during template creation.", e);
			return false;
		}
	}

	/**
	 * The drop point is converted from the drop target component after unzooming. The template is
	 * loaded by its folder path only to measure it, with its bounds rounded to integers. Missing
	 * templates or serialization errors propagate to the caller.
	 */
	public static TemplateHolder addDroppedTemplate(WindowWorkspace workspace, VisionContainer dropContainer,
			ResourcePath templateId, DropTargetDropEvent event)
			throws SerializationException, TemplateNotFoundException {
		DesignPanel panel = workspace.getSelectedDesignPanel();
		Point dropPoint = SwingUtilities.convertPoint(event.getDropTargetContext().getComponent(),
				panel.unzoom(event.getLocation()), (JComponent) dropContainer);

		VisionTemplate template = workspace.getRoot().getTemplateManager()
				.getTemplateInstance(templateId.getFolderPath());
		Rectangle bounds = DrawingUtilities.round(FPMILayout.getBounds(template));

		TemplateHolder templateHolder = new TemplateHolder();
		templateHolder.setName(template.getName());
		templateHolder.setTemplatePath(templateId.getFolderPath());
		// The holder's size comes from the template, and its position is the converted drop point.
		templateHolder.setBounds(dropPoint.x, dropPoint.y, bounds.width, bounds.height);

		Dimension preferredSize = new Dimension(bounds.width, bounds.height);
		// The preferred size matches the bounds, so layouts relying on it keep the template's own
		// size.
		templateHolder.setPreferredSize(preferredSize);

		// Default layout constraints must be set before the holder is added to the container.
		workspace.setDefaultLayoutConstraints(templateHolder);
		workspace.add(dropContainer, templateHolder);

		return templateHolder;
	}

	/**
	 * Serialized items are inserted through the paste handler at the drop point. Other items are
	 * sized to their preferred size at that point and added directly. The palette selection is
	 * cleared only after a direct add succeeds.
	 */
	private boolean handlePaletteItemDropped(Object droppedOn, DropTargetDropEvent event) {
		VisionDesignerInterface context = workspace.getVisionDesigner();
		CopyPasteHandler copyPasteHandler = workspace.getEditActionHandler();
		DesignPanel panel = workspace.getSelectedDesignPanel();
		VisionContainer drop = (VisionContainer) droppedOn;
		Transferable t = event.getTransferable();

		Point dropPoint = SwingUtilities.convertPoint(event.getDropTargetContext().getComponent(),
				panel.unzoom(event.getLocation()), (JComponent) drop);

		try {
			PaletteItem pi = (PaletteItem) t.getTransferData(PaletteImpl.PALETTEITEM_DATAFLAVOR);

			if (pi instanceof SerializedPaletteItem) {
				// Serialized items are inserted through the paste handler
				pi.createComponent(context, (JComponent) droppedOn);

				if (copyPasteHandler.isPastePending()) {
					copyPasteHandler.doPaste(drop, dropPoint);
					return true;
				}
				// No pending paste means nothing was inserted, so the drop is rejected.
				return false;
			}

			JComponent bean = pi.createComponent(context, (JComponent) droppedOn);

			if (bean != null) {
				Dimension beanPref = bean.getPreferredSize();
				bean.setBounds(dropPoint.x, dropPoint.y, beanPref.width, beanPref.height);
				workspace.setDefaultLayoutConstraints(bean);
				workspace.add(drop, bean);
			} else if (bean == null) {
				ErrorUtil.showError("Error - null bean during drop.");
				return false;
			}
			context.getPalette().clearSelection();
			return true;
		} catch (Exception e) {
			ErrorUtil.showError("Error during drop.", e);
			return false;
		}
	}
}
