// Stand-in for FLAS's Dispatcher (the maker's FLAS container, not fetched): this project only names the type.
package org.flasck.jvm.container;

public interface Dispatcher {
}
