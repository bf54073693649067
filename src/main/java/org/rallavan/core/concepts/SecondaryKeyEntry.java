/*
 * Declares a secondary key entry that yields the ZiId it points to.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface SecondaryKeyEntry {
	ZiId pointsTo();
}
