/*
 * A panel for entering a password twice, where cinch bindings keep two password fields, their
 * enabled state and four indicator icons in step with a PasswordModel. Collapsed, it shows only a
 * "change" link whose action expands it to the fields and indicators. Each data update that leaves
 * both entries non-blank and equal fires a "password" property change through pwdChangeHolder;
 * setPassword also fires one. A static wiring harness lets @Bound fields of this type sync that
 * property with a model getter and setter both ways.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenPasswordField;
import com.jidesoft.swing.OverlayableUtils;
import com.palantir.ptoss.cinch.core.BindableModel;
import com.palantir.ptoss.cinch.core.Binding;
import com.palantir.ptoss.cinch.core.BindingContext;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.core.ModelUpdate;
import com.palantir.ptoss.cinch.core.ModelUpdates;
import com.palantir.ptoss.cinch.core.ObjectFieldMethod;
import com.palantir.ptoss.cinch.core.WiringHarness;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.EnabledIf;
import com.palantir.ptoss.cinch.swing.VisibleIf;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class PasswordEditor extends JPanel implements LocaleListener {
	/**
	 * Every predicate is false while disabled, which hides all indicators. Example: password1
	 * "abc", password2 null gives nonEmpty and mismatching true. A whitespace-only password1
	 * counts as empty.
	 */
	@SuppressWarnings("serial")
	public static class PasswordModel extends DefaultBindableModel {
		
		boolean enabled = true;
		
		String password1;
		String password2;
		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			// Signals META, not DATA, so the constructor's listener, which checks for DATA,
			// ignores enable changes.
			modelUpdated(ModelUpdates.META);
		}
		public boolean isEmpty() {
			return enabled && StringUtils.isBlank(password1);
		}
		public boolean isNonEmpty() {
			return enabled && StringUtils.isNotBlank(password1);
		}
		public boolean isMatching() {
			return enabled && StringUtils.isNotBlank(password1) && Objects.equal(password1, password2);
		}
		public boolean isMismatching() {
			return enabled && StringUtils.isNotBlank(password1) && !Objects.equal(password1, password2);
		}
		public String getPassword1() {
			return password1;
		}
		public void setPassword1(String password1) {
			this.password1 = password1;
			modelUpdated(ModelUpdates.DATA);
		}
		public String getPassword2() {
			return password2;
		}
		public void setPassword2(String password2) {
			this.password2 = password2;
			modelUpdated(ModelUpdates.DATA);
		}
		
	}
	
	@Override
	public void localeChanged(Locale l) {
		// The link's text is set directly as well as through the action.
		String txt = TranslationUtils.t(this, "change");
		changeAction.putValue(Action.NAME, txt);
		changeLink.setText(txt);
	}

	int touchscreenMode;

	public void setTouchscreenMode(int touchscreen) {
		touchscreenMode = touchscreen;

		password1.setTouchscreenMode(touchscreenMode);
		password2.setTouchscreenMode(touchscreenMode);
	}

	private void setTouchscreenListeners() {
		password1.addMouseListener(new TouchscreenMouseListener(password1));
		password2
				.addMouseListener(new TouchscreenMouseListener(password2));
	}

	/**
	 * changeLink is assigned only in the constructor body, so an earlier call, such as one during
	 * the JPanel constructor, finds it null.
	 */
	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		// keep the link's color in line with the panel's foreground
		if (changeLink != null) {
			changeLink.setMouseUpColor(color);
		}
		
	}
	protected final PasswordModel model = new PasswordModel();
	
	@Bound(to="password1", on="DATA")
	@EnabledIf(to="enabled")
	private final TouchscreenPasswordField password1 = new TouchscreenPasswordField();
	
	@Bound(to="password2", on="DATA")
	@EnabledIf(to="enabled")
	private final TouchscreenPasswordField password2 = new TouchscreenPasswordField();
	
	/**
	 * Under "hidemode 3" a hidden indicator takes no space; invalid and valid are opposites while
	 * enabled, and match and mismatch both hide while the first entry is blank.
	 */
	@VisibleIf(to="empty")
	private final JLabel invalidIndicator = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png"));
	@VisibleIf(to="nonEmpty")
	private final JLabel validIndicator = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_correct.png"));
	@VisibleIf(to="matching")
	private final JLabel matchIndicator = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_correct.png"));
	@VisibleIf(to="mismatching")
	private final JLabel mismatchIndicator = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png"));
	
	@EnabledIf(to="enabled")
	private final LinkButton changeLink;
	
	
	private boolean expanded = false;

	/**
	 * changeAction and pwdChangeHolder are field initializers, so they exist here though declared
	 * lower.
	 */
	public PasswordEditor(boolean expand) {
		super(new MigLayout("fillx, ins 0, hidemode 3"));
		
		changeLink = new LinkButton(changeAction);
		// Seeding with the opposite value forces setExpanded past its equality check. Example:
		// expand false → expanded true → collapse() adds the link.
		this.expanded = !expand;
		setExpanded(expand);
		
		Bindings.standard().bind(this);
		
		// Example: entries "abc" and "ab" fire nothing; making the second "abc" fires "password"
		// with "abc".
		model.bind(new Binding() {
			@Override
			public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
				if (isPasswordValid() && BindingContext.isOn(ModelUpdates.DATA, changed)) {
					pwdChangeHolder.valueChanged(model.getPassword1());
				}
			}
		});
		
		setTouchscreenListeners();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		model.setEnabled(enabled);
	}
	
	private Action changeAction = new AbstractAction(TranslationUtils.t(this, "change")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			setExpanded(true);
		}
	};
	/**
	 * Rebuilds only on a real change; repeated calls do nothing.
	 */
	public void setExpanded(boolean expand) {
		
		if(this.expanded != expand) {
			this.expanded = expand;
			if (expand) {
				expand();
			} else {
				collapse();
			}
		}
	}
	
	public boolean isExpanded() {
		return this.expanded;
	}

	/**
	 * False whenever the model is disabled, since isMatching is.
	 */
	public boolean isPasswordValid() {
		return !model.isEmpty() && model.isMatching();
	}
	
	/**
	 * Returns the first entry as held, without checking it against the second.
	 */
	public String getPassword() {
		return model.password1;
	}
	
	/**
	 * Setting both entries makes them equal; the direct fire below also covers blank values, which
	 * the constructor's listener skips.
	 */
	public void setPassword(String password) {
		model.setPassword1(password);
		model.setPassword2(password);
    	// Fires with the new password, so the "password" property carries the value set from
    	// outside.
    	pwdChangeHolder.valueChanged(password);
	}
	
	
	/*
	 * Lets @Bound fields of type PasswordEditor be wired to a model's
	 * getter/setter through the editor's "password" property.
	 */
    static {
        Bound.Wiring.registerWiringHarness(PasswordEditor.class, new PasswordEditor.PEWiringHarness());
    }
    
    private static class PEWiringHarness implements WiringHarness<Bound, Field> {
        @Override
        public Collection<? extends Binding> wire(Bound bound, BindingContext ctx, final Field endpoint) throws IllegalAccessException, IntrospectionException {
            
            // bound.to() names the model property the editor's "password" is synced with.
            String target = bound.to();
            
            final PasswordEditor pwdEditor = ctx.getFieldObject(endpoint, PasswordEditor.class);
            final ObjectFieldMethod setter = ctx.findSetter(target);
			final ObjectFieldMethod getter = ctx.findGetter(target);
			
			// Both accessors are needed because syncing runs in both directions.
			if (setter == null || getter == null) {
				throw new IllegalArgumentException("could not find getter/setter for " + target);
			}
			
			final BindableModel model = ctx.getFieldObject(setter.getField(), BindableModel.class);
			final BindableModel model2 = ctx.getFieldObject(getter.getField(), BindableModel.class);
			
			// Getter and setter must belong to the same model object; otherwise Validate.isTrue
			// throws IllegalArgumentException.
			Validate.isTrue(model == model2);
			
			// Editor to model: each "password" event is pushed into the setter; failures are
			// logged, not thrown.
			pwdEditor.addPropertyChangeListener("password", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					try { 
						setter.getMethod().invoke(model, (String) evt.getNewValue()); 
					} 
					catch (Exception ex) { Bound.Wiring.logger.error("exception in PasswordEditor binding", ex); }
				}
            });
            // Model to editor: on any update the getter's value, with null read as "", is copied
            // in only if it differs. That stops the loop setPassword → "password" → setter → model
            // update → here. Example: editor and model both null → "" differs → setPassword("")
            // once.
            Binding binding = new Binding() {
				@Override
				public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
					try {
						String password = (String) getter.getMethod().invoke(model);
						password = Strings.nullToEmpty(password);
						if (!Objects.equal(password, pwdEditor.getPassword())) {
							pwdEditor.setPassword(password);
						}
					} 
					catch (Exception ex) { Bound.Wiring.logger.error("exception in PasswordEditor binding", ex); }
				}	
            };
            
            model.bind(binding);
            // Only the model-to-editor binding is returned; the property listener stays on the
            // editor.
            return Collections.singleton(binding);
        }
    }
    
    /**
     * Fires "password" on this panel and remembers the last value sent as the next old value.
     */
    PropChangeHolder<String> pwdChangeHolder = new PropChangeHolder<String>(this, "password");
    
	private void expand() {
		// Clearing first keeps repeated toggles from adding children twice; "sg p" keeps both
		// fields the same size.
		removeAll();
		
		add(password1, "pushx, growx, sg p");
		add(invalidIndicator);
		add(validIndicator);
		
		add(password2, "newline 0, pushx, growx, sg p");
		add(mismatchIndicator);
		add(matchIndicator);
		
		// Needed because the children changed after the last layout.
		revalidate();
		repaint();
	}
	
	private void collapse() {
		removeAll();
		
		add(changeLink);
		
		revalidate();
		repaint();
	}
}
