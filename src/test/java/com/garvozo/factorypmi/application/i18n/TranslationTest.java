/*
 * Checks that a label's text is shown in the client's current locale. The translations come from a
 * serialized package in the client's directory and from a later update pushed through the gateway
 * connection.
 */
package com.garvozo.factorypmi.application.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.awt.EventQueue;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A component's text shown in the client's current language, from the translations the client loads and is sent. */
class TranslationTest {
    @TempDir
    Path dir;

    /**
     * JUnit makes a new instance for each test by default, so this holds the default locale from
     * before the test, and the after-each method puts it back.
     */
    Locale before = Locale.getDefault();

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    void aLabelShowsItsTextInTheCurrentLanguageAndFollowsUpdates() throws Exception {
        BasicTranslationPackage pkg = new BasicTranslationPackage();
        pkg.setTranslation("Start", Locale.GERMAN, "Starten");
        // The package is written with Java serialization into the temporary client directory
        // before the client starts.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir.resolve("translations.bin").toFile()))) {
            out.writeObject(pkg);
        }
        // Try-with-resources closes the client even when an assertion fails.
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            PMILabel label = new PMILabel();
            label.setText("Start");
            ClientLocalizationManager lm = ClientLocalizationManager.get();
            assertEquals("Start", label.getText());

            // The locale is switched on the event thread; getText afterwards gives the German
            // term.
            EventQueue.invokeAndWait(() -> lm.setCurrentLocale(Locale.GERMAN));
            assertEquals("Starten", label.getText());
            assertEquals("Stop", TranslationUtils.t("Stop"), "a term without a translation stays as it is");

            // The diff carries only the new term, and the push hands it to the connection's
            // notification listeners.
            TranslationPackageDiff diff = new TranslationPackageDiff();
            diff.addTranslation("Stop", Locale.GERMAN, "Anhalten");
            ((AbstractGatewayConnection) client.connection).firePushNotification(new PushNotification("", "_l10n_upd_", diff));
            // The text is set after the push, so the label's lookup must see the pushed
            // translation.
            label.setText("Stop");
            assertEquals("Anhalten", label.getText());
        }
    }
}
