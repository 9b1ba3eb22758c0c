package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the gateway host's license manager (stubs/). Every module id runs on the host's
 * trial, which ends {@link #TRIAL_PERIOD} after the host started. Nothing activates a license:
 * the host can only end a trial early.
 */
public class LicenseManager {
    public static final Duration TRIAL_PERIOD = Duration.ofHours(2);

    private final Instant trialEnd = Instant.now().plus(TRIAL_PERIOD);
    private final Map<String, LicenseState> states = new ConcurrentHashMap<>();
    private final Map<String, List<LicenseStateUpdateListener>> listeners = new ConcurrentHashMap<>();

    public LicenseState getLicenseState(String moduleId) {
        return states.computeIfAbsent(moduleId, id -> new LicenseState(trialEnd));
    }

    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        listeners.computeIfAbsent(moduleId, id -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        listeners.getOrDefault(moduleId, List.of()).remove(listener);
    }

    /**
     * Ends the trial of the module now, and tells the module's listeners.
     */
    public void expireTrial(String moduleId) {
        LicenseState expired = new LicenseState(Instant.now());
        states.put(moduleId, expired);
        for (LicenseStateUpdateListener listener : listeners.getOrDefault(moduleId, List.of())) {
            listener.licenseStateUpdated(new LicenseStateUpdateEvent(expired));
        }
    }
}
