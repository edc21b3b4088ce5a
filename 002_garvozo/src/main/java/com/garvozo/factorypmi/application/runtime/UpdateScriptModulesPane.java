/*
 * Covers the client panel with a splash overlay while one step, on a background thread, refreshes
 * the script library from the gateway. The step downloads the pylib zip, stores it under a name
 * built from its MD5 and unzips it into the gateway cache directory. It then clears third-party
 * script modules. When the step ends, whether it succeeded or failed, uninstall reports completion
 * and reopens the windows captured by start.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.script.builtin.WindowStateCollection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.AbstractStepRunner;
import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.splash.SplashPanel;
import com.garvozo.ignition.client.launch.splash.SplashPanelFactory;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.launch.steps.DownloadPyLibStep;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class UpdateScriptModulesPane extends AbstractOverlayPanel {

	private Logger log = Logger.getLogger(getClass());
	
	SplashPanel splash;
	ClientPanel clientPanel;
	ClientContextImpl context;
	List<LaunchStep> steps;
	WindowStateCollection windowState;
	boolean restart = false;

	public UpdateScriptModulesPane(ClientPanel panel) {
		this.clientPanel = panel;
		this.context = panel.getClientContext();
		setObscure(true);
		setOpaque(true);
		splash = SplashPanelFactory.getShared().createSplashPanel();
		steps = new ArrayList<LaunchStep>();
		steps.add(new UpdateScriptModulesStep());
		splash.init(steps);
		setLayout(new TableLayout(new double[][] { { -1, -2, -1 }, { -1, -2, -1 } }));
		add(splash, "1,1");
	}

	public void start(WindowStateCollection windowState) {
		this.windowState = windowState;
		// handleError shows the failure and stepsFinished completes normally, but both call
		// uninstall so the overlay is always released.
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
		// Runs on its own thread, so the splash stays responsive during the download.
		new Thread(stepRunner, "ScriptModulesUpdater").start();
	}

	public void uninstall() {
		if (!restart) {
			clientPanel.notifyUpdateModulesPaneFinished();
			clientPanel.getApp().getSecurityUtil()._tempReOpen(windowState);
		}
	}

	private abstract class AbstractUpdateStep extends AbstractLaunchStep {
		protected abstract URL getIconURL();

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
			log.info(String.format(message, args));
		}
	}

	private class UpdateScriptModulesStep extends AbstractUpdateStep {

		@Override
		public String getDescription() {
			// Uses the project pane's download description and icon, so the splash shows the same
			// label as a project download.
			return BundleUtil.get().getString("UpdateProjectPane.DownloadStep.Desc");
		}

		@Override
		protected URL getIconURL() {
			return AbstractLaunchStep.class.getResource("/images/server_to_client.png");
		}

		public void run() throws Exception {
			setMessagef("UpdateProjectPane.DownloadStep.Msg");
			setIndeterminate(false);
			// The file work runs through runLockedAction with the launch context. The File it
			// returns is the MD5-named zip that is unzipped below.
			File newScriptLib = runLockedAction(clientPanel.getLaunchContext(), this, new LockedAction<File>() {

				public File run() throws Exception {
					File pylibDir = BootstrapUtilities.subdir(clientPanel.getLaunchContext().getResourceDir(), "pylib");
					// The download lands under a fixed temporary name, so an interrupted download
					// is never left under an MD5 name.
					File zippedFile = BootstrapUtilities.subfile(pylibDir, "__downloading.zip");
					DownloadPyLibStep.download(UpdateScriptModulesStep.this,
							GatewayConnectionManager.getInstance().getGatewayWebURL(), zippedFile, 0);
					// With digest d, the archive is kept as d.zip in the pylib directory, so
					// identical content maps to the same file.
					String md5 = BootstrapUtilities.md5(zippedFile);
					File md5File = BootstrapUtilities.subfile(pylibDir, md5 + ".zip");
					// An existing file is reused only if its own MD5 matches. In that case the
					// fresh download is deleted, and null tells the rename below to skip. On a
					// mismatch the stored copy is deleted and replaced, and a failed delete aborts
					// the step.
					if (md5File.exists()) {
						if (md5.equals(BootstrapUtilities.md5(md5File))) {
							zippedFile.delete();
							zippedFile = null; // have what we need...
						} else {
							if (!md5File.delete()) {
								throw new Exception(
										String.format("Unable to save pylib to %s. File exists, is corrupt, and cannot delete.",
												md5File.getPath()));
							}
						}
					}

					// renameTo reports failure by returning false rather than throwing, so the
					// result is checked.
					if (zippedFile != null && !zippedFile.renameTo(md5File)) {
						throw new Exception("Unable to save pylib to " + md5File.getPath());
					}
					return md5File;
				}
				
			});
			// The pylib directory under the gateway cache dir is the destination of the unzip.
			File outputDir = BootstrapUtilities.subfile(clientPanel.getLaunchContext().getGwCacheDir(), "pylib");
			DownloadPyLibStep.unzipPyLib(newScriptLib, outputDir, this, true);
			context.getScriptManager().clearThirdPartyModules(); //Forces a reload.
		}
	}
}
