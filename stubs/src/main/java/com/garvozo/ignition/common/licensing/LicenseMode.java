package com.garvozo.ignition.common.licensing;

/**
 * Stand-in for the gateway SDK's license modes (stubs/). The stand-in host runs every module on
 * its trial, and has no other mode.
 */
public enum LicenseMode {
    Trial
}
