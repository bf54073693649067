package org.rallavan.ziwsh.intf;

import java.io.IOException;
import java.util.Map;

/** An object that travels over the wire as its fields. */
public interface Wireable {
	Map<String, Object> fields() throws IOException;
}
