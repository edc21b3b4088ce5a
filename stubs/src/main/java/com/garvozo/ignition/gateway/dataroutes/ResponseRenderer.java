// Stand-in for the host platform: turns what a route handler returned into the response text.
package com.garvozo.ignition.gateway.dataroutes;

@FunctionalInterface
public interface ResponseRenderer {
    String render(Object value) throws Exception;
}
