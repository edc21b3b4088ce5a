/*
 * Provides a modal pen-browsing dialog with OK and Cancel buttons around a panel that each
 * subclass supplies through createMainPanel. The constructor builds the layout via initComponents,
 * so createMainPanel runs before any subclass constructor body. OK asks the subclass for
 * getSelection and keeps its result, and getPens afterwards returns that list only if the dialog
 * was closed with OK.
 */
package com.garvozo.factorypmi.designer.property.customizers.easychart;

import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.designer.property.customizers.EasyChartCustomizer;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.gui.CommonUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The parent class to the two tag browsers, gives a common interface for all customizers to use.
 */
public abstract class AbstractTagBrowser extends JDialog implements ActionListener
{
	private JButton okBtn;
	private JButton cancelBtn;
	protected EasyChartCustomizer customizer;
	/**
	 * Starts true, so closing the window with its frame button, which disposes without touching
	 * this flag, reads as a cancel.
	 */
	boolean cancel = true;
	private List<Pen> pens;
	
	/**
	 * The third super argument makes the dialog modal, so a later setVisible(true) blocks until OK
	 * or Cancel hides it.
	 */
	protected AbstractTagBrowser(EasyChartCustomizer customizer)	{
		super(customizer.getOwner(),"Browse for Pens",true);
		this.customizer = customizer;
		initComponents();
	}
	
	protected void initComponents()	{
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		// Runs inside the base constructor, so subclass fields assigned by createMainPanel must
		// have no initializers or they would be reset afterwards.
		JComponent main = createMainPanel();
		getContentPane().add(main,BorderLayout.CENTER);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getRootPane().setDefaultButton(okBtn);
		pack();
		CommonUI.centerComponent(this, customizer.getOwner());
	}

	protected abstract JComponent createMainPanel();

	protected List<Pen> getPens() {
		// Null after Cancel or a window close, so callers must treat null as nothing chosen.
		if( !cancel) return pens;
		else return null;
	}
	
	protected abstract List<Pen> getSelection() throws Exception;

	public void actionPerformed(ActionEvent e)	{
		if( e.getSource() == okBtn)	{
			try {
				pens = getSelection();
				cancel = false;
				setVisible(false);
				dispose();
			} catch (Exception ex) {
				ErrorUtil.showError(ex);
			}
		}
		else if( e.getSource() == cancelBtn)	{
			cancel = true;
			setVisible(false);
			dispose();
		}
	}

}
