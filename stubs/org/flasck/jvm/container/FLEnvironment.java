// Stand-in for FLAS's FLEnvironment (the maker's FLAS container, not fetched): where FLAS code finds its classes.
package org.flasck.jvm.container;

public interface FLEnvironment {
	ClassLoader getLoader();
}
