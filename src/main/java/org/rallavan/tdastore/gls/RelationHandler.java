package org.rallavan.tdastore.gls;

/** An object whose public methods a relation runs as its logic and handlers. */
public interface RelationHandler {
}
