package org.rallavan.common;

import java.net.URI;
import java.net.URISyntaxException;

import org.rallavan.intf.ZiId;
import org.zinutils.exceptions.WrappedException;

/** An id as a URI of the form TYPE://HOST/KIND/NAME. */
public class ZiIdURI implements ZiId {
	private final URI uri;

	private ZiIdURI(URI uri) {
		this.uri = uri;
	}

	public static ZiIdURI fromString(String id) {
		if (id == null)
			return null;
		return new ZiIdURI(URI.create(id));
	}

	/** The same id under another type. */
	public ZiIdURI makeType(String type) {
		return with(type, uri.getPath());
	}

	/** This id with one more path segment. */
	public ZiIdURI append(String segment) {
		return with(uri.getScheme(), uri.getPath() + "/" + segment);
	}

	private ZiIdURI with(String type, String path) {
		try {
			return new ZiIdURI(new URI(type, uri.getAuthority(), path, null, null));
		} catch (URISyntaxException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	/** The path of the id, which is unique within its type and host. */
	public String unique() {
		return uri.getPath();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ZiIdURI && uri.equals(((ZiIdURI) obj).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
