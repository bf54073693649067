/*
 * Renders FreeMarker templates straight into a response. Templates are loaded from S3 when the
 * configured path starts with s3:, and otherwise from a directory. sendResource then writes a 200
 * text/html page from the named template and the given map.
 */
package org.rallavan.servlet;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;

public class FreemarkerTemplatingEngine implements TemplateEngine {
	private static final Logger logger = LoggerFactory.getLogger("FreeMarker");
	private final Configuration cfg;

	public FreemarkerTemplatingEngine(@Param("root") File rootdir, @Param("templateDir") String path) throws IOException {
		this.cfg = new Configuration(Configuration.VERSION_2_3_23);
		logger.info("Loading templates from " + path);
		if (path.startsWith("s3:"))
			cfg.setTemplateLoader(new S3TemplateLoader(path));
		else {
			File from = new File(path);
			// A path that does not exist as given is resolved against the root directory; for
			// example, templates becomes rootdir/templates.
			if (!from.exists() && rootdir != null)
				from = new File(rootdir, path);
			cfg.setDirectoryForTemplateLoading(from);
		}
		cfg.setDefaultEncoding("UTF-8");
	}

	@Override
	public void sendResource(Responder resp, String templateName, Map<String, Object> dict) throws IOException, TemplateException {
		// Status and content type are set before rendering, so a template error surfaces after the
		// 200 status has already been chosen.
		resp.setStatus(200);
		resp.setContentType("text/html");
		Template template = cfg.getTemplate(templateName);
		template.process(dict, new BackwardsCompatibleBlockingWriter(resp));
	}

}
