/*
 * Tests SAMLAuthenticate against SAML responses built at run time. A fixed Response text is
 * unmarshalled, and its first Assertion and then the Response are signed with a fresh RSA key and
 * self-signed certificate. The result goes to main through temp files or straight to the helper
 * methods. Every builder, unmarshaller and signer here relies on setUp having bootstrapped
 * OpenSAML and made the keys. Output of main and verifyCertificate is read by swapping System.out
 * for a buffer, and tampering is simulated by editing the DOM between the two signing steps or the
 * text after both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

public class SAMLAuthenticateTest {
	/**
	 * The first Assertion holds the consumer ID, a First Name with two values and a Phone
	 * attribute with none; in document order its AttributeValue elements read C-42, Ann, Anne,
	 * then the second Assertion's email.
	 */
	static final String XML = "<samlp2:Response xmlns:samlp2='urn:oasis:names:tc:SAML:2.0:protocol'"
			+ " xmlns:saml2='urn:oasis:names:tc:SAML:2.0:assertion' ID='r1' Version='2.0'>"
			+ "<samlp2:Status><samlp2:StatusMessage>Signed in</samlp2:StatusMessage></samlp2:Status>"
			+ "<saml2:Assertion ID='a1' Version='2.0'><saml2:AttributeStatement>"
			+ "<saml2:Attribute Name='FFE Assigned Consumer ID'><saml2:AttributeValue>C-42</saml2:AttributeValue></saml2:Attribute>"
			+ "<saml2:Attribute Name='First Name'><saml2:AttributeValue>Ann</saml2:AttributeValue>"
			+ "<saml2:AttributeValue>Anne</saml2:AttributeValue></saml2:Attribute><saml2:Attribute Name='Phone'/>"
			+ "</saml2:AttributeStatement></saml2:Assertion><saml2:Assertion ID='a2' Version='2.0'><saml2:AttributeStatement>"
			+ "<saml2:Attribute Name='Email'><saml2:AttributeValue>ann@example.org</saml2:AttributeValue></saml2:Attribute>"
			+ "</saml2:AttributeStatement></saml2:Assertion></samlp2:Response>";
	/**
	 * Shared by all tests: keys signs everything and cert carries its public key, while otherCert
	 * gets an unrelated key pair, so it matches no signature made here.
	 */
	static KeyPair keys;
	static X509Certificate cert, otherCert;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas calling main or
	 * verifyCertificate can be handed to capture.
	 */
	interface Job {
		void run() throws Exception;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Must come before any use of Configuration's builder, marshaller and unmarshaller
		// factories, which it sets up.
		DefaultBootstrap.bootstrap();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		keys = gen.generateKeyPair();
		cert = certify(keys);
		otherCert = certify(gen.generateKeyPair());
	}

	//A self-signed certificate for the key pair
	static X509Certificate certify(KeyPair pair) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=idp");
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(new Date());
		// Valid from now for 86400000 ms, that is 24 × 60 × 60 × 1000, one day, which covers a
		// test run.
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(pair.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		byte[] der = gen.generate(pair.getPrivate()).getEncoded();
		// Re-reads the DER bytes with the standard X.509 factory, so the returned certificate
		// comes from the platform provider.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static XMLObject unmarshall(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keeps the root element's SAML namespace; OpenSAML chooses the unmarshaller by the
		// element's qualified name.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
	}

	static XMLObject build(QName name) {
		return Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	/**
	 * Each call builds a new unsigned Signature with the certificate in its KeyInfo, which lets
	 * validateSignature check it against that embedded certificate; signed asks for two, one per
	 * signed element.
	 */
	static Signature signature() throws Exception {
		BasicX509Credential cred = new BasicX509Credential();
		cred.setEntityCertificate(cert);
		cred.setPrivateKey(keys.getPrivate());
		Signature sig = (Signature) build(Signature.DEFAULT_ELEMENT_NAME);
		sig.setSigningCredential(cred);
		sig.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		KeyInfo keyInfo = (KeyInfo) build(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfoHelper.addCertificate(keyInfo, cert);
		sig.setKeyInfo(keyInfo);
		return sig;
	}

	static String signed() throws Exception {
		return signed("Ann");
	}

	//XML with its Assertion and then its Response signed by keys, the first name set to firstName in between
	static String signed(String firstName) throws Exception {
		Response response = (Response) unmarshall(XML);
		Signature assertionSig = signature(), responseSig = signature();
		response.getAssertions().get(0).setSignature(assertionSig);
		response.setSignature(responseSig);
		// Marshalling builds the DOM that Signer computes digests over, so it has to happen before
		// either signObject call.
		Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
		// The Assertion is signed first so its Signature element lies inside what the Response
		// signature covers.
		Signer.signObject(assertionSig);
		// Item 1 is the text Ann. Changing it after the Assertion is signed but before the
		// Response is signed breaks only the Assertion signature; signed("Eve") yields a valid
		// Response signature over an Assertion whose own signature fails.
		response.getDOM().getElementsByTagName("saml2:AttributeValue").item(1).setTextContent(firstName);
		Signer.signObject(responseSig);
		return XMLHelper.nodeToString(response.getDOM());
	}

	String write(String text) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	String certFile(X509Certificate c) throws Exception {
		return write(SAMLAuthenticate.makeCert(Base64.encodeBytes(c.getEncoded())));
	}

	/**
	 * Autoflush puts everything printed into buf before it is read.
	 */
	static String capture(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			job.run();
		} finally {
			// Restored in finally so a failing job doesn't leave later tests printing into the
			// buffer.
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	String runMain(String xml, X509Certificate c) throws Exception {
		return runMain(xml, certFile(c));
	}

	String runMain(String xml, String certPath) throws Exception {
		// main takes a file holding the Base64 of the response, the certificate path, then the
		// attribute names to print, each printed value on its own line.
		String[] args = { write(Base64.encodeBytes(xml.getBytes(StandardCharsets.UTF_8))), certPath, "First Name", "Email" };
		return capture(() -> SAMLAuthenticate.main(args));
	}

	//Email is only in the second Assertion, whose signature is not checked
	@Test
	public void mainPrintsStatusConsumerIdAndAttributes() throws Exception {
		// Ann wins over Anne because only an attribute's first value is printed.
		assertEquals(String.format("Signed in%nC-42%nAnn%n(NULL)%n"), runMain(signed(), cert));
	}

	@Test
	public void mainRefusesOtherMissingOrUnreadableCertificateOrAlteredAssertionOrResponse() throws Exception {
		// Wrong key, missing file, unreadable file, broken Assertion signature and Response text
		// changed after signing all give this same single line.
		String refused = String.format("Could not validate saml%n");
		assertEquals(refused, runMain(signed(), otherCert));
		assertEquals(refused, runMain(signed(), tmp.getRoot() + "/missing.pem"));
		assertEquals(refused, runMain(signed(), write("not a certificate")));
		assertEquals(refused, runMain(signed("Eve"), cert));
		assertEquals(refused, runMain(signed().replace(">Signed in<", ">Signed out<"), cert));
	}

	@Test
	public void validateSignatureChecksAgainstItsOwnCertificate() throws Exception {
		SAMLAuthenticate.validateSignature(((Response) unmarshall(signed())).getSignature());
		Response altered = (Response) unmarshall(signed("Eve"));
		// The Eve response's own signature still holds, so the broken signature is taken from the
		// Assertion.
		assertThrows(ValidationException.class, () -> SAMLAuthenticate.validateSignature(altered.getAssertions().get(0).getSignature()));
		// Replacing the embedded certificate text with a string that is no certificate also
		// surfaces as ValidationException.
		Response unreadable = (Response) unmarshall(signed().replace(Base64.encodeBytes(cert.getEncoded()), "AAAA"));
		assertThrows(ValidationException.class, () -> SAMLAuthenticate.validateSignature(unreadable.getSignature()));
	}

	@Test
	public void verifyCertificatePrintsBothPublicKeys() throws Exception {
		Signature sig = ((Response) unmarshall(signed())).getSignature();
		String key = Arrays.toString(keys.getPublic().getEncoded());
		String same = certFile(cert), other = certFile(otherCert);
		// Both lines print whether or not the keys match: first the key from the signature's
		// certificate, then the key read from the file, each as Arrays.toString of its encoded
		// bytes.
		assertEquals(String.format("%s%n%s%n", key, key), capture(() -> SAMLAuthenticate.verifyCertificate(sig, same)));
		assertEquals(String.format("%s%n%s%n", key, Arrays.toString(otherCert.getPublicKey().getEncoded())),
				capture(() -> SAMLAuthenticate.verifyCertificate(sig, other)));
	}

	@Test
	public void helpersReadStatusAndFirstValueOfNamedAttribute() throws Exception {
		Element root = unmarshall(XML).getDOM();
		assertEquals("Signed in", SAMLAuthenticate.getStatus(root));
		// Removing StatusMessage, like asking for an absent attribute (Fax) or one without values
		// (Phone), yields the text (NULL).
		assertEquals("(NULL)", SAMLAuthenticate.getStatus(unmarshall(XML.replace("<samlp2:StatusMessage>Signed in</samlp2:StatusMessage>", "")).getDOM()));
		assertEquals("Ann", SAMLAuthenticate.findElement(root, "First Name"));
		assertEquals("(NULL)", SAMLAuthenticate.findElement(root, "Fax"));
		assertEquals("(NULL)", SAMLAuthenticate.findElement(root, "Phone"));
		// makeCert wraps bare Base64 between PEM markers joined by carriage returns, the form
		// certFile writes for main to read.
		assertEquals("-----BEGIN CERTIFICATE-----\rMIIB\r-----END CERTIFICATE-----", SAMLAuthenticate.makeCert("MIIB"));
	}
}
