/*
 * Describes an entity's link to a bench as a storage key: a fixed table name, the entity id as the
 * hash key and the bench id as the range key.
 */
package org.rallavan.core.fl;

import org.rallavan.core.concepts.Bench;
import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.EntityLink;

public class EntityOnBench implements EntityLink {
	private final Bench bench;
	private final ZiId entityID;

	public EntityOnBench(Bench bench, ZiId entityID) {
		this.bench = bench;
		this.entityID = entityID;
	}

	public String table() {
		return "EntityBench";
	}

	public String hash() {
		return entityID.toString();
	}

	/**
	 * The bench's id is read through ziid() on each call, so it reflects whatever id the bench has
	 * when the key is built.
	 */
	public String range() {
		return bench.ziid().toString();
	}

}
