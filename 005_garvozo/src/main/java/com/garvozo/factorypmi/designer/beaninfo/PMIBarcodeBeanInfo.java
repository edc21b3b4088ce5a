/*
 * Describes the barcode component to the designer. initDesc names the bean and makes a
 * double-click open the binding on code, and configureTagDropHandler ties a dropped tag's Value to
 * that same code property. initProperties drops opaque, makes barcodeBackground the background
 * property, and registers the format, QR and layout properties. getIcon returns the barcode image
 * at 16 or 32 pixels and null for other kinds.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIBarcode;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.editors.RotationEditor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import javax.swing.SwingConstants;

public class PMIBarcodeBeanInfo extends CommonBeanInfo implements SwingConstants {

	public PMIBarcodeBeanInfo() {
		super(PMIBarcode.class);
	}
	
	@Override
	protected void configureTagDropHandler(DefaultTagDropHandler handler) {
		super.configureTagDropHandler(handler);
		// After the base handler is set up, the tag's Value property is mapped to code, so a
		// dropped tag supplies the string that gets encoded.
		handler.addBinding(WellKnownTagProps.Value, "code");
	}
	
	@Override
	protected void initProperties() throws IntrospectionException {
		super.initProperties();
		
		removeProp("opaque");
		
		addProp("barcodeBackground", "Barcode Background", "The background color of the actual barcode", "Appearance");
		// Names barcodeBackground, added on the previous line, as the bean's background property.
		setBackgroundProperty("barcodeBackground");
		
		addProp("code", "Code", "The code string that is converted into a barcode to display", "Data", 
				17);
		// Ids pair with labels by position, not by numeric order: 12 is QR Code, 14 is Aztec, 15
		// is PDF 417 and 13 is Data Matrix. A new format needs an entry at the same index in both
		// arrays.
		addEnumProp("barcodeType", "Barcode Format", "The barcode format to display.", "Data",
				new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 13, 16},
				new String[] {"Code 39", "Code 39 (narrow)", "Extended Code 39", "Extended Code 39 (narrow)", "Code 128",
				"Codabar", "Codabar (narrow)", "Interleaved Code 25", "Interleaved Code 25 (narrow)", "MSI",
		        "EAN-13", "EAN-8", "QR Code", "Aztec", "PDF 417", "Data Matrix", "UPC A"},
				16);
		
		// Index 0 is "Auto" (-1); versions 1 through 40 follow
		int[] qrIds = new int[41];
		// There are 41 slots, one for Auto plus versions 1 to 40; for example, qrIds[7] is 7 with
		// the label "7".
		String[] qrValues = new String[41];
		qrIds[0] = -1;
		qrValues[0] = "Auto";
		for(int i = 1; i <= 40; i++) {
			qrIds[i] = i;
			qrValues[i] = String.valueOf(i);
		}
		
		addEnumProp("qrCodeVersion", "QRCode Version", "If you're creating a QRCode, the QRCode version to use.", "Data", qrIds,
				qrValues, 16);
		
		// Stored values do not follow label order: L is 1, M is 0, Q is 3 and H is 2.
		addEnumProp("qrEcLevel", "QRCode Error Correction Level", "If you're creating a QRCode, the QRCode error correction level to use.", "Data",
				new int[] {1, 0, 3, 2},
				new String[] {"L", "M", "Q", "H",},
				16);
		
		addProp("showText", "Show Text?", "If true, the code is displayed in human-readable text beneath the barcode", "Appearance",
				16);
		addProp("checkDigit", "Check Digit", "Include Check Digit?", "Data",
				16);
		addProp("barcodeHeight", "Barcode Height", "The height of the barcode (does not apply to 2D barcodes).", "Appearance");
		addProp("narrowestBarWidth", "Narrowest Bar Width", "The width (in pixels) of the narrowest bar in 1D barcodes.", "Appearance");
		
		// createProp is used instead of addProp so the rotation editor class and the flags can be
		// set before addProp registers the descriptor.
		PropertyDescriptor rotateProp = createProp("angleDegrees", "Rotation", "The angle of rotation in degrees.", "Appearance");
		rotateProp.setPropertyEditorClass(RotationEditor.class);
		setFlags(rotateProp, 4);
		addProp(rotateProp);
		
		addDataQuality();
	}
	
	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Barcode");
		getBeanDescriptor().setDisplayName("Barcode");
		getBeanDescriptor().setShortDescription("A component that displays a barcode.");
		
		getBeanDescriptor().setValue("dbl-click-handler", 
        								new OpenBindingHandler("code"));
	}
	
	@Override
	public Image getIcon(int kind) {
		switch (kind) {
		case BeanInfo.ICON_COLOR_16x16:
		case BeanInfo.ICON_MONO_16x16:
			return IconUtil.getIcon("barcode", IconUtil.S_16).getImage();
		
		case BeanInfo.ICON_COLOR_32x32:
		case BeanInfo.ICON_MONO_32x32:
			return IconUtil.getIcon("barcode", IconUtil.S_32).getImage();
		}
		
		return null;
	}

}
