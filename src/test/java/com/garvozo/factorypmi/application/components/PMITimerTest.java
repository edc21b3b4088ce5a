/*
 * Checks a timer component's counting and when it runs. Each tick adds the step and wraps at max
 * before listeners read the value. Ticks arrive only once the running property is set and the
 * component has also been started.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PMITimerTest {

    @Test
    void eachTickAdvancesTheValueByTheStepWrappingAtMaxBeforeListenersRun() {
        PMITimer t = new PMITimer();
        t.setStep(3);
        t.setMax(10);
        List<Integer> seen = new ArrayList<>();
        t.addActionListener(e -> seen.add(t.getValue()));
        // With step 3 and max 10 the values go 3, 6, 9, then 12 wraps to 12 − 10 = 2, so the
        // overshoot is kept rather than reset to zero.
        for (int i = 0; i < 4; i++) {
            t.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "tick"));
        }
        assertEquals(List.of(3, 6, 9, 2), seen);
    }

    @Test
    void runsOnlyWhileStartedAndRunning() throws Exception {
        PMITimer t = new PMITimer();
        t.setDelay(10);
        t.setInitialDelay(10);
        CountDownLatch ticks = new CountDownLatch(3);
        t.addActionListener(e -> ticks.countDown());

        t.setRunning(true);
        // With running set but no startup, no tick arrives within 200 ms.
        assertFalse(ticks.await(200, TimeUnit.MILLISECONDS), "no ticks before the component is started");

        // Startup with a null context is enough here; three ticks 10 ms apart must then arrive
        // within five seconds.
        t.startupComponent(null);
        assertTrue(ticks.await(5, TimeUnit.SECONDS));
        t.shutdownComponent();
        assertTrue(t.isRunning(), "shutdown keeps the running property for the next startup");
    }
}
