/*
 * Declares a marker interface that has no methods at all.
 */
package org.rallavan.core.concepts;

public interface PersonaReference {
}
