/*
 * Writes a ProjectTag as explicit setter calls instead of the generic bean-property pass. The
 * name, the data type with its raw value, and the attributes are always written. The enabled
 * state, access rights, permission model and event scripts are written only when they differ from
 * a default or are present.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.sqltags.project.ProjectTag;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.util.Map;

public class ProjectTagDelegate extends DefaultObjectSerializationDelegate {

    /**
     * Each array lists the parameter types of the setter with the same name; writeCall uses them
     * to identify that method.
     */
    Class[] setName = {String.class};
    /**
     * setTypeAndValue takes the data type and the raw value together, so both go into one call.
     */
    Class[] setTypeAndValue = {DataType.class, QualifiedValue.class};
    Class[] setAttributes = {Map.class};
    Class[] setAccessRights = {AccessRightsType.class};
    Class[] setPermissionModel = {TagPermissionsModel.class};
    Class[] setEventScripts = {TagEventScripts.class};
    Class[] setEnabled = {boolean.class};

    @Override
    protected void serializeProperties(XMLSerializationContext context, Element elm, Object obj) throws SerializationException {
        ProjectTag tag = (ProjectTag)obj;
       
        elm.addChild(writeCall(context,"setName",setName,new Object[]{tag.getName()}));
        elm.addChild(writeCall(context,"setTypeAndValue",setTypeAndValue,new Object[]{tag.getDataType(), tag.getValueRaw()}));
        elm.addChild(writeCall(context,"setAttributes",setAttributes,new Object[]{tag.getAttributes()}));
        // Only a disabled tag writes setEnabled; an enabled tag writes nothing for this property.
        if (!tag.isEnabled()) {
            elm.addChild(writeCall(context,"setEnabled",setEnabled,new Object[]{tag.isEnabled()}));
        }
        // Read_Write is the only access-rights value left out. Any other value, including null, is
        // written.
        if (tag.getAccessRights() != AccessRightsType.Read_Write) {
            elm.addChild(writeCall(context,"setAccessRights",setAccessRights,new Object[]{tag.getAccessRights()}));
         }
        // A null permission model or a null event-scripts object is left out.
        if (tag.getPermissionModel() != null) {
            elm.addChild(writeCall(context,"setPermissionModel",setPermissionModel,new Object[]{tag.getPermissionModel()}));
         }
        if (tag.getEventScripts() != null) {
            elm.addChild(writeCall(context,"setEventScripts",setEventScripts,new Object[]{tag.getEventScripts()}));
         }
    }

}
