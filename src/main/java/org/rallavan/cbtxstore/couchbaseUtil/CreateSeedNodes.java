/*
 * Turns a connection string into either the plain string or an ordered set of Couchbase seed
 * nodes, then connects a Cluster with the given environment and credentials using whichever form
 * parseConnString returned. Entries are split on ';' and each is a bare host or 'host:kv.manager'
 * with comma-separated port pairs.
 */
package org.rallavan.cbtxstore.couchbaseUtil;

import com.couchbase.client.core.env.SeedNode;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.env.ClusterEnvironment;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSeedNodes {
    public final static Logger logger = LoggerFactory.getLogger("CouchbaseTx");

    public static Cluster create(ClusterEnvironment env, String connString, String user, String pwd) {
        Object parsed = parseConnString(connString);
        ClusterOptions opts = ClusterOptions.clusterOptions(user, pwd).environment(env);
        logger.info("connString = " + connString + " parsed = " + parsed);
        if (parsed instanceof String)
            return Cluster.connect((String) parsed, opts);
        else {
            @SuppressWarnings("unchecked")
            Set<SeedNode> nodes = (Set<SeedNode>) parsed;
            System.out.println("nodes = " + nodes);
            return Cluster.connect(nodes, opts);
        }
    }

    /**
     * Returns a String only for a single entry with no colon, otherwise a LinkedHashSet in written
     * order; e.g. "a:11210.8091,11211.8092;b" yields a with KV port 11210 and manager port 8091, a
     * with 11211 and 8092, then b with default ports.
     */
    public static Object parseConnString(String connString) {
        String[] multi = connString.split(";");
        Set<SeedNode> ret = new LinkedHashSet<SeedNode>();
        for (String s : multi) {
            String[] hostAndPorts = s.split(":");
            if (hostAndPorts.length == 1) {
                if (multi.length == 1)
                    return s;
                else
                    ret.add(SeedNode.create(s));
            } else {
                String[] portPairs = hostAndPorts[1].split(",");
                for (String portPair : portPairs) {
                    String[] ports = portPair.split("\\.");
                    // A pair without a dot throws ArrayIndexOutOfBoundsException and a non-numeric
                    // port throws NumberFormatException.
                    ret.add(SeedNode.create(hostAndPorts[0], Optional.of(Integer.parseInt(ports[0])), Optional.of(Integer.parseInt(ports[1]))));
                }
            }
        }
        return ret;
    }
}
