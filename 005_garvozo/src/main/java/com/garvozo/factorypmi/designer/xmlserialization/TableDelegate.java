/*
 * Serializes a PMITable like any other component, except that updateWidths is called on the table
 * first. Because serialize is the entry point, this update runs before any property is read.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public class TableDelegate extends DefaultComponentDelegate{

    @Override
    public Element serialize(XMLSerializationContext context,Object obj) throws SerializationException {
        ((PMITable)obj).updateWidths();

        return super.serialize(context,obj);
    }
    
}
