package com.mivorio.dev681525.app842056;

import java.util.EnumSet;

/**
 * What the player can do with the source it holds now: a live stream cannot seek.
 */
final class PlayerCapabilities {
    enum Capability { SEEK_TO }

    private final EnumSet<Capability> capabilities;

    PlayerCapabilities(EnumSet<Capability> capabilities) {
        this.capabilities = capabilities;
    }

    boolean has(Capability capability) {
        return capabilities.contains(capability);
    }
}
