/*
 * A domain is an arena that also carries a domain name. The full constructor adds two benches
 * whose ids are derived from the domain id: "owner", holding the creating identity under the
 * derived persona, and an empty "public" bench.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.Persona;
import org.rallavan.intf.ZiId;

public class JVMDomain extends JVMArena implements Domain {

	public JVMDomain(FLEvalContext cx) {
		super(cx, "org.rallavan.Domain");
	}
		
	public JVMDomain(FLEvalContext cx, String name, ZiId myid, Identity identity, Persona derivedPersona) {
		super(cx, "org.rallavan.Domain");
		
		state.set("domainName", name);
		
		// Add the "owner" bench and "public" benches
		ZiIdURI domainId = (ZiIdURI) myid;
		// The domain id is retyped as a bench id with "owner" appended; the public bench id below
		// follows the same pattern.
		ZiId ownerBenchId = domainId.makeType("bench").append("owner");
		Bench owner = new JVMBench(cx, ownerBenchId, "owner");
		owner.addUser(identity, derivedPersona);
		// Going through addBench applies its duplicate-name check, which the distinct names
		// "owner" and "public" pass.
		this.addBench(owner);
		
		ZiId publicBenchId = domainId.makeType("bench").append("public");
		Bench publicBench = new JVMBench(cx, publicBenchId, "public");
		this.addBench(publicBench);
	}

	public String domainName() {
		return (String) state.get("domainName");
	}

}
