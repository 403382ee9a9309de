// Stand-in for Remote Config's real-time update (Google's servers are not here; none arrives).
package com.google.firebase.remoteconfig;

import java.util.Set;

/** The keys changed by a real-time update. */
public abstract class ConfigUpdate {

    public abstract Set<String> getUpdatedKeys();
}
