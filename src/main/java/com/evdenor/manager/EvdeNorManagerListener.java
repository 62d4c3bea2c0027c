package com.evdenor.manager;

/**
 * Interface definition for a callback to be invoked by {@link EvdeNorManager}.
 */
public interface EvdeNorManagerListener {

    /**
     * Push.IO registration with ASID(s) is a success.
     */
    public void registrationWithASIDSucceeded(String[] currentRegisteredASIDs);

    /**
     * Push.IO registration with ASID(s) has failed.
     */
    public void registrationWithASIDFailedWithError(String[] errorRegisteringASIDs,
            Exception error, String errorType, int httpStatusCode);
}
