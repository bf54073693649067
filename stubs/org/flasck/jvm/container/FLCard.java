// Stand-in for FLAS's FLCard (the maker's FLAS container, not fetched): this project only names the type.
package org.flasck.jvm.container;

public interface FLCard {
}
