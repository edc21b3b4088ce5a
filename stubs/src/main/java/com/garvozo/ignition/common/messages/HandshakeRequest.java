// Stand-in for the host platform: what a client sends first: the version hash of its modules and
// its locale.
package com.garvozo.ignition.common.messages;

import java.util.Locale;

public record HandshakeRequest(long versionHash, Locale locale) {
}
