package org.rallavan.tdastore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Hands out the numbers of each sequence; no number is handed out twice in a run. */
public class ZiidRangeProvider {
	private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();

	public long next(String type, String kind) {
		return sequences.computeIfAbsent(type + "/" + kind, k -> new AtomicLong()).incrementAndGet();
	}
}
