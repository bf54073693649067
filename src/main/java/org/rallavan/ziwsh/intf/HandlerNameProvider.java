/*
 * Declares no methods, so implementing it adds only the type.
 */
package org.rallavan.ziwsh.intf;

public interface HandlerNameProvider {
}
