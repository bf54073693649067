/*
 * Records that an identity sits on a bench under a given persona, both as a storage key (identity
 * id as hash, bench id as range) and as a wireable map of the three ids.
 */
package org.rallavan.core.fl;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.ziwsh.intf.Wireable;

public class IdentityOnBench implements EntityLink, Wireable {
	private final ZiId identityID;
	private final ZiId benchID;
	private final ZiId personaID;

	public IdentityOnBench(ZiId identityID, ZiId benchID, ZiId personaID) {
		this.identityID = identityID;
		this.benchID = benchID;
		this.personaID = personaID;
	}

	public String table() {
		return "IdentityBench";
	}

	public String hash() {
		return identityID.toString();
	}

	public String range() {
		return benchID.toString();
	}

	public Map<String, Object> fields() throws IOException {
		// A TreeMap keeps keys sorted, so the map always iterates bench, identity, persona,
		// whatever order they are put in.
		TreeMap<String, Object> ret = new TreeMap<>();
		// Each id is stored as its string form, so a null id throws NullPointerException here.
		ret.put("identity", identityID.toString());
		ret.put("bench", benchID.toString());
		ret.put("persona", personaID.toString());
		return ret;
	}

}
