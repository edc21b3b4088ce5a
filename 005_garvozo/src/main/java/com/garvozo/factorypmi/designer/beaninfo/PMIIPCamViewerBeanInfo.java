/*
 * Describes the IP camera viewer component to the designer. The constructor binds the description
 * to PMIIPCamViewer, and initProperties builds the editable property list on top of the inherited
 * one. initDesc sets the name and tooltip text, and getIcon supplies the palette images.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIIPCamViewer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIIPCamViewerBeanInfo extends CommonBeanInfo {
    public PMIIPCamViewerBeanInfo() {
        super(PMIIPCamViewer.class);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so the inherited properties exist before "opaque" is taken out and the
        // camera-specific entries are added after them.
        super.initProperties();

        removeProp("opaque");

        addCursorCode();

        // The int array and the label array are paired by index, so "MJPEG Stream" stores 0 and
        // "JPEG Stills" stores 1. Both arrays must keep the same length.
        addEnumProp("mode", "Video Mode", "Choose what type of video stream the URL points to.", "Behavior",
                new int[]{0, 1},
                new String[]{"MJPEG Stream", "JPEG Stills"});
        addProp("cameraBufferSize", "Camera Buffer Size", "Set the size of the video buffer in bytes.", "Behavior");
        // Per its description, this interval applies only in the JPEG Stills mode (stored value
        // 1), not to the MJPEG stream.
        addProp("refreshRate", "Refresh Rate", "The rate (in ms) to poll the image if mode is 'JPEG Stills'", "Behavior");
        addProp("useAuthentication", "Use Authentication?", "If true, the URL connection will try to authenticate using the given username and password.", "Behavior");
        addProp("username", "Username", "The username to authenticate with.", "Behavior");
        addProp("password", "Password", "The password to authenticate with.", "Behavior");
        addProp("url", "URL", "The HTTP URL of the video stream to display", "Behavior");
        addProp("userAgent", "User-Agent", "If non-empty, the HTTP User-Agent to spoof.", "Behavior");
        addProp("scaleVideo", "Scale Video", "Scale the video to the size of the viewer component. Warning: CPU-intensive.", "Behavior");
        // The stored values are the java.awt.Image scaling hint constants themselves rather than
        // local codes, and each label pairs with the constant at the same index.
        addEnumProp("scaleMode", "Scale Mode", "The scaling performance hint to use.", "Behavior",
                new int[]{Image.SCALE_DEFAULT, Image.SCALE_FAST, Image.SCALE_SMOOTH, Image.SCALE_AREA_AVERAGING, Image.SCALE_REPLICATE},
                new String[]{"Default", "Fast", "Smooth", "Area Averaging", "Replicate"});
        addProp("connectRetries", "Connection Retries", "The number of times to attempt to connect to the stream.", "Behavior");
        addProp("retryDelay", "Retry Delay", "The delay (in ms) to wait between connection attempts", "Behavior");
        // This is the only property here filed under Appearance; every other one added in this
        // method sits under Behavior.
        addProp("showStats", "Show Stats", "If true, fps and Kbps statistical information will be overlaid on the video.", "Appearance");
    }

    @Override
    public Image getIcon(int i) {
        Image img = null;
        // Mono and color requests of the same size share one image. Any kind other than the four
        // BeanInfo icon constants falls through the switch and returns null, which BeanInfo treats
        // as no icon available.
        switch (i) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                img = IconUtil.getRootIcon(getClass(), "components/IPCamViewer_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                img = IconUtil.getRootIcon(getClass(), "components/IPCamViewer_32.png").getImage();
                break;
        }
        return img;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("IP Camera Viewer");
        getBeanDescriptor().setDisplayName("IP Camera Viewer");
        getBeanDescriptor().setShortDescription("Displays a video stream or refreshes a still image from an IP-enabled video camera.");
    }


}
