// Stand-in for the host platform: the gateway's translations of terms, kept in translations.properties
// of its data folder ("{locale tag}.{term}={translation}"), which the settings' "translation.{locale
// tag}.{term}" lines make when it is missing. Localization.storeDiff stores a change there and pushes it
// to each client session as "_l10n_upd_" (the TranslationPackageDiff, Java-serialized); a launcher
// gets them at GET /system/translations, as the serialized translation package its client loads.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.Translation;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.SerializationUtils;

final class Translations extends HttpServlet {
    private static final String SETTING = "translation.";

    private final Path file;
    private final BasicTranslationPackage terms = new BasicTranslationPackage();

    /** The translations of the data folder's file (none when it is missing). */
    Translations(Path dataDir) {
        file = dataDir.resolve("translations.properties");
        if (Files.exists(file)) {
            Properties p = new Properties();
            try (Reader in = Files.newBufferedReader(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            p.forEach((k, v) -> set(k.toString(), v.toString()));
        }
    }

    /** Without a file yet, the translations of the settings' lines, written to the file. */
    synchronized void seed(Properties settings) {
        if (!Files.exists(file)) {
            for (String key : settings.stringPropertyNames()) {
                if (key.startsWith(SETTING)) {
                    set(key.substring(SETTING.length()), settings.getProperty(key));
                }
            }
            try {
                write();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void set(String localeAndTerm, String translation) {
        int dot = localeAndTerm.indexOf('.');
        if (dot > 0) {
            terms.setTranslation(localeAndTerm.substring(dot + 1), Locale.forLanguageTag(localeAndTerm.substring(0, dot)), translation);
        }
    }

    /** Applies the change and writes the file. */
    synchronized void store(TranslationPackageDiff diff) throws IOException {
        terms.applyPackage(diff);
        write();
    }

    private void write() throws IOException {
        Properties p = new Properties();
        for (Iterator<Translation> i = terms.getAllTranslations(); i.hasNext(); ) {
            Translation t = i.next();
            p.setProperty(t.getLocale().toLanguageTag() + "." + t.getKey(), t.getTranslation());
        }
        Files.createDirectories(file.getParent());
        try (Writer out = Files.newBufferedWriter(file)) {
            p.store(out, "Translations of terms: {locale tag}.{term}={translation}");
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = SerializationUtils.serialize(terms);
        }
        resp.setContentType("application/x-java-serialized-object");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    static void register(GatewayHost host, Map<String, GatewayFunctions.Function> functions) {
        functions.put("Localization.storeDiff", (s, a) -> {
            host.getTranslations().store((TranslationPackageDiff) a[0]);
            for (ClientReqSession c : host.getGateway().getGatewaySessionManager().findSessions(4)) {
                c.addNotification("ignition", "_l10n_upd_", a[0], PushNotificationSerializer.JAVA);
            }
            return null;
        });
    }
}
