// Stand-in for the host platform: one RPC call of a client: the interface's package id and the
// function it calls.
package com.garvozo.ignition.common.rpc;

public record RpcCall(String moduleId, String packageId, String function) {
}
