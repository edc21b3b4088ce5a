// Stand-in for the host platform: an exception whose message is a bundle key, resolved (with
// its arguments) when the message is read.
package com.garvozo.ignition.common;

public class LocalizedMessageException extends Exception {
    private final String key;
    private final Object[] args;

    public LocalizedMessageException(String key, Object... args) {
        super(key);
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public LocalizedMessageException(String key, Throwable cause) {
        super(key, cause);
        this.key = key;
        this.args = new Object[0];
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public String getMessage() {
        return BundleUtil.get().getStringLenient(key, args);
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
}
