// Stand-in for the host platform: the receiver of one kind of message on the gateway network.
package com.garvozo.metro.api;

public interface Intent<T, R> {
    /** The name that messages for this intent carry. */
    String getName();

    R receive(ServerId sourceServerAddr, T message) throws Exception;
}
