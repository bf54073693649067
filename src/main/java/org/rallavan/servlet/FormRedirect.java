/*
 * Test helper that parses an HTML form, taking the first action attribute as the URL and each
 * name/value pair whose name matches openid as a field, then offers JUnit assertions on them.
 */
package org.rallavan.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Assert;

/**
 * Parses the action and the openid fields out of the HTML of a form, <br/>
 * so that tests can make assertions about them.
 *
 */
public class FormRedirect {
	private final String url;
	private final List<NameValuePair> args;

	private FormRedirect(String action, List<NameValuePair> args) {
		this.url = action;
		this.args = args;
	}
	
	public static FormRedirect parse(String html) {
		String action = extractAction(html);
		System.out.println(action);
		Matcher fm = extractFields(html);
		List<NameValuePair> args = new ArrayList<NameValuePair>();
		while (fm.find()) {
			args.add(new BasicNameValuePair(fm.group(1), fm.group(2)));
		}
		// A form with no openid fields is treated as an error rather than as an empty list.
		if (args.isEmpty())
			throw new RuntimeException("Could not find any form fields in html");
		return new FormRedirect(action, args);
	}

	private static String extractAction(String html) {
		Pattern p = Pattern.compile("action=\"([^\"]*)\"");
		Matcher m = p.matcher(html);
		if (!m.find())
			throw new RuntimeException("Could not find form 'action' in html");
		return m.group(1);
	}
	
	private static Matcher extractFields(String html) {
		// The name and value attributes must appear in that order, separated by exactly one space.
		Pattern p = Pattern.compile("name=\"(openid.[^\"]*)\" value=\"([^\"]*)\"");
		return p.matcher(html);
	}

	public void assertURL(String expected) {
		Assert.assertEquals(expected, url);
	}
	
	public void assertFieldCount(int cnt) {
		Assert.assertEquals(cnt, args.size());
	}

	/**
	 * Only the first field with the given name is checked; later duplicates are ignored.
	 */
	public void assertField(String name, String expected) {
		for (NameValuePair x : args) {
			if (x.getName().equals(name)) {
				Assert.assertEquals("incorrect value for " + name, expected, x.getValue());
				return;
			}
		}
		Assert.fail("there is no field " + name);
	}
}
