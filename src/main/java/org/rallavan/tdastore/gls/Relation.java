/*
 * Declares what a handler's relation does in a unit of work. It fills named slots directly or by
 * loading ids, runs named logic methods and registers commit and rollback callbacks. It also
 * queues creates, updates, upserts, deletes, links and subscriptions, and marks itself ready.
 */
package org.rallavan.tdastore.gls;

import java.util.List;

import org.rallavan.DataHandler;
import org.rallavan.paas.interfaces.EntityLink;

/** The slots, logic and writes of one handler within a unit of work. */
public interface Relation {
	UnitOfWork unit();
	void load(String slot, Object value);
	void load(Object value);
	void background(String slot);
	void get(String slot, String id);
	void getList(String slot, List<String> ids);
	void logic(String method) throws GLSException;
	void whenCommitted(String method);
	void whenRolledBack(String method);
	void create(String id, Object obj);
	void update(String id, Object obj);
	void upsert(String id, Object obj);
	void delete(String id);
	void link(EntityLink link);
	void subscribe(String id, DataHandler handler);
	void makeReady();
}
