/*
 * Makes a Domain a kind of Arena, adding no members.
 */
package org.rallavan.core.concepts;

public interface Domain extends Arena {
}
