/*
 * Base for request handlers that each run one request in its own unit of work. The servlet layer
 * first feeds host, method and cookies into per-request fields. before then opens the unit and
 * checks the domain exists. It either reuses the userid cookie or asks the security store for a
 * new session and sets the cookie. uow and r are shared with subclasses between before and after.
 * after enacts the unit, sending the response or redirect on commit and a 400 on rollback.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.openid4java.consumer.ConsumerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Domain;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.IRandom;

public abstract class Security implements RequestProcessor, ProvideHostInfo, RequestMethod,
	RequestQueryAndPostParameters, CookieAware, RelationHandler {
	protected final IRandom random;
	protected final Logger logger;
	protected final ConsumerManager consumer;
	protected final TemplateEngine te;
	protected final RallavanCore core;
	protected final ThreadAwareTxManager txmanager;
	protected final SecurityStore securityStore;
	private ZiIdFactory factory;

	/**
	 * Per-request state: an instance holds one request's method, cookie, unit of work, relation
	 * and redirect.
	 */
	private String methodName;
	protected String userid;
	protected UnitOfWork uow;
	protected Relation r;
	private String wantRedir;
	protected String domain;

	public Security(IRandom random, ConsumerManager consumer, TxManager txmanager, RallavanCore core, SecurityStore securityStore, TemplateEngine te, ZiIdFactory factory) {
		this.logger = LoggerFactory.getLogger("Security");
		this.random = random;
		this.consumer = consumer;
		this.txmanager = (ThreadAwareTxManager)txmanager;
		this.core = core;
		this.securityStore =securityStore;
		this.te = te;
		this.factory = factory;
	}

	@Override
	public void provideHost(String name, int port) {
		logger.info("Request has come in on " + name + " and " + port);
		// Removes every "rallavan." from the host: "rallavan.example.com" gives the domain
		// "example.com".
		domain = name.replace("rallavan.", "");
	}

	@Override
	public void requestMethod(String methodName) {
		this.methodName = methodName;
	}

	protected boolean isGet() {
		return "GET".equals(methodName);
	}

	protected boolean isPost() {
		return "POST".equals(methodName);
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
	}

	@Override
	public String[] cookiesWanted() {
		return new String[] { "userid" };
	}

	@Override
	public void cookie(String name, String value) {
		if (name.equals("userid")) {
			this.userid = value;
			logger.info("cookie 'userid' has a value");
		}
	}

	protected void before(Responder resp) {
		try {
			// Every request gets a new unit of work
			uow = txmanager.newUnit();
			uow.trait(UOWHost.class, new UOWHost(domain));

			// A five-second timeout labelled with the unit id, request method and handler class
			// name.
			resp.setTimeout(uow.id() + " " + methodName + " " + this.getClass().getName(), 5, TimeUnit.SECONDS);
			
			r = uow.relation(this);
			// The domain is fetched by a unique id built from the stripped host, and
			// checkDomainExists runs once it is fetched.
			String did = factory.unique("rallavan", domain, "domain").toString();
			r.get("domain", did);
			r.load(resp);
			r.logic("checkDomainExists");

			logger.info("Handling " + methodName + " " + this.getClass().getName());
			logger.info("userid " + (userid == null ? "is not set" : "is set"));
			if (this.userid != null) {
				r.load("userid", this.userid);
				// needed_new records whether this request had to mint the session id.
				r.load("needed_new", false);
			} else {
				setNewUserId();
				r.load("needed_new", true);
			}
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public void checkDomainExists(UnitOfWork uow, @Slot("domain") Domain domain) {
		// Fails the unit of work instead of throwing, so the rollback path answers the request.
		if (domain == null)
			uow.fatalError(new RuntimeException("There is no domain " + this.domain));
	}

	public void setNewUserId() throws GLSException {
		securityStore.newSessionToken(uow, r);
		r.logic("applyUserIdCookie");
	}

	/**
	 * The cookie path "/" makes every path on the host send it back. Loading the id into userid
	 * makes later logic see it as if the cookie had arrived, while generated_userid marks it as
	 * new.
	 */
	public void applyUserIdCookie(Responder resp, Relation r, @Slot("new_userid") String userid) {
		logger.info("Created new session");
		resp.setCookie("userid", userid).setPath("/");
		r.load("userid", userid);
		r.load("generated_userid", userid);
	}

	protected void after() throws GLSException {
		r.whenCommitted("sendResponse");
		r.whenRolledBack("clearResponse");
		uow.enact();
		// Blocks until the unit finishes, then clears the thread's current unit so the next
		// request on this thread starts fresh.
		uow.waitForResult();
		txmanager.currentThreadUOW(null);
	}

	protected void redirectTo(String url) {
		wantRedir = url;
	}

	/**
	 * A URL set by redirectTo takes the place of a plain completion.
	 */
	public void sendResponse(Responder resp) throws IOException {
		if (wantRedir != null) {
			resp.redirectTo(wantRedir);
		} else
			resp.done();
	}
	
	public void clearResponse(Responder resp) throws IOException {
		resp.setStatus(400);
		resp.done();
	}

	protected void handleException(Responder resp, Exception ex) throws IOException {
		// I/O failures propagate unchanged; anything else becomes a 500 plain-text body naming the
		// handler class, and the thread's unit is cleared as in after.
		if (ex instanceof IOException)
			throw (IOException)ex;
		logger.error("Failure in " + this.getClass(), ex);
		resp.setStatus(500);
		resp.setContentType("text/plain");
		PrintWriter w = new PrintWriter(new BackwardsCompatibleBlockingWriter(resp));
		w.println("internal error in " + this.getClass().getSimpleName());
		w.flush();
		resp.done();
		txmanager.currentThreadUOW(null);
	}

	
	public void send405(Responder resp) {
		// Only sets the status; completing the response is left to the caller.
		resp.setStatus(405);
	}
}
