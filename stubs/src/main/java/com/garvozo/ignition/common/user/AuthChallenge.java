// Stand-in for the host platform: what a user presents to log in: a set of properties (user
// name, password, ...). encrypt() hides the password for storage and transport, decrypt() brings it back;
// either way the password reads back (a thread may read it while another encrypts the challenge).
package com.garvozo.ignition.common.user;

public class AuthChallenge implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The password in its hidden (encrypted) form. */
    public static final com.garvozo.ignition.common.config.Property<String> PasswordEnc =
        new com.garvozo.ignition.common.config.BasicProperty<>("PasswordEnc", String.class);

    private final java.util.Map<String, java.io.Serializable> values = new java.util.LinkedHashMap<>();

    /** The property's value; the password also while it is hidden. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(com.garvozo.ignition.common.config.Property<T> property) {
        Object enc = values.get(PasswordEnc.getName());
        if (property.getName().equals(User.Password.getName()) && !values.containsKey(property.getName()) && enc != null) {
            return (T) reveal(enc);
        }
        return (T) values.get(property.getName());
    }

    public synchronized <T> void set(com.garvozo.ignition.common.config.Property<T> property, T value) {
        if (value == null) {
            values.remove(property.getName());
        } else {
            values.put(property.getName(), (java.io.Serializable) value);
        }
    }

    public synchronized boolean containsUsernameAndPassword() {
        return values.get(User.Username.getName()) != null
            && (values.get(User.Password.getName()) != null || values.get(PasswordEnc.getName()) != null);
    }

    /** Replaces the password by its hidden form. */
    public synchronized void encrypt() {
        Object pw = values.remove(User.Password.getName());
        if (pw != null) {
            values.put(PasswordEnc.getName(), java.util.Base64.getEncoder()
                .encodeToString(pw.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
    }

    /** Brings the password back from its hidden form. */
    public synchronized void decrypt() {
        Object enc = values.remove(PasswordEnc.getName());
        if (enc != null) {
            values.put(User.Password.getName(), reveal(enc));
        }
    }

    /** The password from its hidden form. */
    private static String reveal(Object enc) {
        return new String(java.util.Base64.getDecoder().decode(enc.toString()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The challenge as JSON: its class name and its values (the password hidden). */
    public synchronized String toJSON() {
        com.garvozo.ignition.common.gson.JsonObject o = new com.garvozo.ignition.common.gson.JsonObject();
        o.addProperty("type", getClass().getName());
        if (actor != null) {
            o.addProperty("actor", actor);
        }
        com.garvozo.ignition.common.gson.JsonObject v = new com.garvozo.ignition.common.gson.JsonObject();
        for (java.util.Map.Entry<String, java.io.Serializable> e : values.entrySet()) {
            String value = e.getValue().toString();
            if (e.getKey().equals(User.Password.getName())) {
                v.addProperty(PasswordEnc.getName(), java.util.Base64.getEncoder()
                    .encodeToString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            } else {
                v.addProperty(e.getKey(), value);
            }
        }
        o.add("values", v);
        return o.toString();
    }

    private String actor;

    public AuthChallenge() {
    }

    /** @param actor the name of the user making the challenge */
    protected AuthChallenge(String actor) {
        this.actor = actor;
    }

    /** The name of the user making the challenge. */
    public String getActor() {
        return actor;
    }

    protected void setActor(String actor) {
        this.actor = actor;
    }
}
