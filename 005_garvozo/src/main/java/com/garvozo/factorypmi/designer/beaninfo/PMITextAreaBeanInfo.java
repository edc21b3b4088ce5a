/*
 * Describes the text area component to the designer. initProperties starts from the base property
 * list, drops the opaque property, sets flags on the font property and registers text, editing,
 * sizing, touchscreen and style properties. initEventSets adds input events on top of the base
 * ones, and initDesc names the bean and makes a double-click open the binding of the text
 * property. Dropped tags go to a text-component handler aimed at the same text property, and icons
 * are found by the JTextArea prefix.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMITextArea;
import com.garvozo.factorypmi.designer.beaninfo.tags.TextComponentTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.beans.IntrospectionException;

public class PMITextAreaBeanInfo extends CommonBeanInfo {

	public PMITextAreaBeanInfo() {
		super(PMITextArea.class,
		      DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
		      StyleCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		// The base version runs first, so the removals and the flag change below act on properties
		// it registered.
		super.initProperties();

		removeProp("opaque");

		addCursorCode();

		// Changes flags on an inherited property instead of registering a new one.
		setFlags("font", 16);

		removeProp("opaque");

		addProp("text", "Text", "Text of this component", "Data", 49);
		addProp("editable",
		        "Editable",
		        "Controls whether or not the user can edit the text within this text area.",
		        "Behavior");

		addProp("deferUpdates",
		        "Defer Updates",
		        "When true, the 'text' property will not fire updates while typing.<BR>" +
		                "It will wait for the component to lose focus.",
		        "Behavior");

		addProp("tabSize", "Tab Size", "This adjusts the default size of tab characters", "Appearance", 4);

		// Works with deferUpdates and editable: all three decide how typed text and outside
		// updates meet while the user edits.
		addProp("rejectUpdatesDuringEdit",
		        "Reject Updates During Edit",
		        "If true, this field will not accept updates from external sources (like DB bindings)<BR>while the user is editing the field.",
		        "Behavior",
		        4);

		addProp("rows",
		        "Rows",
		        "The number of rows you expect to display (used as a hint for scrollbars).",
		        "Appearance");

		addProp("columns",
		        "Columns",
		        "The number of columns you expect to display (used as a hint for scrollbars).",
		        "Appearance");

		addProp("lineWrap", "Line Wrap", "Should this area wrap lines?", "Behavior");

		addProp("dynamicProps", "Dynamic Properties", "", 8);

		// Touchscreen values here are 0, 1 and 2, paired by position with "None", "Single-Click"
		// and "Double-Click".
		addEnumProp("touchscreenMode",
		            "Touchscreen Mode",
		            "Controls when this input component responds if touchscreen mode is enabled.",
		            "Behavior",
		            new int[]{0, 1, 2},
		            new String[]{"None", "Single-Click", "Double-Click"},
		            4);

		addProp("styles",
		    "Styles",
		    "Contains the component's styles",
		    "Appearance",
		    5);

		addDataQuality();
	}

	/**
	 * Icons are found through this prefix instead of an overridden getIcon, unlike the table and
	 * tab strip bean infos.
	 */
	@Override
	protected String getIconPrefix() {
		return "JTextArea";
	}

	/**
	 * Dropping a tag targets "text", the same property the double-click binding handler opens, so
	 * both designer gestures act on one property.
	 */
	@Override
	protected TagDropHandler createTagDropHandler() {
		return new TextComponentTagDropHandler(this, "text");
	}

	@Override
	protected void initEventSets() throws IntrospectionException {
		// The base event sets are kept first, then addInputEventSets adds the input ones for this
		// bean.
		super.initEventSets();
		addInputEventSets(this);
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Text Area");
		getBeanDescriptor().setDisplayName("Text Area");
		getBeanDescriptor().setShortDescription("A text area that supports entry of multi-line text.");
		// A double-click opens the binding of the "text" property rather than a customizer.
		getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("text"));
	}




}
