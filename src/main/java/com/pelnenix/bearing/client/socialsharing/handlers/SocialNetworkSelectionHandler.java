package com.pelnenix.bearing.client.socialsharing.handlers;

import java.util.ArrayList;
import java.util.List;

/**
 * The social networks a share goes to, by name (e.g. "COMPASS"), each once, in the order chosen.
 */
public class SocialNetworkSelectionHandler {

    private final List<String> networks = new ArrayList<String>();

    public void addNetwork(String network) {
        // Null and a name already chosen are ignored, so a name keeps the place of its first
        // choice.
        if (network != null && !networks.contains(network)) {
            networks.add(network);
        }
    }

    public List<String> getNetworks() {
        // A copy, so changes to the returned list never reach the selection.
        return new ArrayList<String>(networks);
    }
}
