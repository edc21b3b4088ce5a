// Stand-in for the host platform: writes a WebAuthUserContext as encrypted text (AES-GCM, with a
// key from the gateway's instance token), so that only this gateway reads it back.
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedWebAuthUserContextGsonAdapter implements JsonSerializer<WebAuthUserContext>, JsonDeserializer<WebAuthUserContext> {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final GatewayContext context;

    public EncryptedWebAuthUserContextGsonAdapter(GatewayContext context) {
        this.context = context;
    }

    private SecretKeySpec key() throws GeneralSecurityException {
        UUID token = context.getInstanceToken();
        byte[] raw = ByteBuffer.allocate(16).putLong(token.getMostSignificantBits()).putLong(token.getLeastSignificantBits()).array();
        return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(raw), 16), "AES");
    }

    @Override
    public JsonElement serialize(WebAuthUserContext src, Type t, JsonSerializationContext c) {
        JsonObject o = new JsonObject();
        src.getIdp().ifPresent(idp -> o.addProperty("idp", idp));
        src.getUser().ifPresent(u -> o.add("user", c.serialize(u, WebAuthUser.class)));
        if (src.getSecurityLevels() != null) {
            o.add("securityLevels", c.serialize(src.getSecurityLevels(), SecurityLevelConfig.class));
        }
        JsonArray zones = new JsonArray();
        src.getSecurityZones().forEach(zones::add);
        o.add("securityZones", zones);
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(o.toString().getBytes(StandardCharsets.UTF_8));
            return new JsonPrimitive(Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt the user context", e);
        }
    }

    @Override
    public WebAuthUserContext deserialize(JsonElement json, Type t, JsonDeserializationContext c) {
        JsonObject o;
        try {
            byte[] all = Base64.getDecoder().decode(json.getAsString());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            byte[] plain = cipher.doFinal(all, 12, all.length - 12);
            o = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (GeneralSecurityException | IllegalArgumentException | IllegalStateException e) {
            throw new JsonParseException("Unable to decrypt the user context", e);
        }
        List<String> zones = new ArrayList<>();
        if (o.has("securityZones")) {
            o.getAsJsonArray("securityZones").forEach(e -> zones.add(e.getAsString()));
        }
        return new WebAuthUserContext(
            o.has("idp") ? o.get("idp").getAsString() : null,
            o.has("user") ? c.deserialize(o.get("user"), WebAuthUser.class) : null,
            o.has("securityLevels") ? c.deserialize(o.get("securityLevels"), SecurityLevelConfig.class) : null,
            zones);
    }
}
