package com.garvozo.factorypmi.application.print;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.standard.Media;

/**
 * Attribute class defined for an alternate Media object.
 * 
 * The 'Media' class that can be specified typically refers to the paper tray dictated by the 'MediaTray' attribute.
 * So we create an alternate attribute that symbolizes a 'Media' attribute.
 * So in cases where we need both the 'Media' and an alternate, we can just specify the real 'Media' and the
 * alternate 'Media' as an alternate attribute.
 *
 */
public class AlternateMedia implements PrintRequestAttribute {
	private static final long serialVersionUID = -8878868345472850201L;
	
	private Media media;
	
	public AlternateMedia(Media altMedia) {
		media = altMedia;
	}
	
	public Media getMedia() {
		return media;
	}
	
	@Override
	public final Class<? extends Attribute> getCategory() {
		// The class itself is used as the category, so in an attribute set this takes its own slot
		// apart from Media. That lets a real Media and an alternate one be set together.
		return AlternateMedia.class;
	}
	
	@Override
	public final String getName() {
		return "sun-alternate-media";
	}
	
	@Override
	public String toString() {
		// toString and hashCode dereference media, so an instance built with null throws from
		// either.
		return "alternate-media: " + media.toString();
	}
	@Override
	public int hashCode() {
		return media.hashCode();
	}

}
