// Stand-in for zinutils' IRandom (the maker's utility library, not fetched): the handlers only hold one.
package org.zinutils.utils;

public interface IRandom {
}
