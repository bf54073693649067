package org.rallavan.intf;

/** An id; its toString() is its URI. */
public interface ZiId {
}
