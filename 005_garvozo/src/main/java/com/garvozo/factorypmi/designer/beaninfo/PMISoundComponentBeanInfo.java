/*
 * Describes the invisible sound player component to the designer. initProperties takes the
 * inherited properties, removes the visual ones and adds playback settings and the clip data.
 * getIcon serves a loudspeaker image in two sizes, and initDesc makes a double-click open the
 * trigger binding.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMISoundComponent;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.IntrospectionException;

import javax.swing.SwingConstants;

/**
 * A beaninfo specialized for the sound playback component.
 */
public class PMISoundComponentBeanInfo extends CommonBeanInfo implements SwingConstants {

    public PMISoundComponentBeanInfo() {
        super(PMISoundComponent.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // Opaque, border, colors, font and visible are dropped because the component is described
        // as invisible, so they would have nothing to affect.
        removeProp("opaque");
        removeProp("border");
        removeProp("foreground");
        removeProp("background");
        removeProp("font");
        removeProp("visible");

        // Manual stores 0 and On Trigger stores 1; the trigger property's own description says it
        // starts playback only when playMode holds the On Trigger value.
        addEnumProp("playMode", "Play Mode", "The Play Mode determines whether the sound is played automatically on" +
                " trigger or manually", "Behavior",new int[] {0,1},
                new String[]{"Manual", "On Trigger"}, 16);

        // Play Once stores 0, Loop Forever 1 and Loop N Times 2; loopCount below supplies the N
        // only when this property holds 2.
        addEnumProp("loopMode", "Loop Mode", "The Loop Mode determines how many times the sound is played when" +
                " triggered.", "Behavior",
                new int[] {0,1,2}, new String[] {"Play Once","Loop Forever","Loop N Times"}, 16);

        addProp("loopCount", "Loop Count", "If Loop Mode is \"Loop N Times\", this is the \"N\".", "Behavior", 16);

        addProp("volume", "Volume", "The volume to use for playback (from 0.0 to 1.0).", "Behavior");

        addProp("mute", "Mute", "If true, the clip will be muted during playback.", "Behavior");

        addBoundProp("trigger", "Trigger", "The clip will be played when the trigger is true, if Play Mode is \"ON_TRIGGER\"",
                "Data", 16);

        addProp("soundData", "Sound Data", "The clip that this component will play.", "Data", 16);

        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // Data Quality
        addDataQuality();
    }

    public Image getIcon(final int i) {
        // The icon kind picks the size: 16 pixel kinds use IconUtil.S_16 and 32 pixel kinds use
        // S_32, color and mono alike, and any other kind returns null.
        switch(i) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16: {
                return IconUtil.getIcon("loudspeaker", IconUtil.S_16).getImage();
            }
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32: {
                return IconUtil.getIcon("loudspeaker", IconUtil.S_32).getImage();
            }
            default: {
                return null;
            }
        }
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Sound Player");
        getBeanDescriptor().setDisplayName("Sound Player");
        getBeanDescriptor().setShortDescription("An invisible component that can be configured to play audio clips.");
        // A double-click opens the trigger binding rather than a value binding, because trigger is
        // the property that drives playback.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("trigger"));
    }
}
