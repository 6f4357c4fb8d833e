/*
 * Checked exception PollingConfigurationManager throws for an unknown configuration name.
 */
package net.nordarel.agent.polling_config;

public class PollingConfigError extends Exception {
    public PollingConfigError(String message) {
        super(message);
    }
}
