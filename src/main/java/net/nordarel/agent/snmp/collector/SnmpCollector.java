/*
 * Turns an address and a polling configuration into one SNMP4J target, made once in the
 * constructor, and sends queries to it through the SnmpQueryManager. submit leaves the answer to
 * the caller's callback. execute waits for the answer with its own listener and returns the
 * values. When the address cannot be parsed the target is null, and the setters and execute then
 * do nothing.
 */
package net.nordarel.agent.snmp.collector;

import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.MonitorSnmpQueryCallback;
import net.nordarel.agent.snmp.response_listener.SnmpGetResponseListener;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Sends SNMP queries to one address with one polling configuration: a CommunityTarget for SNMP
 * v1 and v2c, a UserTarget for v3.
 */
public class SnmpCollector {
    private final SnmpQueryManager snmp;
    private final PollingConfiguration pc;
    private final Target target;

    public SnmpCollector(SnmpQueryManager snmp, String address, PollingConfiguration pc) {
        this.snmp = snmp;
        this.pc = pc;
        this.target = makeTarget(address, pc);
    }

    private static Target makeTarget(String address, PollingConfiguration pc) {
        Address addr = GenericAddress.parse("udp:" + address + (address.contains("/") ? "" : "/161"));
        if (addr == null) {
            return null;
        }
        Target t;
        if (pc.getVersion() == 3) {
            OctetString user = new OctetString(pc.getUser());
            // Protocol names match ignoring case. Any other value, the empty string included,
            // means no authentication, and the same holds for privacy below.
            OID auth = "MD5".equalsIgnoreCase(pc.getAuth()) ? AuthMD5.ID : "SHA".equalsIgnoreCase(pc.getAuth()) ? AuthSHA.ID : null;
            OID priv = "DES".equalsIgnoreCase(pc.getPriv()) ? PrivDES.ID : "AES".equalsIgnoreCase(pc.getPriv()) ? PrivAES128.ID : null;
            USM usm = (USM) SecurityModels.getInstance().getSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
            // The user is added to the process-wide USM, and a passphrase is passed only when its
            // protocol was chosen.
            usm.addUser(user, new UsmUser(user, auth, auth == null ? null : new OctetString(pc.getPassword()),
                    priv, priv == null ? null : new OctetString(pc.getPrivPassword())));
            UserTarget ut = new UserTarget();
            ut.setSecurityName(user);
            // The level follows the protocols: no auth gives NOAUTH_NOPRIV even if a privacy
            // protocol is set, auth alone gives AUTH_NOPRIV, and both give AUTH_PRIV.
            ut.setSecurityLevel(auth == null ? SecurityLevel.NOAUTH_NOPRIV : priv == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV);
            ut.setVersion(SnmpConstants.version3);
            t = ut;
        } else {
            CommunityTarget ct = new CommunityTarget();
            // Version 1 gives SNMPv1; every other version that is not 3 gives v2c.
            ct.setVersion(pc.getVersion() == 1 ? SnmpConstants.version1 : SnmpConstants.version2c);
            t = ct;
        }
        t.setAddress(addr);
        return t;
    }

    public void setRetries(int retries) {
        if (target != null) {
            target.setRetries(retries);
        }
    }

    public void setTimeout(long timeoutMs) {
        if (target != null) {
            target.setTimeout(timeoutMs);
        }
    }

    public Target getTarget() {
        return target;
    }

    public PollingConfiguration getPollingConfiguration() {
        return pc;
    }

    /**
     * Sends the query without waiting; the callback gets the answer.
     */
    public void submit(GetQuery query, MonitorSnmpQueryCallback callback) {
        snmp.run(pc, target, query, callback);
    }

    /**
     * Sends the query and waits for the answer: each OID with its value, or with
     * SnmpQueryManager.timeout when none came. Empty when there is no target.
     */
    public Map<OID, Variable> execute(GetQuery query) {
        Map<OID, Variable> results = new TreeMap<>();
        if (target == null) {
            return results;
        }
        SnmpGetResponseListener listener = new SnmpGetResponseListener(pc);
        // The interceptor may run on another thread, so the map is filled and later copied under
        // its lock.
        listener.addInterceptor(r -> {
            synchronized (results) {
                results.putAll(r);
            }
            return null;
        });
        snmp.run(pc, target, query, listener);
        try {
            // Waits at most one timeout per try plus a second: with a timeout of 1500 ms and 2
            // retries that is 1500 × 3 + 1000 = 5500 ms. After an interrupt the flag is set again,
            // and whatever arrived so far is returned.
            listener.waitForCompletion(target.getTimeout() * (target.getRetries() + 1) + 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (results) {
            return new TreeMap<>(results);
        }
    }
}
