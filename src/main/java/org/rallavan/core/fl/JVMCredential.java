/*
 * Credential kept in a fields container, holding a name and the ZiId of the identity it belongs
 * to.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;
import org.zinutils.exceptions.InvalidUsageException;

public class JVMCredential extends JVMFieldsContainerWrapper implements Credential {
	public static final Logger logger = LoggerFactory.getLogger("Rallavan");

	public JVMCredential(FLEvalContext cx) {
		super(cx, "_rallavan.Credental");
	}

	public String getName() {
		return (String) get("name");
	}

	@Override
	public void setIdentity(Identity id) {
		// Logs before checking, so a rejected identity still shows up in the log.
		logger.info("Setting identity for credential " + this.id() + " to be " + id);
		if (id.ziid() == null)
			throw new InvalidUsageException("Cannot set identity to null");
		// Stores the ZiId object itself rather than its string, which is why identity() can cast
		// it straight back.
		this.set("identity", id.ziid());
	}
	
	public ZiId identity() {
		return (ZiId) this.get("identity");
	}

	public void setName(String cred) {
		this.set("name", cred);
	}
	
	@Override
	public String toString() {
		// Name and identity may both be unset here; string concatenation then prints "null" for
		// them.
		return "Credential[" + this.id() + ": " + getName() + " " + identity() + "]";
	}
}
