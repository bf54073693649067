package org.rallavan.common;

import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.range.SequenceNo;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.rallavan.ziwsh.intf.Param;

public class ZiIdURIFactory implements ZiIdFactory {
	private final SequenceNo sequence;

	public ZiIdURIFactory(@Param("ziidRangeProvider") ZiidRangeProvider ranges) {
		this.sequence = new SequenceNo(ranges);
	}

	@Override
	public ZiId simple(String type, String host, String kind, String name) {
		return ZiIdURI.fromString(type + "://" + host + "/" + kind + "/" + name);
	}

	@Override
	public ZiId unique(String type, String host, String kind) {
		return ZiIdURI.fromString(type + "://" + host + "/" + kind);
	}

	@Override
	public ZiId nextInSequence(String type, String host, String kind) {
		// The name is the next number the range provider gives for this type and kind.
		return simple(type, host, kind, sequence.next(type, kind));
	}
}
