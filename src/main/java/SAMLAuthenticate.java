/*
 * Reads a base64-encoded SAML Response from a file, parses it into a DOM, turns it into an
 * OpenSAML Response and checks the signatures on both the first Assertion and the Response against
 * a certificate file. Only after both checks pass does main print the status message and the
 * requested attribute values. The signature helpers take an OpenSAML Signature and build an X.509
 * credential, either from the first certificate inside the signature's KeyInfo or from a file
 * path. The lookup helpers search the DOM by literal prefixed tag names and return "(NULL)" when
 * nothing matches.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SAMLAuthenticate {
	public static final int ATTRINDEX = 3;
	//Allows a pastable string to be left as the cert only.
	public static String makeCert(String keytext){
		keytext = "-----BEGIN CERTIFICATE-----\r" + keytext;
		keytext = keytext + "\r-----END CERTIFICATE-----";
		return keytext;
	}
	//Tests the cert from the file against a supplied saml
	//No validation of signatures provided
	public static void verifyCertificate(Signature sig, String keypath){
		// Takes only the first X509Data and its first certificate; an empty list at either level
		// makes get(0) throw.
		String keytext = makeCert(((X509Certificate)((X509Data) sig.getKeyInfo().getX509Datas().get(0)).getX509Certificates().get(0)).getValue());
		try {
			InputStream keyinput = new ByteArrayInputStream(keytext.getBytes(StandardCharsets.UTF_8));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate samlcert = cf.generateCertificate(keyinput);
			keyinput.close();
			BasicX509Credential samlcred = new BasicX509Credential();
			samlcred.setEntityCertificate((java.security.cert.X509Certificate) samlcert);
			// Prints the embedded certificate's encoded public key as a byte list so it can be
			// compared by eye with the file key printed below; nothing here compares them.
			System.out.println(Arrays.toString(samlcred.getPublicKey().getEncoded()));
			
			cf = CertificateFactory.getInstance("X.509");
			Certificate filecert;
			try (InputStream fileinput = new FileInputStream(keypath)) {
				filecert = cf.generateCertificate(fileinput);
			}
			BasicX509Credential filecred = new BasicX509Credential();
			filecred.setEntityCertificate((java.security.cert.X509Certificate) filecert);
			System.out.println(Arrays.toString(filecred.getPublicKey().getEncoded()));
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	//Automatic cert validation using the internal cert
	public static void validateSignature(Signature sig) throws ValidationException{
		try {
			//This should select the first node returned from the list of certificates.
			String keytext = ((X509Certificate)((X509Data) sig.getKeyInfo().getX509Datas().get(0)).getX509Certificates().get(0)).getValue();
			keytext = makeCert(keytext);
			InputStream keyinput = new ByteArrayInputStream(keytext.getBytes(StandardCharsets.UTF_8));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(keyinput);
			keyinput.close();
			BasicX509Credential cred = new BasicX509Credential();
			cred.setEntityCertificate((java.security.cert.X509Certificate) cert);
			
			SignatureValidator signatureValidator = new SignatureValidator(cred);
			signatureValidator.validate(sig);
			
		} catch (CertificateException e) {
			e.printStackTrace();
			// Wraps parse failures so callers see one exception type; a failed check from validate
			// propagates unchanged.
			throw new ValidationException(e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	//Same as the Automatic Validation except the cert is taken from the supplied path
	//and the signature must reference its parent element as the SAML profile says
	public static void validateSignature(Signature sig, String keypath) throws ValidationException{
		// The file may hold PEM or DER, since CertificateFactory accepts either for X.509;
		// try-with-resources closes it on every path.
		try (InputStream keyinput = new FileInputStream(keypath)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate filecert = cf.generateCertificate(keyinput);
			BasicX509Credential cred = new BasicX509Credential();
			cred.setEntityCertificate((java.security.cert.X509Certificate) filecert);
			
			// The profile check runs before the cryptographic check, so a signature with the wrong
			// reference shape is rejected without verifying any bytes.
			new SAMLSignatureProfileValidator().validate(sig);
			SignatureValidator signatureValidator = new SignatureValidator(cred);
			signatureValidator.validate(sig);
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new ValidationException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ValidationException(e);
		}
	}
	//Returns the value of the given element.
	public static String findElement(Element root, String label){
		// Matches on the literal qualified name, so attributes written with a prefix other than
		// saml2 are not found. Search is over all descendants in document order, so with duplicate
		// names the first one wins, and only its first value is returned.
		NodeList attributes = root.getElementsByTagName("saml2:Attribute");
		for(int i=0;i<attributes.getLength();i++){
			Element el = (Element) attributes.item(i);
			if(el.hasAttribute("Name")){
				if(el.getAttribute("Name").equals(label)){
					NodeList values = el.getElementsByTagName("saml2:AttributeValue");
					return values.getLength() == 0 ? "(NULL)" : values.item(0).getTextContent();
				}
			}
		}
		return "(NULL)";
	}
	//Returns the status message of the response
	public static String getStatus(Element root){
		// Same literal-prefix rule as findElement, here with samlp2; only the first StatusMessage
		// is read.
		NodeList messages = root.getElementsByTagName("samlp2:StatusMessage");
		return messages.getLength() == 0 ? "(NULL)" : messages.item(0).getTextContent();
	}
	//Reads a base64 encoded SAML response from args[0], validates its signatures
	//against the cert at args[1] and prints the requested attributes.
	public static void main(String[] args) throws FileNotFoundException {
		try {
			// Bootstrapping fills the global OpenSAML configuration that getUnmarshallerFactory
			// reads below; a failure is printed and execution continues.
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		try {
			FileReader fr = new FileReader(args[0]);
			BufferedReader br = new BufferedReader(fr);
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			String saml = "";
			// Lines are joined without separators, so base64 wrapped across many lines becomes one
			// continuous string before decoding.
			while(line != null){
				saml += line;
				line = br.readLine();
			}
			br.close();
			
			byte[] decodedSaml = Base64.decode(saml);
			ByteArrayInputStream instream = new ByteArrayInputStream(decodedSaml);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets OpenSAML pick its unmarshaller by the root element's
			// namespace and local name.
			docFactory.setNamespaceAware(true);
			// Any input containing a DOCTYPE declaration makes parse throw a SAXException, which
			// ends in the catch below.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(instream);
			Element docele = doc.getDocumentElement();
			XMLHelper.prettyPrintXML(docele);
			
			//Unmarshal the DOM into an OpenSAML Response to check its signatures
			UnmarshallerFactory unmarshFact = Configuration.getUnmarshallerFactory();
			Unmarshaller unmarsh = unmarshFact.getUnmarshaller(docele);
			XMLObject responseXML = unmarsh.unmarshall(docele);
			// The cast throws ClassCastException if the root element is not a SAML Response.
			Response response = (Response) responseXML;
			List<Assertion> assertions = response.getAssertions();
			Assertion assertion = assertions.get(0);
			// Both signatures must pass before anything is printed; either failure jumps to the
			// catch that prints "Could not validate saml".
			validateSignature(assertion.getSignature(), args[1]);
			validateSignature(response.getSignature(), args[1]);
			
			
			//Read only the signed Status and first Assertion, not unsigned content such as a KeyInfo
			System.out.println(getStatus(response.getStatus().getDOM()));
			
			// The fixed attribute is always printed first, then one line per extra argument; for
			// args {resp.txt, idp.pem, "email"} the output is the status, that attribute, then the
			// email value or "(NULL)".
			System.out.println(SAMLAuthenticate.findElement(assertion.getDOM(),"FFE Assigned Consumer ID"));
			for(int i=2;i<args.length;i++){
				System.out.println(findElement(assertion.getDOM(), args[i]));				
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnmarshallingException e) {
			e.printStackTrace();
		} catch (ValidationException e) {
			System.out.println("Could not validate saml");
		}
		
	}

}
