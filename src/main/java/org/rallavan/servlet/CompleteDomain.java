package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.PendingDomain;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.FileUtils;

/** This is the second part of the domain completion handler.  It takes a request to create a
 * domain, looks up the outstanding pending request and, if validated, will then do the actual
 * domain creation.
 */
public class CompleteDomain implements RequestProcessor, ProvideHostInfo, RequestMethod, RequestQueryAndPostParameters, RelationHandler {
	protected final Logger logger = LoggerFactory.getLogger("Security");
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	private final DataStore ds;
	private final RallavanCore core;
	/**
	 * Port added to the well-known token URL; -1 means no port suffix.
	 */
	private final int port;
	private final TemplateEngine te;
	private String rallavanDomain;
	private String method;
	private String pendingid;
	/**
	 * Set by createDomain when the tokens match, and cleared by sendReply if the transaction
	 * reports an error.
	 */
	boolean success = false;
	private String domain;
	private String userid;


	public CompleteDomain(@Param("txmanager") TxManager txmanager, @Param("idfactory") ZiIdFactory factory, @Param("core") RallavanCore core, @Param("datastore") DataStore ds, @Param("prefixPort") int port, @Param("templateEngine") TemplateEngine te) {
		this.txmanager = txmanager;
		this.factory = factory;
		this.core = core;
		this.ds = ds;
		this.port = port;
		this.te = te;
	}
	
	@Override
	public TxManager getTxManager() {
		return txmanager;
	}
	
	public ZiIdFactory getFactory() {
		return factory;
	}

	@Override
	public void provideHost(String name, int port) {
		this.rallavanDomain = name;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if ("pending".equals(name)) {
			this.pendingid = value;
		}
	}

	@Override
	public void process(Responder resp) throws Exception {
		// Only GET completes a domain; any other method gets a 405 with no body.
		switch (method) {
		case "GET":
			completeDomain(resp);
			break;
		default:
			resp.setStatus(405);
		}
	}
	
