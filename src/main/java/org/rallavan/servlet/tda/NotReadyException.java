/*
 * A checked exception carrying no message or data of its own.
 */
package org.rallavan.servlet.tda;

@SuppressWarnings("serial")
public class NotReadyException extends Exception {
}
