/*
 * Base panel for manager screens: a white title bar on top, a SlidingPane that the subclass fills
 * through initPanels, and a status label that overlays the bottom edge and shows only while it has
 * text. Subclasses keep their list at slider index 0 and open an editor at index 1 with
 * slideToEditor. Gateway calls run in a GatewayInvokeWorker, and the worker's result reaches the
 * status label through showUIResponse.
 */
package com.garvozo.factorypmi.application.components.managementpanel;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.client.util.gui.StatusLabel;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.utils.SwingWorker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractManagerPanel extends AbstractVisionPanel
{
	protected TitlePanel title;
	protected SlidingPane slider = new SlidingPane();
	protected StatusLabel status;

	protected AbstractManagerPanel()
	{
		// initPanels runs inside this constructor, before status and title exist and before any
		// subclass field initializers, so implementations must not touch those.
		super(new MigLayout("fill, ins 0"));

		initPanels(slider);

		// Overridden so that a null or blank text hides the label and any other text shows it.
		status = new StatusLabel(){
			public void setText(String text)
			{
				super.setText(text);
				setVisible(StringUtils.isNotBlank(text));
			}
		};
		status.setHorizontalAlignment(SwingConstants.CENTER);
		status.setBackground(Color.WHITE);
		status.setVisible(false);

		title = new TitlePanel(slider, status){
			protected void paintComponent(Graphics g)
			{
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight()); // paint the background
				super.paintComponent(g);
			}
		};

		setBorder(new LineBorder(TitlePanel.TITLE_BACKGROUND));

		// Absolute position: full width with its bottom at the panel's bottom and a height of
		// 25px, so the label lies over the slider rather than taking layout space.
		add(status, "h 25px, pos 0% n 100% 100%");
		add(title, "pushx,growx,wrap");
		add(slider, "gap 1mm 1mm 1mm 1mm, push,grow");

		setPreferredSize(new Dimension(550, 450));
	}

	/**
	 * The title paints its own white background, so only the area below its height is filled here.
	 */
	protected void paintComponent(Graphics g)
	{
		g.setColor(Color.WHITE);
		g.fillRect(0, title.getHeight(), getWidth(), getHeight() - title.getHeight()); // paint the background below the title
		super.paintComponent(g);
	}
	
	public void setTitleBackground(Color color) {
		title.setTitleBackground(color);
	}
	
	public void setTitleForeground(Color color) {
		title.setTitleForeground(color);
	}
	
	public void setSaveButtonForeground(Color color){
		title.setSaveButtonForeground(color);
	}
	
	public Color getSaveButtonForeground(){
		return title.getSaveButtonForeground();
	}
	
	public Color getTitleForeground(){
		return title.getTitleForeground();
	}
	
	public Color getTitleBackground(){
		return title.getTitleBackground();
	}
	
	public void setTitleSaveButtonBackground(Color color){
		title.setSaveButtonBackground(color);
	}
	
	public Color getTitleSaveButtonBackground(){
		return title.getSaveButtonBackground();
	}

	/**
	 * Swing skips overlap checks when this is true; the visible status label overlaps the slider,
	 * so it must be false then.
	 */
	public boolean isOptimizedDrawingEnabled()
	{
		// this speeds rendering, but doesn't update correctly if the status label is showing.
		return !status.isVisible();
	}

	protected abstract void initPanels(SlidingPane slider);

	/**
	 * Slides to an editor pane. Will remove any existing previous editors.
	 *
	 * @param editor the editor to slide to
	 */
	protected void slideToEditor(final JComponent editor)
	{
		// Index 0 holds the pane from initPanels and index 1 is the editor slot. A different
		// editor replaces the current one, the same editor is left in place, and with fewer than
		// two panes the editor is appended.
		if (slider.getComponentCount() >= 2 && slider.getComponent(1) != editor)
		{
			slider.remove(1);
			slider.add(editor);
			slider.revalidate();
		}
		else if (slider.getComponentCount() < 2)
		{
			slider.add(editor);
			slider.revalidate();
		}
		// Selection is deferred until after the revalidated layout; the inner deferral resets the
		// scroll position to the top once the editor is showing.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				slider.setSelectedPane(1);
				if (editor instanceof JScrollPane)
				{
					EventQueue.invokeLater(new Runnable()
					{
						public void run()
						{
							if (((JScrollPane)editor).getVerticalScrollBar() != null)
							{
								((JScrollPane)editor).getVerticalScrollBar().setValue(0);
							}
						}
					});
				}
			}
		});
	}

	protected void showUIResponse(UIResponse response)
	{
		// Messages go to the label in this order: errors, warnings, infos. Errors and warnings are
		// passed 3000 and infos 2000, and clearStatus follows the loops.
		for (String error : response.getErrors())
		{
			status.setStatus(StatusLabel.ERROR_ICON, error, 3000);
		}
		for (String warn : response.getWarns())
		{
			status.setStatus(StatusLabel.ATTENTION_ICON, warn, 3000);
		}
		for (String info : response.getInfos())
		{
			status.setStatus(StatusLabel.SUCCESS_ICON, info, 2000);
		}
		status.clearStatus();
	}

	public static Border newTitledBorder(String title)
	{
		// The empty inner border adds no insets; the compound adds a 5px left inset inside the
		// title.
		JideTitledBorder titledBorder = new JideTitledBorder(new EmptyBorder(0,0,0,0), title);
		titledBorder.setTitleFont(HeaderLabel.FONT);
		return new CompoundBorder(titledBorder, new EmptyBorder(0, 5,0,0));
	}

	protected abstract class GatewayInvokeWorker extends SwingWorker<UIResponse,Void>
	{
		/**
		 * Runs off the event thread, fetching the gateway interface from the connection manager
		 * singleton and handing it to the subclass.
		 */
		protected UIResponse doInBackground() throws Exception
		{
			GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
			return doInBackground(gi);
		}

		protected abstract UIResponse doInBackground(GatewayInterface gi) throws Exception;

		/**
		 * Runs on the event thread. get() rethrows a background failure wrapped in an exception,
		 * which goes to ErrorUtil instead of the status label.
		 */
		protected void done()
		{
			try
			{
				showUIResponse(get());
			}
			catch (Exception ex)
			{
				ErrorUtil.showError(ex);
			}
		}
	}
	
	/**
	 * The null checks let this run while the fields are still unset, as during superclass
	 * construction, when even slider's field initializer has not run.
	 */
	public void setFont(Font font) 
	{
		super.setFont(font);
		if (title!=null) 
			title.setFont(font);
		if (status!=null) 
			status.setFont(font);
		if (slider!=null) 
			slider.setFont(font);
	}
}
