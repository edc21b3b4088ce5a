// Stand-in for the host platform: the security zones, each a rule on the traits of a request.
package com.garvozo.ignition.gateway.authentication.securityzones;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

public class SecurityZoneManager {
    private final Map<String, Predicate<IdentityTraits>> zones = new ConcurrentSkipListMap<>();

    public void addZone(String name, Predicate<IdentityTraits> rule) {
        zones.put(name, rule);
    }

    public void removeZone(String name) {
        zones.remove(name);
    }

    /** The names of the zones whose rule the traits meet, by name. */
    public List<String> getZonesFor(IdentityTraits traits) {
        return zones.entrySet().stream().filter(e -> e.getValue().test(traits)).map(Map.Entry::getKey).toList();
    }
}
