/*
 * Plays a sound stored as raw audio-file bytes through a Java Sound Clip, driven by a trigger flag
 * and loop settings, and draws a loudspeaker icon only in the designer. Each clip is built from
 * the bytes by updateClip, which runs on startup and on each setSoundData. The held clip is the
 * shared state: play, stop, and the volume and mute helpers act on it and do nothing while it is
 * null. With PLAY_ON_TRIGGER, a change to the trigger flag or the play mode starts or stops
 * playback through evalTrigger. A change to the loop settings restarts a clip that is already
 * running. Shutdown stops and closes the clip.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;

public class PMISoundComponent extends AbstractVisionComponent {
	/**
	 * Loaded once by the static block and shared by all instances; it stays null if reading fails,
	 * and paintComponent then falls back to a red fill.
	 */
	private static Image _background;

	public static final int LOOP_ONCE = 0;
	public static final int LOOP_FOREVER = 1;
	public static final int LOOP_N_TIMES = 2;
	
	public static final int PLAY_MANUAL = 0;
	public static final int PLAY_ON_TRIGGER = 1;
	
	private byte[] soundData = null;
	/**
	 * Used only in LOOP_N_TIMES mode, as the total number of plays; setLoopCount ignores values
	 * below 1.
	 */
	private int loopCount = 5;
	private boolean trigger = false;
	private int loopMode = LOOP_FOREVER;
	private int playMode = PLAY_ON_TRIGGER;
	private double volume = 1.0;
	private boolean mute = false;
	
	/**
	 * The currently opened line, or null when there is no sound data, building failed, or the
	 * component has shut down.
	 */
	private Clip clip;
	
	private LoggerEx log = VisionModule.getLogger("Components.SoundComponent");
	
	static {
		try {
			_background = ImageIO.read(PMISoundComponent.class.getResourceAsStream("images/loudspeaker.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public PMISoundComponent() {
		super();
		setPreferredSize(new Dimension(32, 32));
	}

	@Override
	public boolean isOpaque() {
		return false;
	}  
	   
	@Override
	protected void paintComponent(Graphics graphics) {
	    Graphics2D g = (Graphics2D)graphics;
	    
	    // Nothing is drawn at runtime, and isOpaque returns false, so the component is invisible
	    // in a running client.
	    if(Beans.isDesignTime()) {
	    	if(_background != null) {
	    		g.drawImage(_background, 0, 0, null);
	    	} else {
		    	g.setColor(Color.RED);
	    		g.fillRect(0, 0, getWidth(), getHeight());
	    	}
	    }
	 }

	public void play() {
		if(clip != null) {
			// A running clip is left alone rather than rewound, so repeated triggers do not
			// restart the sound.
			if (!clip.isRunning()) {
				clip.setFramePosition(0);		
		
				switch(loopMode) {
					case LOOP_ONCE:
						log.debug("Starting clip.");
						clip.start();
						break;
		
					case LOOP_FOREVER:
						log.debug("Looping clip continuously.");
						clip.loop(Clip.LOOP_CONTINUOUSLY);
						break;
		
					case LOOP_N_TIMES:
						log.debugf("Looping clip %d times", loopCount);
						// Clip.loop counts repeats after the first pass, so a loopCount of 5 calls
						// loop(4) and plays five times in total.
						clip.loop(loopCount-1);
						break;
					
					default:
						log.warnf("Invalid loop mode: %s", loopMode);
						break;
				}
			} else {
				log.debug("play() called, but clip is already running");
			}
		}
	}
	
	public void stop() {
		if(clip != null && clip.isRunning()) {
			log.debug("Stopping clip.");
			clip.stop();
		}
	}
	
	private void close() {
		if(clip != null) {
			try {
				clip.close();
			} catch(Exception e) {
				log.debug("Unable to close audio clip: ", e);
			}
			clip = null;
		}
	}
	
	@Override
	protected void onStartup() {
		// The clip may still be null here, so evalTrigger cannot start anything yet; updateClip
		// checks the trigger again once the new clip is open.
		evalTrigger();
		updateClip();
	}
	
	@Override
	protected void onShutdown() {
		stop();
		close();
	}
	
	private void updateClip() {
		// The old line is released before a new one is opened, so at most one clip is held at a
		// time.
		stop();
		close();

		if(soundData != null && soundData.length > 0) {
			try {
				AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData));
				AudioFormat format = stream.getFormat();
				// The buffer size in bytes is frame count times frame size; for example, 44100
				// frames of 4 bytes give 176400.
				DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat(), ((int)stream.getFrameLength() * format.getFrameSize()));
				Clip clip = (Clip) AudioSystem.getLine(info); 
				log.debug("Opening audio input stream...");
				clip.open(stream);
				log.debug("...stream opened.");
				
				// The stored volume and mute settings are applied before the clip is published to
				// the field, so a new clip never plays with default levels.
				setVolumeHelper(volume, clip);
				setMuteHelper(mute, clip);
				
				this.clip = clip;
			} catch (LineUnavailableException e) {
			} catch (Exception e) {
				ErrorUtil.showError("Unable to create audio clip.", e);
			}
		} else {
			log.debug("No sound data, cannot update clip.");
		}
		
		if(playMode == PLAY_ON_TRIGGER && trigger) {
			play();
		}
	}
	
	public byte[] getSoundData() {
		return soundData;
	}

	public void setSoundData(byte[] soundData) {
		this.soundData = soundData;
		updateClip();
	}


	public int getLoopCount() {
		return loopCount;
	}

	public boolean isTrigger() {
		return trigger;
	}
	
	public int getLoopMode() {
		return loopMode;
	}

	public int getPlayMode() {
		return playMode;
	}

	public void setLoopCount(int loopCount) {
		// A count of zero or less is ignored and keeps the previous value.
		if(loopCount >= 1) {
			this.loopCount = loopCount;
			if(clip != null && clip.isRunning()) {
				stop();
				play();
			}
		}
	}

	public void evalTrigger() {
		if(playMode == PLAY_ON_TRIGGER && trigger) {
			play();
		} else {
			stop();
		}
	}
	
	public void setTrigger(boolean trigger) {
		if(this.trigger != trigger) {
			this.trigger = trigger;
			evalTrigger();
			// The old value is the negation of the new one, because this line is reached only when
			// the flag actually changed.
			firePropertyChange("trigger", !trigger, trigger);
		}
	}
	
	public void setLoopMode(int loopMode) {
		this.loopMode = loopMode;
		
		if(clip != null && clip.isRunning()) {
			stop();
			play();
		}
	}
	public void setPlayMode(int playMode) {
		if(playMode != this.playMode) {
			this.playMode = playMode;
			evalTrigger();
		}
	}
	
	public double getVolume() { return volume; }
	
	private void setMuteHelper(boolean mute, Clip clip) {
		if(clip != null) {
			if(clip.isControlSupported(BooleanControl.Type.MUTE)) {
				BooleanControl muteControl = (BooleanControl) clip.getControl(BooleanControl.Type.MUTE);
				muteControl.setValue(mute);
			} else {
				if(mute)
					log.warn("Mute is not supported by the system.");
			}
		}
	}
	
	private void setVolumeHelper(double volume, Clip clip) {
		if(clip != null) {
		
			// Linear volume (0..1) is converted to decibels for a gain control, or scaled to the
			// range of a volume control
			if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			    FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			    // The linear volume becomes 20·log10(volume): 1.0 gives 0 dB and 0.5 gives about
			    // −6 dB. A volume of 0 gives negative infinity, which Math.max raises to the
			    // control's minimum.
			    float dB = (float) (Math.log(volume) / Math.log(10.0) * 20.0);
			    gainControl.setValue(Math.max(dB, gainControl.getMinimum()));
			} else if(clip.isControlSupported(FloatControl.Type.VOLUME) && clip.isControlSupported(BooleanControl.Type.MUTE)) {
				FloatControl volumeControl = (FloatControl) clip.getControl(FloatControl.Type.VOLUME);
			    // The value is mapped linearly onto the control's range, so 0.5 lands halfway
			    // between its minimum and maximum.
			    float linear = volumeControl.getMinimum() + (float) volume * (volumeControl.getMaximum() - volumeControl.getMinimum());
			    volumeControl.setValue(linear);
			} else {
				log.warn("Volume control is not supported by the system.");
			}
		}
	}
	
	public void setVolume(double volume) {
		// Values outside 0..1 are ignored, and the stored volume stays unchanged.
		if(volume >= 0.0 && volume <= 1.0) {
			this.volume = volume;
			setVolumeHelper(volume, clip);
		}
	}
	
	public boolean isMute() {
		return mute;
	}
	
	public void setMute(boolean mute) {
		if(this.mute != mute) {
			this.mute = mute;
			setMuteHelper(mute, clip);
		}
	}
}
