/*
 * Holds the language code of the client's current locale, for example "en" for an English locale.
 * It is taken at construction and refreshed from locale changes while bound.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.Locale;

public class LanguageTag extends AbstractClientSystemTag implements LocaleListener {
	public LanguageTag() {
		super("Language", DataType.String, ClientLocalizationManager.get().getCurrentLocale().getLanguage());
	}
	
	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		ClientLocalizationManager.get().addLocaleListener(this);
	}
	
	@Override
	public void stopBinding() {
		// Superclass unbinding runs before the listener is removed, the reverse of startBinding,
		// which registers only after the superclass binding.
		super.stopBinding();
		ClientLocalizationManager.get().removeLocaleListener(this);
	}
	
	public void localeChanged(Locale newLocale) {
		// Only the language part is kept, so switching between two locales of one language
		// republishes the same code.
		_setValue(newLocale.getLanguage());
	}
}
