// Stand-in for the host platform: a message for the gateway network: the name of the intent that
// receives it, and its payload.
package com.garvozo.metro.api;

public final class Message {
    private final String intentName;
    private final Class<?> intentClass;
    private final Object payload;

    private Message(String intentName, Class<?> intentClass, Object payload) {
        this.intentName = intentName;
        this.intentClass = intentClass;
        this.payload = payload;
    }

    /** A message for the intent, which names the intent's class for diagnostics. */
    public static Message buildWithDiagnosticMsg(String intentName, Class<?> intentClass, Object payload) {
        return new Message(intentName, intentClass, payload);
    }

    public String getIntentName() {
        return intentName;
    }

    public Class<?> getIntentClass() {
        return intentClass;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Message[" + intentName + " (" + (intentClass == null ? "?" : intentClass.getSimpleName()) + ")]";
    }
}
