// Stand-in for the host platform: what a module exports and imports through the export wizard:
// the file kind, the texts shown, and hooks around the (de)serialization of the objects.
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.util.List;

public interface ImportExportHandler<T> {
    /** The file extension, without the dot. */
    String getExtension();

    String getFileDescription();

    String getFileSelectionInstructions();

    /** What one exported object is called. */
    String getItemName();

    String getObjectSelectionInstructions();

    String getObjectSelectionWarning();

    /** Sets the deserializer up before a file is read. */
    void onBeforeImport(XMLDeserializer deserializer);

    /** Adds the objects to the serializer; false to stop the export. */
    boolean onExport(XMLSerializer serializer, List<T> objects);

    /** Takes the objects read from a file. */
    void onImportDone(DeserializationContext context);
}
