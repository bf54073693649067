/*
 * Renders a named template with a value map into a Responder, throwing I/O or FreeMarker errors.
 */
package org.rallavan.interfaces;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import org.rallavan.servlet.tda.Responder;

public interface TemplateEngine {
	void sendResource(Responder resp, String templateName, Map<String, Object> dict) throws IOException, TemplateException;
}
