package org.rallavan.paas.range;

import org.rallavan.tdastore.ZiidRangeProvider;

/** The next number of a sequence, as it appears in an id or key. */
public class SequenceNo {
	private final ZiidRangeProvider provider;

	public SequenceNo(ZiidRangeProvider provider) {
		this.provider = provider;
	}

	public String next(String type, String kind) {
		return Long.toString(provider.next(type, kind));
	}
}
