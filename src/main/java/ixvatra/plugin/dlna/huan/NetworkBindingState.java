/*
 * Decides whether a network update is a real binding change. The first connected update that
 * matches the address and interface passed to initialize is absorbed, and later updates report
 * true only when the transport|interface|address key differs from the last one recorded.
 */
package ixvatra.plugin.dlna.huan;

import java.util.Objects;

/** Tracks whether network callbacks represent a runtime binding change. */
final class NetworkBindingState {
    private String initialAddress;
    private String initialInterface;
    private String binding;

    void initialize(String address, String interfaceName) {
        initialAddress = address;
        initialInterface = interfaceName;
    }

    boolean update(boolean connected, String transport, String address,
                   String interfaceName) {
        // A disconnect or an empty address clears both the initial values and the binding, so the
        // next connected update always reports true.
        if (!connected || address == null || address.isEmpty()) {
            initialAddress = null;
            binding = null;
            return false;
        }
        String next = transport + '|' + interfaceName + '|' + address;
        if (initialAddress != null) {
            boolean initial = initialAddress.equals(address)
                    && Objects.equals(initialInterface, interfaceName);
            initialAddress = null;
            if (initial) {
                binding = next;
                return false;
            }
        }
        if (next.equals(binding)) return false;
        binding = next;
        return true;
    }
}
