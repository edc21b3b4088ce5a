/*
 * Holds a palette entry as a Base64, gzipped UTF-8 XML string, plus optional raw image bytes for
 * its icon. createComponent decodes that string and passes it to the workspace's copy/paste
 * handler, choosing among three paste calls by the version and legacy flags and by whether the XML
 * names java.beans.XMLDecoder. The icon is built lazily from the image bytes and cached until new
 * bytes are set. The deprecated setters for window and version also mark the item as legacy.
 */
package com.garvozo.factorypmi.designer.palette.model;

import com.garvozo.factorypmi.designer.workspace.CopyPasteHandler;
import com.garvozo.ignition.common.Base64;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.palette.AbstractPaletteItem;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.commons.io.IOUtils;

public class SerializedPaletteItem extends AbstractPaletteItem {

	String data;
	byte[] imageData;
	private Icon lazyLoadedIcon;

	boolean legacy;
	@SuppressWarnings({"UnusedDeclaration"})	int version;
	@SuppressWarnings({"UnusedDeclaration"}) boolean window;

	public SerializedPaletteItem() {

	}
	
	public JComponent createComponent(VisionDesignerInterface context, JComponent dropContainer) throws Exception {
		// Reverses the encoding applied in AbstractCustomGroupView.copyPerformed: Base64 decode,
		// then gunzip, then read the bytes as UTF-8.
		final String xml = new String(Base64.decodeAndGunzip(data), "UTF-8");

			CopyPasteHandler editActionHandler = context.getWorkspace().getEditActionHandler();
		
		
			// Example: version 0 with XML lacking the XMLDecoder class marker takes this branch;
			// version -1, or any XML carrying that marker, goes to startLegacyPaste.
			if(version != -1 && !xml.contains("class=\"java.beans.XMLDecoder\"")){

		
			// legacy is true only after setWindow or setVersion has run, and such items are pasted
			// from a stream with an explicit "windows" or "components" type.
			if(legacy){
				String type = window ? "windows" : "components" ;
				editActionHandler.startPaste(IOUtils.toInputStream(xml, "UTF-8"), type, true);
	
			} else {
		
				editActionHandler.startPaste(xml, true);
				
			}
			
		} else {
					// Data serialized by java.beans.XMLEncoder, or with no version set
					editActionHandler.startLegacyPaste(xml, window, true);
				}
		
		// Always returns null; the content reaches the workspace through the paste handler calls
		// above.
		return null;
	}
	

	
	
	public boolean isSelectable() {
		return false;
	}

	public Icon getIcon() {
		// Built on the first request and cached; stays null for as long as imageData is null.
		if( lazyLoadedIcon == null && imageData != null ) {
			lazyLoadedIcon = new ImageIcon(imageData);
		}
		return lazyLoadedIcon;
	}

	public Icon getSmallIcon() {
		return getIcon();
	}
	
	@Override
	public void setName(String name) {
		// The display name is kept equal to the name, so renaming also changes the shown label.
		super.setName(name);
		super.setDisplayName(name);
	}
	@Override
	public void setShortDescription(String shortDescription) {
		super.setShortDescription(shortDescription);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public String getData() {
		return data;
	}
	public void setData(String data) {
		String old = this.data;
		this.data = data;
		firePropertyChange("data", old, data);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public byte[] getImageData() {
		return imageData;
	}
	public void setImageData(byte[] imageData) {
		// The old icon is read before the cache is cleared, so the event carries both the previous
		// icon and the one rebuilt from the new bytes.
		Icon old = getIcon();
		this.imageData = imageData;
		this.lazyLoadedIcon = null;
		firePropertyChange("icon", old, getIcon());
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@Deprecated
	public void setWindow( boolean window ) {
		legacy = true;
		this.window = window;
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@Deprecated
	public void setVersion( int version ) {
		legacy = true;
		this.version = version;
	}
}
