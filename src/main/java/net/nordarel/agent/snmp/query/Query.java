/*
 * Base of queries; subclasses set the public type in their constructors.
 */
package net.nordarel.agent.snmp.query;

/**
 * An SNMP query; type is a PDU type code or SnmpQueryManager.WALK.
 */
public abstract class Query {
    public int type;
}
