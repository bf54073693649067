package org.rallavan.servlet;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.PendingDomain;
import org.rallavan.common.UOWHost;
import org.rallavan.interfaces.TemplateEngine;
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
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.FileUtils;

/** This is the first part of creating a domain.  It takes the domain name and userid and does some validation.
 * It records a pending domain and issues an encrypted token for it, which is checked again in a second step.
 */
public class CreateDomain implements RequestProcessor, ProvideHostInfo, RequestMethod, RequestQueryAndPostParameters, RelationHandler {
	protected final Logger logger = LoggerFactory.getLogger("Security");
	/**
	 * Key size in bits, used to size the token: 1024/8 - 11 = 117 bytes, the largest message that
	 * PKCS#1 v1.5 padding fits in one 1024-bit RSA block.
	 */
	private static int size = 1024;
	private static SecureRandom random = new SecureRandom();
	private static Base64.Encoder b64 = Base64.getEncoder();
	private static Base64.Decoder deb64 = Base64.getDecoder();
	private S3Reader s3reader;
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	/**
	 * Decoded public key bytes, read once in the constructor and used for every encryption.
	 */
	private final byte[] key;
	private final TemplateEngine te;
	private final int prefixPort;
	private String rallavanDomain;
	private int port;
	private String method;
	private String user;

	public CreateDomain(@Param("txmanager") TxManager txmanager, @Param("idfactory") ZiIdFactory factory, @Param("prefixPort") int prefixPort, @Param("publicKey") String publicKeyFile, @Param("templateEngine") TemplateEngine te) throws Exception {
		this.txmanager = txmanager;
		this.factory = factory;
		this.te = te;
		this.prefixPort = prefixPort;
		this.key = readKey(publicKeyFile);
	}

	@Override
	public void provideHost(String name, int port) {
		this.rallavanDomain = name;
		this.port = port;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if ("userid".equals(name))
			this.user = value;
	}

	@Override
	public void process(Responder resp) throws Exception {
		switch (method) {
		case "GET":
			HashMap<String, Object> props = new HashMap<String,Object>();
			props.put("isRallavan", this.rallavanDomain.startsWith("rallavan."));
			props.put("domain", this.rallavanDomain.replace("rallavan.", ""));
			te.sendResource(resp,  "domainForm.fm", props);
			break;
		case "POST":
			initializeDomain(resp);
			break;
		default:
			resp.setStatus(405);
		}
	}
	
	public void initializeDomain(Responder resp) throws Exception {
		// Every branch reaches resp.done at the end, including both 400 rejections.
		if (rallavanDomain == null || !rallavanDomain.startsWith("rallavan.")) {
			resp.setStatus(400);
			resp.write("cannot create a domain if the server host does not start rallavan.", null);
		} else if (user == null || !user.startsWith("https://")) {
			resp.setStatus(400);
			resp.write("cannot create a domain without a valid user URI", null);			
		} else {
			UnitOfWork uow = txmanager.newUnit();
			String domain = rallavanDomain.replace("rallavan.", "");
			uow.trait(UOWHost.class, new UOWHost(domain));
			resp.setTimeout(uow+ " createDomain", 5, TimeUnit.SECONDS);
			Relation r = uow.relation(this);
			r.load(resp);
			byte[] msg = generateMessage();
			// The message bytes are all ASCII letters and digits, so the stored UTF-8 token string
			// matches the bytes that get encrypted.
			String token = new String(msg, "UTF-8");
			logger.info("Created message for domain " + domain);
			// Only the segment after the last slash goes to the client; an id ending in /42 gives
			// 42, which CompleteDomain joins back to the domain.
			String domainId = factory.nextInSequence("pending", domain, "domain").toString();
			int idx = domainId.lastIndexOf("/");
			String path = domainId.substring(idx+1);
			PendingDomain tmpDomain = (PendingDomain) PendingDomain.eval((FLEvalContext) uow, new Object[] { domain, user, token });
			r.create(domainId, tmpDomain);
			uow.enact();
			byte[] result = encrypt(key, msg);
			HashMap<String, Object> props = new HashMap<String,Object>();
			props.put("pending", path);
			props.put("domain", domain);
			props.put("token", b64.encodeToString(result));
			// No suffix for -1 or for the default HTTPS port 443; 8443 gives ":8443".
			if (prefixPort != -1 && prefixPort != 443)
				props.put("port", ":" + prefixPort);
			else
				props.put("port", "");
			// The page is sent only after the unit of work that stores the PendingDomain has
			// finished.
			uow.waitForResult();
			te.sendResource(resp, "createDomain.fm", props);
		}
		resp.done();
	}

	/**
	 * Maps each value 0..61 onto a character: 0..9 land on 48..57 (digits), 10..35 are shifted by
	 * 7 onto 65..90 (A..Z), and 36..61 are shifted by 7 and then 6 onto 97..122 (a..z); for
	 * example 40 gives 88, then 95, then 101, which is 'e'.
	 */
	private byte[] generateMessage() {
		byte[] buf = new byte[size/8-11];
		for (int i=0;i<buf.length;i++) {
			int k = random.nextInt(62)+48;
			if (k >= 10+48)
				k+= 7;
			if (k >= 26+65)
				k+= 97-91;
			buf[i] = (byte) k;
		}
		return buf;
	}
	
	/**
	 * Keys named s3:... are read through an S3Reader created on first use; any other key is read
	 * from a file. The text is Base64-decoded and must hold an encoded public key that
	 * PublicKeyFactory can parse.
	 */
	private byte[] readKey(String publicKeyFile) throws Exception {
		String data;
		if (publicKeyFile.startsWith("s3:")) {
			if (s3reader == null) {
				synchronized(this) {
					if (s3reader == null)
						s3reader = new S3Reader();
				}
			}
			data = s3reader.read(publicKeyFile);
		} else {
			data = FileUtils.readFile(new File(publicKeyFile));
		}
		return deb64.decode(data);
	}
	
	/**
	 * Encrypts a single PKCS#1 v1.5 RSA block, so msg must fit in one block; with a 1024-bit key
	 * that limit is the 117 bytes generateMessage produces.
	 */
	private static byte[] encrypt(byte[] publicKey, byte[] msg) throws InvalidCipherTextException, IOException {
		AsymmetricKeyParameter akp = PublicKeyFactory.createKey(publicKey);
		AsymmetricBlockCipher e = new PKCS1Encoding(new RSAEngine());
		e.init(true, akp);
		return e.processBlock(msg, 0, msg.length);
	}
}
