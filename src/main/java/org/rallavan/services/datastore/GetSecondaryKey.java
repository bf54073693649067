/*
 * Relation handler that looks up an entity through a secondary key. doGet builds the key from the
 * catalogue name and the URL-encoded field values, then fetches the key entry. determineOutcome
 * either schedules sendMissing or fetches the entity the entry points to and schedules sendValue.
 * Each reply goes to the DataHandler with a LoggingIdempotentHandler, followed by success.
 */
package org.rallavan.services.datastore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.core.concepts.SecondaryKeyEntry;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.jvm.LoggingIdempotentHandler;

public class GetSecondaryKey implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final String catalogueName;
	private final List<String> fields;
	private final DataHandler dh;

	public GetSecondaryKey(FLEvalContext cx, String catalogueName, List<String> fields, DataHandler dh) {
		this.cx = cx;
		this.catalogueName = catalogueName;
		this.fields = fields;
		this.dh = dh;
	}

	public void doGet(Relation r) throws GLSException {
		logger.info("get secondary key");
		// Key format is catalogueName/field1/field2. For catalogue "byName" and fields ["a b",
		// "c"] it becomes "byName/a+b/c", since URLEncoder turns a space into a plus sign and a
		// slash inside a field into %2F.
		String key = this.catalogueName;
		try {
			for (String s : fields) {
				// A null or empty field fails the request and returns before any fetch is
				// requested.
				if (s == null || s.length() == 0) {
					dh.failure(cx, "invalid key field");
					return;
				}
				key += "/" + URLEncoder.encode(s, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			dh.failure(cx, e.toString());
		}
		r.get("record", key);
		r.logic("determineOutcome");
	}

	public void determineOutcome(Relation r, @Slot("record") SecondaryKeyEntry ske) throws GLSException {
		// A missing entry is not an error here; it becomes a missing reply.
		if (ske == null) {
			r.logic("sendMissing");
		} else {
			// The second fetch follows the entry's pointsTo id into the "entity" slot that
			// sendValue reads.
			r.get("entity", ske.pointsTo().toString());
			r.logic("sendValue");
		}
	}
	
	public void sendMissing() {
		dh.missing(cx, new Object[] { new LoggingIdempotentHandler() });
		dh.success(cx);
	}

	public void sendValue(@Slot("entity") Object entity) {
		dh.value(cx, new Object[] {entity, new LoggingIdempotentHandler()});
		dh.success(cx);
	}
	
	public void sendFailure(TxError err) {
		dh.failure(cx, err.toString());
	}
}
