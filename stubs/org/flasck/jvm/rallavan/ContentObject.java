// Stand-in for FLAS's ContentObject (the maker's FLAS runtime, not fetched): a stored blob with read and write URLs.
package org.flasck.jvm.rallavan;

import java.io.InputStream;

public interface ContentObject {
	String key();
	String url();
	String writeUrl();
	String asString();
	byte[] asByteArray();
	InputStream asStream();
}
