// Stand-in for the host platform: the util functions behind system.util that touch the machine:
// the beep and sound clips.
package com.garvozo.ignition.common.script.builtin;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

public class SystemUtilities {
    /** The system beep (nothing without a display). */
    public static void beep() {
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /** Plays a WAV clip from a file path or URL. */
    public static void playSoundClip(String pathOrUrl, double volume, boolean wait) {
        try {
            InputStream in;
            File f = new File(pathOrUrl);
            if (f.exists()) {
                in = new java.io.FileInputStream(f);
            } else {
                in = new URL(pathOrUrl).openStream();
            }
            play(new BufferedInputStream(in), volume, wait);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the sound clip " + pathOrUrl + ": " + e.getMessage(), e);
        }
    }

    /** Plays a WAV clip from its bytes. */
    public static void playSoundClip(byte[] wav, double volume, boolean wait) {
        play(new ByteArrayInputStream(wav), volume, wait);
    }

    /**
     * Plays the clip at the volume (0.0 to 1.0), waiting for its end when asked.
     *
     * @throws IllegalArgumentException when the data is no playable sound or no audio device is there
     */
    private static void play(InputStream in, double volume, boolean wait) {
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(in)) {
            Clip clip = AudioSystem.getClip();
            clip.open(audio);
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                double v = Math.max(0.0001, Math.min(1.0, volume));
                float db = (float) (20 * Math.log10(v));
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
            }
            CountDownLatch done = new CountDownLatch(1);
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    clip.close();
                    done.countDown();
                }
            });
            clip.start();
            if (wait) {
                done.await();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot play the sound clip: " + e.getMessage(), e);
        }
    }
}
