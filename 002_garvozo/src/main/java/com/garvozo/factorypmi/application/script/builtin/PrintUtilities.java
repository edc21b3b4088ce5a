/*
 * Scripting functions under system.print that either send a Swing component to a printer or save
 * it as an image file. JythonPrintJob holds the printer name, page size, margins, orientation and
 * scaling settings that a script sets. Its print() method turns those settings into a print
 * attribute set and hands the component to ComponentPrinter, which draws it onto a single page.
 * Both image paths go through createImage, which paints the component into a white RGB buffer that
 * ImageIO then writes to disk. The no-argument printToImage shows a shared, lazily built file
 * chooser before calling the two-argument form.
 */
package com.garvozo.factorypmi.application.script.builtin;

import static com.garvozo.factorypmi.application.i18n.TranslationUtils._t;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.print.FPMIPrinterJob;
import com.garvozo.ignition.client.util.EasyFileFilter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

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
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JFileChooser;
import javax.swing.RepaintManager;

import org.python.core.Py;

@PythonBuiltinLib(mountPath="system.print", scope="C")
public class PrintUtilities {	
    public final static int LANDSCAPE = PageFormat.LANDSCAPE;
    public final static int PORTRAIT = PageFormat.PORTRAIT;
    
    static
    {
    	BundleUtil.get().addBundle(
    	        PrintUtilities.class.getSimpleName(),
    	        PrintUtilities.class.getClassLoader(),
    	        PrintUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Mutable settings for one print run; page sizes and margins are in inches, and print() reads
     * them only at the moment it is called.
     */
    public static class JythonPrintJob {
        Component c;

        String printerName = null;
        boolean showPrintDialog = true;
        boolean fitToPage = true;
        /**
         * Any value of zero or below lets fitToPage decide the scaling; a positive value is used
         * as a fixed scale instead.
         */
        double zoomFactor = -1;
        int orientation = PORTRAIT;
        float pageWidth = 8.5f;
        float pageHeight = 11f;
        float leftMargin = 0.75f;
        float rightMargin = 0.75f;
        float topMargin = 0.75f;
        float bottomMargin = 0.75f;

        public JythonPrintJob(Component c) {
            this.c = c;
        }

        public void print() {
            PrinterJob printJob = FPMIPrinterJob.getPrinterJob();

            if (printerName != null) {
                PrintService[] services = PrinterJob.lookupPrintServices();
                PrintService service = null;

                // The loop does not stop at the first match, so if two services share a name the
                // last one in the list is used.
                for (int i = 0; i < services.length; i++) {
                    if (printerName.equals(services[i].getName())) {
                        service = services[i];
                    }
                }

                if (service != null) {
                    // If the job rejects the service, the stack trace is printed and service is
                    // set back to null, so the same "printer not found" NameError below is raised.
                    try {
                        printJob.setPrintService(service);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        service = null;
                    }
                }

                if (service == null) {
                    throw Py.NameError(_t("PrintUtilities.Error.PrinterNotFound", printerName));
                }
            }

            PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
            // Only PORTRAIT maps to portrait; any other orientation value, not just LANDSCAPE, is
            // requested as landscape.
            attrs.add(orientation == PORTRAIT ? OrientationRequested.PORTRAIT : OrientationRequested.LANDSCAPE);
            // MediaSize.findMedia picks the standard media name whose size is closest to the given
            // width and height in inches.
            attrs.add(MediaSize.findMedia(pageWidth, pageHeight, Size2DSyntax.INCH));

            // With the defaults of 8.5 by 11 inches and 0.75 margins, the printable area starts at
            // (0.75, 0.75) and is 7.0 by 9.5 inches.
            attrs.add(new MediaPrintableArea(
                    leftMargin,
                    topMargin,
                    pageWidth - (leftMargin + rightMargin),
                    pageHeight - (topMargin + bottomMargin),
                    Size2DSyntax.INCH));

            ComponentPrinter cp = new ComponentPrinter(c, fitToPage, zoomFactor);
            printJob.setPrintable(cp);

            // The popup context is started only when a dialog will be shown, and it is ended after
            // both the dialog and the print have finished.
            WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();

            if (showPrintDialog) {
                context.startPopup();
            }
            
            // Without a dialog the job prints straight away; with one, it prints only if the user
            // confirms, and printDialog updates attrs with the user's choices before print(attrs)
            // uses them.
            if (!showPrintDialog || printJob.printDialog(attrs)) {
                try {
                    printJob.print(attrs);
                }
                catch (Exception ex) {
                    // A print failure is reported in an error dialog and is not thrown back to the
                    // calling script.
                    ErrorUtil.showError(_t("PrintUtilities.Error.PrintError"), ex);
                }
            }
            
            if (showPrintDialog) {
            	context.endPopup();
            }
        }

        /**
         * Sets all four margins to the same value, in inches.
         */
        public void setMargins(float m) {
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
         * Kept for script compatibility; the body is empty, so calling it has no effect.
         */
        @Deprecated
        public void setShowPageFormat(boolean showPageFormat) {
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

    @ScriptFunction(docBundlePrefix="PrintUtilities")
    public JythonPrintJob createPrintJob(@ScriptArg("component") Component c) {
        return new JythonPrintJob(c);
    }

    /**
     * A one-page Printable that draws a component, optionally scaled, inside the page's imageable
     * area.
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

        public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
            // Everything is drawn on page 0; reporting NO_SUCH_PAGE for any later index keeps the
            // job to a single page.
            if (pageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }

            Graphics2D g2d = (Graphics2D) g;
            // Moves the origin to the corner of the imageable area so that drawing starts inside
            // the margins.
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

            // Each factor stays at 1.0 unless the component is larger than the printable area on
            // that axis, so these factors can only shrink the component, never enlarge it.
            double scaleX = 1.0, scaleY = 1.0;

            if (component.getWidth() > pageFormat.getImageableWidth()) {
                scaleX = pageFormat.getImageableWidth() / component.getWidth();
            }

            if (component.getHeight() > pageFormat.getImageableHeight()) {
                scaleY = pageFormat.getImageableHeight() / component.getHeight();
            }

            // A positive zoom takes priority over fit. Example with fit: a component 1000 by 300
            // on a 500 by 700 area gives scaleX 0.5 and scaleY 1.0, and both become 0.5 so the
            // aspect ratio is kept.
            if (zoom > 0) {
                g2d.scale(zoom, zoom);
            }
            else if (fit) {

                if (scaleY < scaleX) {
                    scaleX = scaleY;
                }
                else if (scaleX < scaleY) {
                    scaleY = scaleX;
                }

                g2d.scale(scaleX, scaleY);
            }

            // Double buffering is turned off while painting so the component draws directly into
            // the printer graphics, and the manager's previous setting is put back afterwards.
            RepaintManager currentManager = RepaintManager.currentManager(component);
            boolean wasDBEnabled = currentManager.isDoubleBufferingEnabled();
            currentManager.setDoubleBufferingEnabled(false);
            component.paint(g2d);
            currentManager.setDoubleBufferingEnabled(wasDBEnabled);

            return Printable.PAGE_EXISTS;
        }
    }

    private JFileChooser chooser;
    private FPMIApp app;

    public PrintUtilities(FPMIApp app) {
        this.app = app;
    }

    /**
     * The chooser is built on first use and then kept, so later calls reuse the same dialog and
     * its current state. PNG is the filter passed in first, and JPEG and GIF filters are added
     * after it.
     */
    private JFileChooser getChooser() {
        if (chooser == null) {
            chooser = FPMIFileUtilities.getChooser(
                JFileChooser.FILES_ONLY, "PNG Images", new String[]{"png"});
            chooser.setMultiSelectionEnabled(false);

            EasyFileFilter jpegFilter = new EasyFileFilter("jpeg", BundleUtil.i18n("FileFilter.JPEG"));
            EasyFileFilter gifFilter = new EasyFileFilter("gif", BundleUtil.i18n("FileFilter.GIF"));

            chooser.addChoosableFileFilter(jpegFilter);
            chooser.addChoosableFileFilter(gifFilter);

            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }

        return chooser;
    }

    @ScriptFunction(docBundlePrefix="PrintUtilities")
    public void printToImage(@ScriptArg("component") Component c) {
        JFileChooser chooser = getChooser();
        // Suggests the component's name plus ".png" as the default file name.
        chooser.setSelectedFile(new File(c.getName() + ".png"));

        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        context.startPopup();
        int ret = chooser.showSaveDialog(app);
        context.endPopup();

        if (ret == JFileChooser.APPROVE_OPTION) {
            printToImage(c, chooser.getSelectedFile().getPath());
        }
    }

    @ScriptFunction(docBundlePrefix="PrintUtilities")
    public BufferedImage createImage(@ScriptArg("component") Component c) {
        // BufferedImage requires a positive width and height, so a component with zero size makes
        // this constructor throw.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g = img.createGraphics();

        // The image starts as white with a one-pixel gray border, and the component is painted on
        // top of both. The minus one keeps the border's right and bottom edges inside the image.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());

        g.setColor(Color.GRAY);
        g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);

        RepaintManager currentManager = RepaintManager.currentManager(c);
        boolean wasDBEnabled = currentManager.isDoubleBufferingEnabled();
        currentManager.setDoubleBufferingEnabled(false);
        c.paint(g);
        currentManager.setDoubleBufferingEnabled(wasDBEnabled);

        // The graphics context is released before the finished image is returned.
        g.dispose();

        return img;
    }

    @ScriptFunction(docBundlePrefix="PrintUtilities")
    public void printToImage(
            @ScriptArg("component") Component c,
            @ScriptArg(value="filename", optional=true) String fileName) {

        BufferedImage img = createImage(c);

        // A dot in a folder name, as in "a.b/img", does not count; then .png is added as well.
        int lastDot = fileName.lastIndexOf(".");
        // Example: "chart" has no dot, so it becomes "chart.png" with ext "png". "Report.JPG"
        // keeps its name and gets ext "jpg", because the extension is lowercased.
        if (lastDot <= Math.max(fileName.lastIndexOf('/'),
                fileName.lastIndexOf(File.separatorChar))) {
            fileName += ".png";
            lastDot = fileName.lastIndexOf(".");
        }

        String ext = fileName.toLowerCase().substring(lastDot + 1);

        File file = new File(fileName);

        // Any answer other than Boolean.TRUE abandons the save, and that includes a null result.
        if (file.exists()) {
            if (!Boolean.TRUE.equals(ErrorUtil.showConfirm(
                    _t("FPMIFileUtilities.Error.Overwrite.Text", file.getPath()),
                    _t("FPMIFileUtilities.Error.Overwrite.Title")))) {
            	return;
            }
        }
        
        try {
            // ImageIO.write returns false when no writer exists for the extension, for example
            // "txt". That case is turned into an IOException so it reaches the same error dialog.
            if (!ImageIO.write(img, ext, file)) {
                throw new IOException("No image writer for format: " + ext);
            }
        }
        catch (IOException e) {
            ErrorUtil.showError(_t("PrintUtilities.Error.Image"), e);
        }
    }
}
