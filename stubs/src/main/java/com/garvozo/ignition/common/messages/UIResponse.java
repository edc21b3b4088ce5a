// Stand-in for the host platform: the answer of a gateway action meant for the user: error,
// warning and information messages, in the caller's locale.
package com.garvozo.ignition.common.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UIResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Locale locale;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warns = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();

    public UIResponse(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public void error(String message) {
        errors.add(message);
    }

    public void warn(String message) {
        warns.add(message);
    }

    public void info(String message) {
        infos.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarns() {
        return warns;
    }

    public List<String> getInfos() {
        return infos;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
