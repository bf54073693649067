package org.rallavan.tdastore.support;

import java.util.concurrent.atomic.AtomicLong;

import org.rallavan.tdastore.gls.UnitOfWork;

/** Names the units of a TxManager and remembers the unit that each thread works in. */
public abstract class TxManagerThreading implements ThreadAwareTxManager {
	private final String name;
	private final int n;
	private final AtomicLong count = new AtomicLong();
	private final ThreadLocal<UnitOfWork> current = new ThreadLocal<>();

	protected TxManagerThreading(String name, int n) {
		this.name = name;
		this.n = n;
	}

	protected String nextId() {
		return name + n + "-" + count.incrementAndGet();
	}

	@Override
	public void currentThreadUOW(UnitOfWork uow) {
		if (uow == null)
			current.remove();
		else
			current.set(uow);
	}
}
