/*
 * Declares a secondary key as a list of field names.
 */
package org.rallavan.core.concepts;

import java.util.List;

public interface SecondaryKey {
	List<String> fields();
}
