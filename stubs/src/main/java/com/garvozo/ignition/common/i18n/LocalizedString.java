package com.garvozo.ignition.common.i18n;

/**
 * Stand-in for the gateway SDK's translatable text (stubs/): the key of a text in the host's
 * bundles. The stand-in host has no bundles, so the key is the text.
 */
public class LocalizedString {
    private final String key;

    public LocalizedString(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
