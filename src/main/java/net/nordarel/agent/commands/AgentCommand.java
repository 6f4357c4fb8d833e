/*
 * Carries one discovery request and its answer in a single serializable message.
 * RemoteCommandExecutor reads the address and the candidate names, fills pollingConfig, and sends
 * the same object back keyed by id.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nordarel.agent.polling_config.PollingConfigStub;

/**
 * Asks the agent to discover the polling configuration that works for an address, out of the
 * named candidates or, with none named, all configured ones. The agent answers with the same
 * message, pollingConfig set to the one that works, or left null when none does.
 */
public class AgentCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String address;
    /**
     * The getter returns this live list, so senders fill in candidates through it.
     * RemoteCommandExecutor treats an empty list as a request to try every configured polling
     * configuration.
     */
    private final List<String> pollingConfigurations = new ArrayList<>();
    /**
     * The only mutable field, and it stays null until the executor answers. toString shows null as
     * "none works", even on a command that has not been answered yet.
     */
    private PollingConfigStub pollingConfig;

    public AgentCommand(long id, String address) {
        this.id = id;
        this.address = address;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getPollingConfigurations() {
        return pollingConfigurations;
    }

    public PollingConfigStub getPollingConfig() {
        return pollingConfig;
    }

    public void setPollingConfig(PollingConfigStub pollingConfig) {
        this.pollingConfig = pollingConfig;
    }

    @Override
    public String toString() {
        return "AgentCommand{id=" + id + ", address=" + address + ", candidates=" + pollingConfigurations
                + ", pollingConfig=" + (pollingConfig == null ? "none works" : pollingConfig) + '}';
    }
}
