/*
 * Round-trips a FallbackCacheUpdateMessage through FallbackCacheMsgSerializer to protobuf bytes
 * and back. The serializer is given a chain of user serializers for the authenticated user inside
 * the message. The test then checks the password hash, the username, the id, the roles, the
 * contact info and the authentication time on the parsed copy.
 */
package com.garvozo.vision.gan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.gateway.auth.FallbackCacheUpdateMessage;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.gan.protoserializers.user.AuthenticatedUserSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.user.BasicAuthenticatedUserSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.user.BasicUserSerializer;
import com.garvozo.vision.protocolbuffers.FallbackCacheUpdateMsgProto.FallbackCacheUpdateMsgPB;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class FallbackCacheMsgSerializerTest {
    @Test
    void theUserAndPasswordHashAreKeptThroughTheProtobufBytes() throws Exception {
        // The username is set separately through User.Username, and the round trip must keep it.
        BasicUser user = new BasicUser("default", 42L, List.of("Operator", "Admin"), List.of(new ContactInfo("email", "a@example.com")));
        user.set(User.Username, "alice");
        // The timestamp carries 123 ms, so the round trip must keep millisecond precision.
        Date authenticated = new Date(1_700_000_000_123L);
        FallbackCacheUpdateMessage message = new FallbackCacheUpdateMessage(new BasicAuthenticatedUser(user, authenticated), "salt:hash");

        FallbackCacheMsgSerializer serializer = new FallbackCacheMsgSerializer(
            new AuthenticatedUserSerializer(new BasicAuthenticatedUserSerializer(new BasicUserSerializer())));
        byte[] bytes = serializer.toProtobufMessage(message).toByteArray();
        // Parses with the parser of the serializer's own message type, as a receiver of the bytes
        // would.
        FallbackCacheUpdateMessage back = serializer.fromProtobufMessage(
            serializer.getProtoMsgInstance().getParserForType().parseFrom(bytes));

        assertEquals("salt:hash", back.hashedPass());
        AuthenticatedUser u = back.user();
        assertEquals("alice", u.getUsername());
        assertEquals(42L, u.getId());
        // List.copyOf makes the comparison independent of the collection type returned, while
        // still checking order.
        assertEquals(List.of("Operator", "Admin"), List.copyOf(u.getRoles()));
        assertEquals(List.of(new ContactInfo("email", "a@example.com")), List.copyOf(u.getContactInfo()));
        assertEquals(authenticated, u.getAuthenticationTimestamp());
        // The serializer's message instance must be FallbackCacheUpdateMsgPB.
        assertEquals(FallbackCacheUpdateMsgPB.class, serializer.getProtoMsgInstance().getClass());
    }
}
