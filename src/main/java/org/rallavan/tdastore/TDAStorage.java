package org.rallavan.tdastore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.rallavan.DataHandler;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.gls.UnitOfWork;

/** Where units of work read and write their records. */
public interface TDAStorage {
	ContentStorage getContentStore();

	/** Reads a copy of the record, bound to the unit; null if there is none. */
	void read(UnitOfWork uow, String id, Consumer<Object> whenRead, Consumer<Throwable> whenFailed);

	/** Writes the records (null deletes), creating those named in creates, records the links and commits; done gets null or the cause of the rollback. */
	void commit(UnitOfWork uow, Set<String> creates, Map<String, Object> writes, List<EntityLink> links, Consumer<Throwable> done);

	void rollback(UnitOfWork uow);

	/** Later commits that write the id send the handler the new value. */
	void subscribe(UnitOfWork uow, String id, DataHandler handler);
}
