package org.rallavan.intf;

/** The signed-in user of a unit of work. */
public interface RallavanUOW {
	ZiId userIdentity();
}
