/*
 * Relation handler that records a secondary key for an entity. doPut checks that the catalogue in
 * the "catalogue" slot exists and declares as many fields as were supplied. It builds the key from
 * the catalogue name and the URL-encoded field values, then upserts an entry pointing at the
 * entity's id. sendSuccess reports to the IdempotentHandler.
 */
package org.rallavan.services.datastore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.core.concepts.SecondaryKey;
import org.rallavan.core.fl.JVMSecondaryKeyEntry;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class PutSecondaryKey implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final String catalogueName;
	private final List<String> fields;
	private final JVMFieldsContainerWrapper entity;
	private final IdempotentHandler ih;

	public PutSecondaryKey(FLEvalContext cx, String catalogueName, List<String> fields, JVMFieldsContainerWrapper entity, IdempotentHandler ih) {
		this.cx = cx;
		this.catalogueName = catalogueName;
		this.fields = fields;
		this.entity = entity;
		this.ih = ih;
	}

	public void doPut(Relation r, @Slot("catalogue") SecondaryKey catalogue) {
		logger.info("put secondary key into " + catalogue);
		if (catalogue == null) {
			ih.failure(cx, "there is no catalogue " + catalogueName);
			return;
		}
		// Only the field count is compared, not the names: a catalogue declared over two fields
		// rejects a put with one or three values.
		if (catalogue.fields() == null || catalogue.fields().size() != fields.size()) {
			ih.failure(cx, "invalid number of fields (" + fields.size() + ") in put(" + catalogueName + ":" + (catalogue.fields()==null?"null":catalogue.fields().size()) + ")");
			return;
		}
		// Built the same way as in GetSecondaryKey, so a put and a later get with equal values
		// address the same key string.
		String key = this.catalogueName;
		
		try {
			for (String s : fields) {
				if (s == null || s.length() == 0) {
					ih.failure(cx, "invalid key field");
					return;
				}
				key += "/" + URLEncoder.encode(s, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			ih.failure(cx, e.toString());
		}
		// Upsert means a second put under the same key replaces the entry, now pointing at this
		// entity's id.
		r.upsert(key, new JVMSecondaryKeyEntry(cx, entity.id()));
	}
	
	public void sendSuccess() {
		ih.success(cx);
	}

}
