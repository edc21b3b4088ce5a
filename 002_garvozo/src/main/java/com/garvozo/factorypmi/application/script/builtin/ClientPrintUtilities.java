/*
 * Exposes printing and image export of Swing components to Jython scripts under system.print. For
 * paper output, a script calls createPrintJob to get a JythonPrintJob, adjusts its page, margin,
 * orientation, printer and scaling settings, then calls print. print builds a print attribute set
 * and hands a ComponentPrinter to the printer job, which draws the component onto a single page.
 * For image output, createImage paints the component into a white RGB BufferedImage, and
 * printToImage writes it to a path the user picks in a reused chooser or that the script passes,
 * choosing the format from the file extension. Both drawing paths switch off the component's
 * RepaintManager double buffering while painting and then restore the previous setting.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.print.FPMIPrinterJob;
import com.garvozo.ignition.client.util.EasyFileFilter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JFileChooser;
import javax.swing.RepaintManager;

import org.python.core.Py;

@SystemLibrary(mountPath = "system.print")
public class ClientPrintUtilities {

    static {
        // Registers a resource bundle under the simple class name, with the bundle path made by
        // turning the dots of the full class name into slashes, as in
        // com/garvozo/factorypmi/application/script/builtin/ClientPrintUtilities.
        BundleUtil.get().addBundle(ClientPrintUtilities.class.getSimpleName(),
                ClientPrintUtilities.class.getClassLoader(),
                ClientPrintUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Scripts pass these to setOrientation; JythonPrintJob.print checks only for PORTRAIT, so
     * LANDSCAPE or any other value requests landscape.
     */
    public static final int LANDSCAPE = PageFormat.LANDSCAPE;
    public static final int PORTRAIT = PageFormat.PORTRAIT;

    /**
     * Used as the parent window of the save dialog in printToImage.
     */
    private FPMIApp app;
    /**
     * Built on first use by getChooser and then reused, so later dialogs keep the last folder and
     * filter.
     */
    private JFileChooser chooser;


    public ClientPrintUtilities(FPMIApp app) {
        this.app = app;
    }

    /**
     * Print settings with defaults: an 8.5 by 11 inch page, 0.75 inch margins, portrait, fit to
     * page, and the print dialog shown. A zoomFactor of -1 means no zoom; any positive zoom
     * overrides fitting in ComponentPrinter.
     */
    public static class JythonPrintJob {

        Component c;
        String printerName = null;
        boolean showPrintDialog = true;
        boolean fitToPage = true;
        double zoomFactor = -1;
        int orientation = PageFormat.PORTRAIT;

        float pageWidth = 8.5f;
        float pageHeight = 11.0f;

        float leftMargin = 0.75f;
        float rightMargin = 0.75f;
        float topMargin = 0.75f;
        float bottomMargin = 0.75f;

        public JythonPrintJob(Component c) {
            this.c = c;
        }

        public void print() {
            PrinterJob printJob = FPMIPrinterJob.getPrinterJob();

            // When a printer name is set, it must exactly equal a print service name. If several
            // match, the last one in the lookup order is used.
            if (printerName != null) {
                PrintService[] services = PrinterJob.lookupPrintServices();
                PrintService service = null;
                for (int i = 0; i < services.length; i++) {
                    if (printerName.equals(services[i].getName())) {
                        service = services[i];
                    }
                }
                if (service != null) {
                    try {
                        printJob.setPrintService(service);
                    } catch (Exception e) {
                        e.printStackTrace();
                        service = null;
                    }
                }
                
                // An unknown or rejected printer is raised to the script as a Python NameError,
                // before any dialog appears.
                if (service == null) {
                    throw Py.NameError(TranslationUtils._t("VisionUtilities.Error.PrinterNotFound", printerName));
                }
            }

            PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
            attrs.add(orientation == PageFormat.PORTRAIT ? OrientationRequested.PORTRAIT : OrientationRequested.LANDSCAPE);
            // findMedia picks the closest standard paper size to the given inches. The printable
            // area is the page less its margins: with the defaults it starts at (0.75, 0.75) and
            // is 8.5 - 1.5 = 7.0 inches wide and 11 - 1.5 = 9.5 inches tall.
            attrs.add(MediaSize.findMedia(pageWidth, pageHeight, MediaPrintableArea.INCH));
            attrs.add(new MediaPrintableArea(leftMargin, topMargin, pageWidth - (leftMargin + rightMargin), pageHeight - (topMargin + bottomMargin), MediaPrintableArea.INCH));

            ComponentPrinter cp = new ComponentPrinter(c, fitToPage, zoomFactor);
            printJob.setPrintable(cp);    //TODO: what about extra pages?

            // The popup context brackets the print dialog and is only started and ended when that
            // dialog is shown.
            WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();

            if (showPrintDialog)
                context.startPopup();

            // With the dialog off, printDialog is never called and the job prints right away. With
            // the dialog on, cancelling it skips printing. Print failures are shown in an error
            // dialog rather than thrown to the script.
            if (!showPrintDialog || printJob.printDialog(attrs)) {
                try {
                    printJob.print(attrs);
                } catch (Exception ex) {
                    ErrorUtil.showError(TranslationUtils._t("VisionUtilities.Error.PrintError"), ex);
                }

            }

            if (showPrintDialog)
                context.endPopup();
        }

        /**
         * MUST BE CALLED BEFORE ASSIGNING INDIVIDUAL MARGINS!!!
         *
         * @param m margins in page inches
         */
        public void setMargins(float m) {
            // Assigns one value to all four margins, so any single margin set before this call is
            // overwritten. Set individual margins afterwards to override it.
            setBottomMargin(m);
            setTopMargin(m);
            setRightMargin(m);
            setLeftMargin(m);
        }

        public float getBottomMargin() {
            return bottomMargin;
        }

        public void setBottomMargin(float bottomMargin) {
            this.bottomMargin = bottomMargin;
        }

        public void setPrinterName(String printerName) {
            this.printerName = printerName;
        }

        public String getPrinterName() {
            return printerName;
        }

        public boolean isFitToPage() {
            return fitToPage;
        }

        public void setFitToPage(boolean fitToPage) {
            this.fitToPage = fitToPage;
        }

        public float getLeftMargin() {
            return leftMargin;
        }

        public void setLeftMargin(float leftMargin) {
            this.leftMargin = leftMargin;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public float getPageHeight() {
            return pageHeight;
        }

        public void setPageHeight(float pageHeight) {
            this.pageHeight = pageHeight;
        }

        public float getPageWidth() {
            return pageWidth;
        }

        public void setPageWidth(float pageWidth) {
            this.pageWidth = pageWidth;
        }

        public float getRightMargin() {
            return rightMargin;
        }

        public void setRightMargin(float rightMargin) {
            this.rightMargin = rightMargin;
        }

        /**
         * Accepts and ignores the value, since print reads no page-format setting.
         */
        @Deprecated
        public void setShowPageFormat(boolean showPageFormat) {
            //noop
        }

        public boolean isShowPrintDialog() {
            return showPrintDialog;
        }

        public void setShowPrintDialog(boolean showPrintDialog) {
            this.showPrintDialog = showPrintDialog;
        }

        public float getTopMargin() {
            return topMargin;
        }

        public void setTopMargin(float topMargin) {
            this.topMargin = topMargin;
        }

        public double getZoomFactor() {
            return zoomFactor;
        }

        public void setZoomFactor(double zoomFactor) {
            this.zoomFactor = zoomFactor;
        }
    }

    @JythonElement(docBundlePrefix = "ClientPrintUtilities")
    public JythonPrintJob createPrintJob(@ScriptArg("component") Component c) {
        return new JythonPrintJob(c);
    }

    /**
     * Printable that draws one component on one page, scaled by a fixed zoom or shrunk to fit the
     * printable area.
     */
    public static class ComponentPrinter implements Printable {
        private Component component;
        boolean fit;
        double zoom;

        public ComponentPrinter(Component c, boolean fit, double zoom) {
            this.component = c;
            this.fit = fit;
            this.zoom = zoom;
        }

        @Override
        public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
            // Only page 0 exists, so anything that does not fit on one page is clipped.
            if (pageIndex > 0) {
                return (NO_SUCH_PAGE);
            } else {
                Graphics2D g2d = (Graphics2D) g;
                // Moves the origin to the printable area's corner, so the component's (0,0) lands
                // inside the margins.
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

                //check whether component needs to be scaled
                double scaleX = 1.0, scaleY = 1.0;
                // A scale factor is computed only for an axis where the component is larger than
                // the printable area, so fitting never enlarges. Example: a 1000 by 500 component
                // on a 504 by 684 area (7 by 9.5 inches at 72 per inch) gives scaleX 0.504 and
                // scaleY 1.0.
                if (component.getWidth() > pageFormat.getImageableWidth()) {
                    scaleX = pageFormat.getImageableWidth() / component.getWidth();
                }

                if (component.getHeight() > pageFormat.getImageableHeight()) {
                    scaleY = pageFormat.getImageableHeight() / component.getHeight();
                }

                // A positive zoom scales both axes by the same amount whatever the component's
                // size, and the computed fit factors are ignored.
                if (zoom > 0) {    //zoom takes precedence over fit
                    g2d.scale(zoom, zoom);
                }
                else if ( fit) {
                    // Both axes take the smaller factor so the aspect ratio is kept; in the
                    // example above both become 0.504.
                    if (scaleY < scaleX) {
                        scaleX = scaleY;
                    } else if (scaleX < scaleY) {
                        scaleY = scaleX;
                    }

                    g2d.scale(scaleX, scaleY);
                }

                // Double buffering is turned off so paint draws straight into the printer
                // graphics, and the earlier setting is put back afterwards.
                RepaintManager currentManager = RepaintManager.currentManager(component);
                boolean wasDBEnabled = currentManager.isDoubleBufferingEnabled();
                currentManager.setDoubleBufferingEnabled(false);
                component.paint(g2d);
                currentManager.setDoubleBufferingEnabled(wasDBEnabled);
                return (PAGE_EXISTS);
            }
        }
    }

    /**
     * Builds the chooser once, with PNG as the default filter plus JPEG and GIF filters, allowing
     * one file and no folders.
     */
    private JFileChooser getChooser() {
        if (this.chooser == null) {
            this.chooser = FPMIFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, "PNG Images", new String[]{"png"});
            this.chooser.setMultiSelectionEnabled(false);

            EasyFileFilter jpegFilter = new EasyFileFilter("jpeg", BundleUtil.i18n("FileFilter.JPEG"));
            EasyFileFilter gifFilter = new EasyFileFilter("gif", BundleUtil.i18n("FileFilter.GIF"));

            this.chooser.addChoosableFileFilter(jpegFilter);
            this.chooser.addChoosableFileFilter(gifFilter);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        return this.chooser;
    }

    /**
     * Prompts the user for an output file and then write the image to the file.
     *
     * @param c a component to print to an image
     */
    @JythonElement(docBundlePrefix = "ClientPrintUtilities")
    public void printToImage(@ScriptArg("component") Component c) {
        JFileChooser chooser = getChooser();
        // Suggests the component name plus ".png"; with a null name, string concatenation gives
        // "null.png".
        chooser.setSelectedFile(new File(c.getName() + ".png"));

        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        context.startPopup();
        // The dialog is modal, so endPopup runs after the user closes it.
        int ret = chooser.showSaveDialog(this.app);
        context.endPopup();    //wrap in try/finally?

        // Cancel or close writes nothing. The format still comes from the extension in the chosen
        // name, not from the selected filter.
        if (ret == JFileChooser.APPROVE_OPTION) {
            this.printToImage(c, chooser.getSelectedFile().getPath());
        }
    }

    @JythonElement(docBundlePrefix = "ClientPrintUtilities")
    public BufferedImage createImage(@ScriptArg("component") Component c) {
        // The image matches the component's current size. It is filled white and framed with a
        // one-pixel gray border; width - 1 and height - 1 keep the frame inside the image. The
        // component then paints over both, so the frame shows only where the component leaves the
        // edges unpainted.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);

        RepaintManager currentManager = RepaintManager.currentManager(c);
        boolean wasDBEnabled = currentManager.isDoubleBufferingEnabled();

        currentManager.setDoubleBufferingEnabled(false);
        c.paint(g);
        currentManager.setDoubleBufferingEnabled(wasDBEnabled);
        g.dispose();
        return img;
    }

    @JythonElement(docBundlePrefix = "ClientPrintUtilities")
    public void printToImage(@ScriptArg("component") Component c,
                             @ScriptArg(value = "filename", optional = true) String fileName) {
        // The image is rendered before the file name is examined or any overwrite prompt is shown.
        BufferedImage img = this.createImage(c);

        // A name with no dot defaults to PNG. For example, "report" becomes "report.png". A dot in
        // a folder name with no extension after it, such as "a.b/report", also defaults to PNG.
        int lastDot = fileName.lastIndexOf(".");
        // Comparing against both '/' and the platform separator treats either style of folder
        // break as the end of a folder name. A missing dot gives -1, which is never above this
        // maximum, so it always falls through to PNG.
        if (lastDot <= Math.max(fileName.lastIndexOf('/'),
                fileName.lastIndexOf(File.separatorChar))) {
            fileName += ".png";
            // Recomputed so the extension below reads "png" after the suffix is added.
            lastDot = fileName.lastIndexOf(".");
        }

        // The text after the last dot, in lower case, is passed as the ImageIO format name.
        // ImageIO.write returns false when no writer exists for that format, and that case is
        // reported as an error.
        String ext = fileName.toLowerCase().substring(lastDot + 1);
        File file = new File(fileName);

        // Any answer other than TRUE, including a dismissed prompt, leaves the existing file
        // untouched and returns silently.
        if (file.exists()) {
            Boolean b = (Boolean)ErrorUtil.showConfirm(TranslationUtils._t("FPMIFileUtilities.Error.Overwrite.Text", file.getPath()),
                TranslationUtils._t("FPMIFileUtilities.Error.Overwrite.Title"));
            if (!Boolean.TRUE.equals(b)) {
                return;
            }
        }

        try {
            // Write failures and unsupported formats are both shown in an error dialog instead of
            // being thrown to the script.
            if (!ImageIO.write(img, ext, file)) {
                throw new IOException("No image writer for format: " + ext);
            }
        } catch (IOException e) {
            ErrorUtil.showError(TranslationUtils._t("VisionUtilities.Error.Image"), e);
        }
    }
}
