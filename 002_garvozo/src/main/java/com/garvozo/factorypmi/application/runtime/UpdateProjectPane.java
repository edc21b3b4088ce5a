/*
 * Covers the client panel with a splash overlay while the project is brought up to date from the
 * gateway. Two steps run in order on a background thread. DownloadProject requests a diff for the
 * client's effective snapshot and stores it in the shared diff field; ApplyDiff applies it,
 * updates resources and rewrites the project cache. If no diff comes back, restart is set and the
 * client panel restarts instead. When the steps end, uninstall reports completion and reopens the
 * saved windows, unless a restart was requested.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.script.builtin.WindowStateCollection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.AbstractStepRunner;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.splash.SplashPanel;
import com.garvozo.ignition.client.launch.splash.SplashPanelFactory;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ProjectDiff;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class UpdateProjectPane extends AbstractOverlayPanel {

	private Logger log = Logger.getLogger(getClass());
	
	SplashPanel splash;
	ClientPanel clientPanel;
	ClientContextImpl context;
	List<LaunchStep> steps;
	ProjectDiff diff;
	WindowStateCollection windowState;
	/**
	 * Set by ApplyDiff when no diff arrived. Once set, uninstall does nothing, since the client
	 * panel is restarting.
	 */
	boolean restart = false;

	public UpdateProjectPane(ClientPanel panel) {
		this.clientPanel = panel;
		this.context = panel.getClientContext();
		setObscure(true);
		setOpaque(true);
		splash = SplashPanelFactory.getShared().createSplashPanel();
		steps = new ArrayList<LaunchStep>();
		steps.add(new DownloadProject());
		// Must follow DownloadProject, because ApplyDiff reads the diff field that step fills.
		steps.add(new ApplyDiff());
		splash.init(steps);
		setLayout(new TableLayout(new double[][] { { -1, -2, -1 }, { -1, -2, -1 } }));
		add(splash, "1,1");
	}

	public void start(WindowStateCollection windowState) {
		this.windowState = windowState;
		// Both the error path and the success path end in uninstall, so the panel is notified
		// either way. On failure the error is shown first.
		Runnable stepRunner = new AbstractStepRunner(steps, splash) {
			@Override
			protected void handleError(LaunchStep step, Throwable ex) {
				ErrorUtil.showError(ex);
				uninstall();
			}

			@Override
			protected void stepsFinished() {
				uninstall();
			}
		};
		// The steps run off the calling thread, so the splash can repaint while the gateway is
		// contacted.
		new Thread(stepRunner, "ProjectUpdater").start();
	}

	public void uninstall() {
		if (!restart) {
			clientPanel.notifyUpdatePaneFinished();
			// Reopens the windows described by the state that start captured.
			clientPanel.getApp().getSecurityUtil()._tempReOpen(windowState);
		}
	}

	private abstract class AbstractUpdateStep extends AbstractLaunchStep {
		protected abstract URL getIconURL();

		/**
		 * Returns null after logging a warning when the image cannot be read.
		 */
		public Image getIcon() {
			try {
				return ImageIO.read(getIconURL());
			} catch (IOException e) {
				log.warn("Unable to locate image.", e);
			}
			return null;
		}

		protected String getString(String string) {
			return BundleUtil.get().getStringLenient("fpmi." + string);
		}

		@Override
		public void log(String message, Object... args) {
			// The arguments fill String.format placeholders in the message before it is logged at
			// info level.
			log.info(String.format(message, args));
		}
	}

	private class DownloadProject extends AbstractUpdateStep {

		@Override
		public String getDescription() {
			return BundleUtil.get().getString("UpdateProjectPane.DownloadStep.Desc");
		}

		@Override
		protected URL getIconURL() {
			return AbstractLaunchStep.class.getResource("/images/server_to_client.png");
		}

		public void run() throws Exception {
			setMessagef("UpdateProjectPane.DownloadStep.Msg");
			setIndeterminate(false);
			// The diff is computed against the client's effective snapshot and left in the outer
			// field for ApplyDiff.
			diff = GatewayConnectionManager.getInstance().getGatewayInterface()
					.getProjectDiff(clientPanel.getClientContext().getProject().getEffectiveSnapshot());
			setMessagef("UpdateProjectPane.DownloadStep.Decoding");
		}
	}

	private class ApplyDiff extends AbstractUpdateStep {

		@Override
		public String getDescription() {
			return BundleUtil.get().getString("fpmi.UpdateProjectPane.ApplyDiff.Desc");
		}

		@Override
		protected URL getIconURL() {
			return AbstractLaunchStep.class.getResource("/images/document2_progress.png");
		}

		public void run() throws Exception {
			setMessagef("UpdateProjectPane.ApplyDiff.Msg");
			setIndeterminate(true);
			if (diff != null) {
				// applyChange takes a list, so the single diff is wrapped. The change operations
				// of the resulting effective diff drive the resource update.
				ProjectDiff effectiveDiff = context.getProject().applyChange(Arrays.asList(diff));
				clientPanel.getApp().updateResources(effectiveDiff.getChangeOperations(), null);
			} else {
				restart = true; //Restart task
			}
			try {
				setMessagef("UpdateProjectPane.UpdateCache.Msg");
				setIndeterminate(true);
				ProjectWriter.updateProjectCache(clientPanel.getLaunchContext(), context.getProject());
			} finally {
				if (restart) {
					clientPanel.restart();
				}
			}
		}

	}
}
