/*
 * Holds a flag and an insertion-ordered set of IP strings for DLNA discovery. Every method locks
 * the instance, and getAllowedIps returns a copy, so callers can iterate it without the lock while
 * other threads change the set.
 */
package ixvatra.plugin.dlna.huan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Thread-safe DLNA discovery allow-list.
 */
final class DlnaDiscoveryWhitelist {
    private final Set<String> allowedIps = new LinkedHashSet<>();

    private boolean enabled;

    DlnaDiscoveryWhitelist(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized boolean isEnabled() {
        return enabled;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized boolean addAllowedIp(String ip) {
        // Returns false for a duplicate and leaves the set unchanged.
        return allowedIps.add(ip);
    }

    synchronized boolean removeAllowedIp(String ip) {
        // Returns false if the IP was not present.
        return allowedIps.remove(ip);
    }

    synchronized List<String> getAllowedIps() {
        return new ArrayList<>(allowedIps);
    }
}
