/*
 * Extends snmp4j's default UDP transport, created with address reuse enabled, and adds a method
 * that logs the socket's receive buffer, send buffer and timeout.
 */
package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.SocketException;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class WrappedUdpTransportMapping extends DefaultUdpTransportMapping {
    private final Logger log;

    WrappedUdpTransportMapping(UdpAddress udpAddress) throws IOException {
        super(udpAddress, true);
        log = LoggerFactory.getLogger(getClass().getName());
    }

    /**
     * Reads the inherited socket field; a SocketException from any of the getters goes to the
     * caller.
     */
    void reportSocketParameters() throws SocketException {
        log.info("  SNMP: socket receive buffer size: " +  socket.getReceiveBufferSize());
        log.info("  SNMP: socket send buffer size:    " + socket.getSendBufferSize());
        log.info("  SNMP: socket timeout:             " + socket.getSoTimeout());
    }
}
