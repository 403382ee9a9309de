/*
 * Event carrying changed remote config keys, or null after a full fetch.
 */
package app.ads;

import java.util.Set;

public class ConfigUpdateEvent {
    public final Set updatedKeys;

    public ConfigUpdateEvent(Set updatedKeys) {
        this.updatedKeys = updatedKeys;
    }
}
