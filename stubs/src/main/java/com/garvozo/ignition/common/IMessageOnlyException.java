// Stand-in for the host platform: marks an exception whose message alone is shown to the user
// (without a stack trace).
package com.garvozo.ignition.common;

public interface IMessageOnlyException {
}
