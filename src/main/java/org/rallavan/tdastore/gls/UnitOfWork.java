package org.rallavan.tdastore.gls;

import java.util.concurrent.TimeUnit;

import org.rallavan.ziwsh.intf.EvalContext;

/** One transaction: relations whose logic runs as their slots are filled, committed or rolled back as a whole. */
public interface UnitOfWork extends EvalContext {
	String id();
	Relation relation(RelationHandler handler);
	<T> T trait(Class<T> cls);
	<T> void trait(Class<T> cls, T value);
	void makeReady(Relation r);
	void enact();
	void waitForResult();
	void setWaitTime(long n, TimeUnit unit);
	void fatalError(Throwable t);
	void block();
}
