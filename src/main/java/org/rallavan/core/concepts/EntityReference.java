/*
 * Declares something that yields a ZiId through refersTo(), and nothing more.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface EntityReference {
	ZiId refersTo();
}
