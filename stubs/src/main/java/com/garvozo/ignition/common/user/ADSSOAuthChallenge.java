// Stand-in for the host platform: a single sign-on challenge of a Windows domain user, who is
// already logged in to the operating system.
package com.garvozo.ignition.common.user;

import org.apache.commons.lang3.tuple.Pair;

public class ADSSOAuthChallenge extends AuthChallenge {
    private static final long serialVersionUID = 1L;

    public static final com.garvozo.ignition.common.config.Property<String> Domain =
        new com.garvozo.ignition.common.config.BasicProperty<>("Domain", String.class);

    public ADSSOAuthChallenge(String username, String domain) {
        super(username);
        set(User.Username, username);
        set(Domain, domain);
    }

    /** The logged-in user's name and domain, from the operating system's environment. */
    public static Pair<String, String> getSSOUsernameAndDomain() throws Exception {
        String user = System.getenv("USERNAME");
        String domain = System.getenv("USERDOMAIN");
        if (user == null || domain == null) {
            throw new Exception("No Windows domain login found.");
        }
        return Pair.of(user, domain);
    }
}
