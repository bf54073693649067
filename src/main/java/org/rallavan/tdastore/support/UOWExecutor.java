package org.rallavan.tdastore.support;

import java.util.concurrent.TimeUnit;

/** Runs the timed work of units of work: a unit that has not ended by its wait time fails. */
public interface UOWExecutor {
	void schedule(Runnable task, long delay, TimeUnit unit);
}
