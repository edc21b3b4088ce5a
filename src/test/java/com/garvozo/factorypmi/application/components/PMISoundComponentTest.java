/*
 * Checks the sound component where no audio line can play a clip: loading sound data reports one
 * error, while the trigger still changes and fires its events. The test is skipped wherever a clip
 * line is supported. It builds a short silent WAV in memory and sets the no-dialogs property. It
 * collects the ERROR messages that ErrorUtil logs through an appender, which the finally block
 * removes so later tests are unaffected.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** The sound player where no audio line can play its clip (as on a machine without a sound device). */
class PMISoundComponentTest {

    @Test
    void withoutAnAudioLineTheClipFailsVisiblyAndTheTriggerStillWorks() throws Exception {
        // 8 kHz, 16-bit, mono, signed and little-endian, so the 1600 bytes below are 800 two-byte
        // frames, a tenth of a second.
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        assumeFalse(AudioSystem.isLineSupported(new DataLine.Info(Clip.class, format)), "an audio line is available here");
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 800), AudioFileFormat.Type.WAVE, wav);
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        List<String> errors = new CopyOnWriteArrayList<>();
        // Keeps the rendered message of each ERROR event. It formats nothing itself, so it needs
        // no layout.
        AppenderSkeleton shown = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent e) {
                if (e.getLevel() == Level.ERROR) {
                    errors.add(e.getRenderedMessage());
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(ErrorUtil.class).addAppender(shown);
        try {
            PMISoundComponent sound = new PMISoundComponent();
            List<Object> fired = new CopyOnWriteArrayList<>();
            // Records the new value of each trigger change event.
            sound.addPropertyChangeListener("trigger", e -> fired.add(e.getNewValue()));
            sound.setTrigger(true);
            sound.startupComponent(ClientFixture.context(null)); // no sound yet: nothing to report
            assertEquals(List.of(), errors);

            sound.setSoundData(wav.toByteArray());
            // Exactly one error is logged when the data arrives, because the clip cannot be
            // created.
            assertEquals(List.of("Unable to create audio clip."), errors);
            sound.setTrigger(false); // there is no clip to stop: nothing fails
            sound.setTrigger(false); // no change, no event
            // true comes from the first set and false from the first reset; the repeated false
            // fires nothing.
            assertEquals(List.of(true, false), fired);
            sound.shutdownComponent();
        } finally {
            Logger.getLogger(ErrorUtil.class).removeAppender(shown);
        }
    }
}