	public void completeDomain(Responder resp) throws Exception {
		logger.info("attempting to complete domain " + rallavanDomain);
		// The domain comes from the host name, not from a parameter, so the request must arrive at
		// the rallavan.-prefixed host.
		if (rallavanDomain == null || !rallavanDomain.startsWith("rallavan.")) {
			resp.setStatus(400);
			resp.write("cannot create a domain if the server host does not start rallavan.", null);
			return;
		}
		if (pendingid == null) {
			resp.setStatus(400);
			resp.write("must specify a value for the pending creation", null);
			return;
		}
		UnitOfWork uow = txmanager.newUnit();

		// String.replace removes every occurrence of the prefix, so rallavan.example.org becomes
		// example.org.
		domain = rallavanDomain.replace("rallavan.", "");
		uow.trait(UOWHost.class, new UOWHost(domain));
		resp.setTimeout(uow+ " createDomain", 5, TimeUnit.SECONDS);
		Relation r = uow.relation(this);
		r.load("domain", domain);
		r.load(resp);
		// CreateDomain hands out only the last segment of the pending id, so the full id is
		// rebuilt here from the domain and that segment before the record is fetched into the
		// pending slot.
		String pid = factory.simple("pending", domain, "domain", pendingid).toString();
		r.get("pending", pid);
		// createDomain also needs the wktoken slot, which is loaded only after the HTTP fetch
		// below, once the unit has been enacted.
		r.logic("createDomain");
		r.background("wktoken");
		uow.enact();

		// fetch the token published by the domain itself so it can be checked against the pending request
		String wktoken = null;
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			String pt = "";
			if (port != -1)
				pt = ":" + port;
			String getUrl = "https://" + domain + pt + "/.well-known/rallavan-key";
			logger.info("Attempting to GET " + getUrl);
			HttpGet get = new HttpGet(getUrl);
			HttpResponse cliresp = client.execute(get);
			if (cliresp != null && cliresp.getEntity() != null) {
				wktoken = new String(FileUtils.readAllStream(cliresp.getEntity().getContent()), "UTF-8");
			}
			logger.info("Have token " + wktoken);
		} catch (Exception ex) {
			logger.error("failed to retrieve token from " + domain, ex);
		}
		r.load("wktoken", wktoken);
		// sendReply is registered for both commit and rollback, so a page is rendered either way;
		// waitForResult then blocks until the unit finishes.
		r.whenCommitted("sendReply");
		r.whenRolledBack("sendReply");
		uow.waitForResult();
	}
	
	public void createDomain(UnitOfWork uow, Relation r, Responder resp, @Slot("pending") PendingDomain pd, @Slot("wktoken") String wktoken) throws IOException, TemplateException {
		// A missing record, token or domain skips creation; success stays false, so sendReply
		// reports failure.
		if (this.domain == null || pd == null || wktoken == null)
			return;
		FLEvalContext cx = (FLEvalContext) uow;
		// Both the published token and this request's domain must equal the values CreateDomain
		// stored in the PendingDomain.
		if (wktoken.equals(pd._field_token(cx, null)) && this.domain.equals(pd._field_domain(cx, null))) {
			success = true;
			userid = (String) pd._field_userid(cx, null);
			IdentityAndPersona ip = createUserThings(uow, r, userid);
			actuallyCreateDomain(uow, r, ip, domain);
		}
	}
	
	/**
	 * Creates a credential for userid and a new identity with its persona, links them in both
	 * directions and saves the credential; the returned pair feeds domain creation.
	 */
	private IdentityAndPersona createUserThings(UnitOfWork uow, Relation r, String userid) {
		Credential cred = core.newCredential(uow, r, "cred", userid);
		IdentityAndPersona ip = core.newIdentity(uow, r, "identity", "persona");
		Identity id = ip.identity();
		logger.info("Created credential " + cred);
		logger.info("Created identity " + id);
		cred.setIdentity(id);
		id.addCredential((FLEvalContext) uow, cred);
		core.saveCredential(r, cred);
		return ip;
	}

	private Domain actuallyCreateDomain(UnitOfWork uow, Relation r, IdentityAndPersona ip, String domainName) {
		// The domain id comes from factory.unique, while the apps arena id comes from
		// factory.simple with fixed parts plus the domain name.
		ZiId did = factory.unique("rallavan", domainName, "domain");
		JVMDomain d = new JVMDomain((FLEvalContext) uow, domainName, did, ip.identity(), ip.persona());
		r.create(did.toString(), d);
		ZiId aaId = factory.simple("data", domainName, "arena", "apps");
		JVMArena appArena = new JVMArena((FLEvalContext) uow);
		r.create(aaId.toString(), appArena);
		r.load("apparena-"+domainName, appArena);
		// Two secondary keysets index the apps arena by name and by name plus version; each gets a
		// FailUOWHandler built on this unit of work.
		ds.createSecondaryKeyset((FLEvalContext)uow, aaId.toString(), "packageByName", Arrays.asList("name"), new FailUOWHandler(uow));
		ds.createSecondaryKeyset((FLEvalContext)uow, aaId.toString(), "packageByNameVersion", Arrays.asList("name", "version"), new FailUOWHandler(uow));
		return d;
	}
	
	public void sendReply(UnitOfWork uow, Relation r, TxError e, Responder resp) throws IOException, TemplateException {
		// A transaction error turns an earlier success into failure; nothing here sets success
		// back to true.
		success &= (e == null);
		HashMap<String,Object> props = new HashMap<String,Object>();
		props.put("domain", domain);
		props.put("success", success);
		props.put("userid", userid);
		te.sendResource(resp, "domainCreated.fm", props);
		resp.done();
	}

	/** There is no security check here!!!
	 * 
	 * @param uow in order to do a new credential & identity
	 * @param r the relation to interact with
	 * @param domainName the domain name to create
	 * @param initialUser the first user of the new domain
	 * @return the new domain
	 */
	public Domain createDomainOnDemand(UnitOfWork uow, Relation r, String domainName, String initialUser) {
		IdentityAndPersona ip = createUserThings(uow, r, initialUser);
		return actuallyCreateDomain(uow, r, ip, domainName);
	}
	
	/** There is no security check here!!!
	 * 
	 * @param uow in order to do a new credential & identity
	 * @param r the relation to interact with
	 * @param domain the domain to add the user to
	 * @param user the new user to add
	 */
	public void createUserInDomain(UnitOfWork uow, Relation r, Domain domain, String user) {
		createUserThings(uow, r, user);
	}

}
