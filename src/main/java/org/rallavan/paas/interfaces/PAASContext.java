/*
 * Gives access to the ContentStorage used for content objects.
 */
package org.rallavan.paas.interfaces;

public interface PAASContext {
	ContentStorage getContentStore();
}
