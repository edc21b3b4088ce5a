/*
 * Serializes InteractionDescriptor objects through the default bean-property pass, with two
 * exceptions. Descriptors flagged for symbolic serialization write their source as a symbolic path
 * through _setSymbolicSourcePath instead of writing the source object. The flag property itself is
 * never written.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.beans.PropertyDescriptor;

public class InteractionDescriptorDelegate extends DefaultObjectSerializationDelegate {

    Class[] string = {String.class};

    /**
     * Writes the source of a symbolically serialized interaction descriptor as its symbolic path.
     */
    @Override
    protected void doProperty(XMLSerializationContext context,Element elm,PropertyDescriptor pd,Object obj,Object clean) throws Exception {
        // This check runs before the cast, so the flag is never emitted, whatever its value.
        if (pd.getName().equals("serializeSymbolically")) return;
        InteractionDescriptor id = (InteractionDescriptor) obj;
        
        // When the flag is off, or for any property other than source, the parent writes the
        // property as usual.
        if (id.isSerializeSymbolically()) {
            if (pd.getName().equals("source")) {
                elm.addChild(writeCall(context,"_setSymbolicSourcePath",string,new Object[]{id._getSymbolicSourcePath()}));
            } else {
                super.doProperty(context,elm,pd,obj,clean);
            }
        } else {
            super.doProperty(context,elm,pd,obj,clean);
        }
    }
}
