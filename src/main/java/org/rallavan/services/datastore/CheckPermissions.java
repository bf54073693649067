package org.rallavan.services.datastore;

import java.util.List;
import java.util.Map;

import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;

/** Fails the unit unless the user owns the entity or arena it changes: the record is owned by the user, or it is
 * the user's personal arena, or the user is on its owner bench.  A missing record is left to the change to report. */
public class CheckPermissions implements RelationHandler {
	private final UnitOfWork uow;
	private final ZiId user;
	private final String forId;

	public CheckPermissions(UnitOfWork uow, ZiId user, String forId) {
		this.uow = uow;
		this.user = user;
		this.forId = forId;
	}

	public void mayChange(@Slot("perms") FieldsContainerWrapper record, @Slot("user") Identity identity) {
		// A missing record passes; the change itself reports it.
		if (record == null)
			return;
		// The owner is compared as the user's URI string.
		if (record.get("_security") instanceof Map && user.toString().equals(((Map<?, ?>) record.get("_security")).get("ownedBy")))
			return;
		// A user may always change their own personal arena.
		if (identity != null && forId.equals(String.valueOf(identity.getPersonalArena())))
			return;
		Bench owners = record instanceof Arena ? ((Arena) record).bench("owner") : null;
		if (owners != null)
			for (Object m : (List<?>) ((FieldsContainerWrapper) owners).get("members"))
				if (user.toString().equals(((FieldsContainerWrapper) m).get("identity")))
					return;
		// Nothing matched, so the whole unit fails.
		uow.fatalError(new RuntimeException(user + " does not own " + forId));
	}
}
