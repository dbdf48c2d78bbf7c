/*
 * Builds and opens a signed, hybrid-encrypted JSON envelope exchanged with a server. On the way
 * out, prepareRequestData checks its inputs, serializes a request object, signs the plaintext with
 * SHA256withRSA using the single key in a PKCS12 store, encrypts it under a fresh 256-bit AES key,
 * and wraps that key with RSA using the gateway certificate's public key. On the way back,
 * parseResponse turns the JSON envelope into raw byte fields. getResponseData or
 * getSimpleResponseData then unwraps the AES key with our private key, decrypts the data, verifies
 * the server's signature over the plaintext, and only then maps the JSON fields.
 */
package com.torletec.webapi.client;

import com.torletec.webapi.data.Action;
import com.torletec.webapi.data.ActionType;
import com.torletec.webapi.data.ECSWebApiResponse;
import com.torletec.webapi.data.ECSWebApiResponseData;
import com.torletec.webapi.data.ECSWebApiSimpleResponseData;
import com.torletec.webapi.data.TransactionStatus;
import com.torletec.webapi.utils.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds no instance state; every call builds its own ciphers, signatures, parsers and date
 * formats, so calls need no particular order and share nothing but the registered provider.
 */
public class ECSWebApiClient {

	static {
		// Registers Bouncy Castle once per class load, so the later lookups that name the "BC"
		// provider for key generation, certificates and RSA can find it.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Returns JSON string to be sent to ECS Server
	 * @param id
	 * @param aadhaarNumber
	 * @param clientId
	 * @param action
	 * @param actionType
	 * @param udc
	 * @param udf1
	 * @param udf2
	 * @param udf3
	 * @param maxRetry
	 * @param gatewayCertificate
	 * @param signPfx
	 * @param signPfxPassword
	 * @return
	 * @throws Exception
	 */
	public String prepareRequestData(String id, String aadhaarNumber, String clientId, Action action, ActionType actionType, String udc, String udf1, String udf2, String udf3, int maxRetry, InputStream gatewayCertificate, InputStream signPfx, String signPfxPassword) throws Exception{
        
		// Each of these checks throws a plain Exception before any cryptographic work starts; text
		// values count as empty when they are only whitespace, while udf1 to udf3 may be null.
		if ((id == null) || (id.trim().length() == 0)) {
			throw new Exception("Id cannot be empty");
		}
		
		if ((aadhaarNumber == null) || (aadhaarNumber.trim().length() == 0)) {
			throw new Exception("Aadhaar Number cannot be empty");
		}
		
		if ((clientId == null) || (clientId.trim().length() == 0)) {
			throw new Exception("Client ID cannot be empty");
		}
		
		if ((udc == null) || (udc.trim().length() == 0)) {
			throw new Exception("UDC cannot be empty");
		}
		
		if (gatewayCertificate == null) {
			throw new Exception("Gateway Certficate cannot be null");
		}
		
		if (signPfx == null) {
			throw new Exception("Signing Certificate cannot be null");
		}
		
		if ((signPfxPassword == null) || (signPfxPassword.trim().length() == 0)) {
			throw new Exception("Signing certificate password cannot be empty");
		}
		
		// The pattern carries no zone, so the timestamp is written in the JVM's default time zone;
		// the response parsers expect this same pattern.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONObject dataJSONObj = new JSONObject();
		dataJSONObj.put("id", id);
		dataJSONObj.put("uid", aadhaarNumber);
		// The client ID is trimmed and upper-cased here and again in the outer envelope, so the
		// signed copy and the visible copy always match.
		dataJSONObj.put("clientId", clientId.trim().toUpperCase());
		dataJSONObj.put("action", action.name());
		dataJSONObj.put("actionType", actionType.name());
		dataJSONObj.put("udc", udc);
		dataJSONObj.put("udf1", udf1);
		dataJSONObj.put("udf2", udf2);
		dataJSONObj.put("udf3", udf3);
		dataJSONObj.put("maxRetry", new Integer(maxRetry));
		dataJSONObj.put("timestamp", simpleDateFormat.format(Calendar.getInstance().getTime()));
		
		// These exact bytes, in the platform default charset, are both signed and encrypted, so
		// the receiver can check the signature over whatever it decrypts.
		byte[] data = dataJSONObj.toJSONString().getBytes();

		// Read signing certificate and password and sign this data
		KeyStore.PrivateKeyEntry pkEntry = loadPrivateKeyEntry(signPfx, signPfxPassword.toCharArray());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(pkEntry.getPrivateKey());
		signature.update(data);
		byte[] signedData = signature.sign();
		
		// AES encrypt the data
		KeyGenerator keyGen = KeyGenerator.getInstance("AES", "BC");
	    // The key is fresh on every call and travels only inside the RSA-wrapped skey field.
	    keyGen.init(256);
	    SecretKey secretKey = keyGen.generateKey();
	    byte[] aesKey = secretKey.getEncoded();
	    
	    // AESEngine is used with no chaining mode, so no IV is placed in the envelope and the
	    // receiver needs only the key. PKCS7 always adds padding: 100 bytes of JSON become 112,
	    // and 96 bytes become 112 as well.
	    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine(), new PKCS7Padding());
	    cipher.init(true, new KeyParameter(aesKey));
	    // getOutputSize may overestimate, so the real count from processBytes plus doFinal is used
	    // to trim the result.
	    byte[] buf = new byte[cipher.getOutputSize(data.length)];
	    int len = cipher.processBytes(data, 0, data.length, buf, 0);
	    len += cipher.doFinal(buf, len);
	    byte[] encrData = new byte[len];
	    System.arraycopy(buf, 0, encrData, 0, encrData.length);
		
		// RSA encrypt the AES Key
		 CertificateFactory certFact = CertificateFactory.getInstance("X.509", "BC");
         // Reads one certificate from the stream; this code does not close the stream.
         X509Certificate x509cert = (X509Certificate)certFact.generateCertificate(gatewayCertificate);
         PublicKey rsaPublicKey = x509cert.getPublicKey();
		 Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",
         "BC");
		 pkCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
		 // Wraps the 32-byte AES key; with PKCS1 padding the output is as long as the RSA modulus,
		 // for example 256 bytes for a 2048-bit key.
		 byte[] aesEncryptedKey = pkCipher.doFinal(aesKey);
	    
		 
		 // The envelope holds the client ID plus three Base64 fields: ciphertext, signature over
		 // the plaintext, and wrapped key, under the names parseResponse reads back.
		 JSONObject encryptedEnvelope = new JSONObject();
		 encryptedEnvelope.put("clientId", clientId.trim().toUpperCase());
		 encryptedEnvelope.put("data", Base64.encode(encrData));
		 encryptedEnvelope.put("signature", Base64.encode(signedData));
		 encryptedEnvelope.put("skey", Base64.encode(aesEncryptedKey));
		 
		 return encryptedEnvelope.toJSONString();
	}
	
	
	/**
	 * Get data from ECS Response
	 * @param res
	 * @param serverCertificate
	 * @return
	 * @throws Exception
	 */
	public ECSWebApiResponseData getResponseData(ECSWebApiResponse res, InputStream serverCertificate, InputStream decrPfx, String decrPfxPassword) throws Exception {
		// Stays null only until it is built; a failed signature check throws instead of returning
		// null.
		ECSWebApiResponseData responseData = null;
		
		// Decrypt the Key
		byte[] decrKey = null;
		try {
			// The steps must run in this order: the key is needed to decrypt, and the signature
			// covers the plaintext rather than the ciphertext. Each failure prints its stack trace
			// and is rethrown as a plain Exception, so callers see only the step that failed; a
			// null password ends up here too.
			decrKey = decryptKey(decrPfx, decrPfxPassword, res.getsKey());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error decrypting Key");
		}
		
		// Decrypt data
		byte[] decrData = null;
		
		try {
			decrData = aesDecrypt(decrKey, res.getData());
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new Exception("Error decrypting data");
		}
			
		// Verify Signature
		boolean validSign = false;
		try {
			validSign = verifySignature(serverCertificate, decrData, res.getSignature());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error verifying signature");
		}
		if (validSign){
			
			JSONParser parser=new JSONParser();
			// Decoded with the platform default charset, matching how the request side encodes.
			Object obj = parser.parse(new String(decrData));
			JSONObject jsonObject = (JSONObject)obj;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			
			responseData = new ECSWebApiResponseData();
			responseData.setId((String)jsonObject.get("id"));
			responseData.setUid((String)jsonObject.get("uid"));
			responseData.setClientId((String)jsonObject.get("clientId"));
			// Enum valueOf throws on a missing or unknown name, and parsing a missing timestamp
			// fails, so action, actionType, status and timestamp must all be present and well
			// formed.
			responseData.setAction(Action.valueOf((String)jsonObject.get("action")));
			responseData.setActionType(ActionType.valueOf((String)jsonObject.get("actionType")));
			responseData.setTimeStamp(simpleDateFormat.parse((String)jsonObject.get("timestamp")));
			responseData.setStatus(TransactionStatus.valueOf((String)jsonObject.get("status")));
			// Optional fields are set only when present, so absent ones keep whatever the response
			// object holds by default.
			if (jsonObject.get("udf1") != null) {
				responseData.setUdf1((String)jsonObject.get("udf1"));	
			}
			if (jsonObject.get("udf2") != null) {
				responseData.setUdf2((String)jsonObject.get("udf2"));
			}
			if (jsonObject.get("udf3") != null) {
				responseData.setUdf3((String)jsonObject.get("udf3"));
			}
			
			responseData.setError((Boolean)jsonObject.get("error"));
			
			if (jsonObject.get("errorMessage") != null ) {
				responseData.setErrorMessage((String)jsonObject.get("errorMessage"));
			}
			
			if (jsonObject.get("uidaiData") != null) {
				// uidaiData arrives as Base64 text and is stored as raw bytes.
				responseData.setUidaiData(Base64.decode((String)jsonObject.get("uidaiData")));
			}
		}
		else {
			throw new Exception("Signature verification failed");
		}
		
		return responseData;
	}
	
	/**
	 * Get data from ECS Response
	 * @param res
	 * @param serverCertificate
	 * @return
	 * @throws Exception
	 */
	public ECSWebApiSimpleResponseData getSimpleResponseData(ECSWebApiResponse res, InputStream serverCertificate, InputStream decrPfx, String decrPfxPassword) throws Exception {
		// Same unwrap, decrypt and verify sequence as getResponseData, but only id, status and
		// timestamp are mapped.
		ECSWebApiSimpleResponseData responseData = null;
		
		// Decrypt the Key
		byte[] decrKey = null;
		try {
			decrKey = decryptKey(decrPfx, decrPfxPassword, res.getsKey());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error decrypting Key");
		}
		
		// Decrypt data
		byte[] decrData = null;
		
		try {
			decrData = aesDecrypt(decrKey, res.getData());
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new Exception("Error decrypting data");
		}
			
		// Verify Signature
		boolean validSign = false;
		try {
			validSign = verifySignature(serverCertificate, decrData, res.getSignature());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error verifying signature");
		}
		if (validSign){
			
			JSONParser parser=new JSONParser();
			Object obj = parser.parse(new String(decrData));
			JSONObject jsonObject = (JSONObject)obj;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			responseData = new ECSWebApiSimpleResponseData();
			responseData.setId((String)jsonObject.get("id"));
			responseData.setStatus(TransactionStatus.valueOf((String)jsonObject.get("status")));
			responseData.setTimeStamp(simpleDateFormat.parse((String)jsonObject.get("timestamp")));
		}
		else {
			throw new Exception("Signature verification failed");
		}
		
		return responseData;
	}
	
	/**
	 * Parse string to return ECS Web Api Response object
	 * @param jsonString
	 * @return
	 * @throws Exception
	 */
	public ECSWebApiResponse parseResponse(String jsonString) throws Exception {
		JSONParser parser=new JSONParser();
		// The cast throws if the top-level JSON value is not an object.
		Object obj = parser.parse(jsonString);
		JSONObject jsonObject = (JSONObject)obj;
		
		ECSWebApiResponse res = new ECSWebApiResponse();
		res.setClientId((String)jsonObject.get("clientId"));
		res.setData(Base64.decode((String)jsonObject.get("data")));
		res.setSignature(Base64.decode((String)jsonObject.get("signature")));
		// The JSON name is lowercase "skey", the same name prepareRequestData writes.
		res.setsKey(Base64.decode((String)jsonObject.get("skey")));
		
		return res;
	}
	
	/**
	 * Decrypt data using aes key
	 * @param key
	 * @param ciphertext
	 * @return
	 * @throws InvalidCipherTextException
	 */
	private static byte[] aesDecrypt(byte[] key, byte[] ciphertext) throws InvalidCipherTextException {
		// Mirrors the encryption in prepareRequestData: same engine, no chaining mode and PKCS7
		// padding. doFinal throws InvalidCipherTextException when the padding is wrong, which is
		// what a wrong key usually causes.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine(), new PKCS7Padding());
	    cipher.init (false, new KeyParameter(key));
	    byte[] buf = new byte[cipher.getOutputSize(ciphertext.length)];
	    int len = cipher.processBytes(ciphertext, 0, ciphertext.length, buf, 0);
	    len += cipher.doFinal(buf, len);
	    byte[] out = new byte[len];
	    System.arraycopy(buf, 0, out, 0, out.length);
	    return out;
	} 
	
	/**
	 * Decrypt key using private key of keystore
	 * @param ksInputStream
	 * @param ksPass
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private byte [] decryptKey(InputStream ksInputStream, String ksPass, byte[] data) throws Exception {
		byte[] decryptedAesKey = null;
		
		// The keystore stream is closed by loadPrivateKeyEntry, so it cannot be read again after
		// this call.
		KeyStore.PrivateKeyEntry pkEntry = loadPrivateKeyEntry(ksInputStream, ksPass.toCharArray());
		Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		pkCipher.init(Cipher.DECRYPT_MODE, pkEntry.getPrivateKey());
		decryptedAesKey = pkCipher.doFinal(data);
		
		return decryptedAesKey;
	}

	private static boolean verifySignature(InputStream certInputStream, byte[] data, byte[] signature) throws Exception {
		X509Certificate x509cert;
		CertificateFactory certFact = CertificateFactory.getInstance("X.509", "BC");
		// The signature is accepted when it matches this certificate's public key; nothing else
		// about the certificate is checked here.
		x509cert = (X509Certificate)certFact.generateCertificate(certInputStream);
		PublicKey rsaPublicKey = x509cert.getPublicKey();
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(rsaPublicKey);
		s.update(data);
		return s.verify(signature);
	}
	
	/**
	 * Loads a PKCS12 store and returns its only entry as a private key, using the same password
	 * for the store and the entry. With more than one alias it throws; with none, nextElement
	 * throws NoSuchElementException, and a lone entry that is not a private key makes the cast
	 * fail.
	 */
	private static KeyStore.PrivateKeyEntry loadPrivateKeyEntry(InputStream ksInputStream, char[] password) throws Exception {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(ksInputStream, password);
			Enumeration<?> e = keyStore.aliases();
			if (keyStore.size() > 1)
			throw new Exception("More that 1 Keys found in the key store. Please specify Key Alias property!");
			e.hasMoreElements();
			KeyStore.PasswordProtection pwdProtection = new KeyStore.PasswordProtection(password);
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry((String)e.nextElement(), pwdProtection);
			return pkEntry;
		} finally {
			if (ksInputStream != null) {
				try {
					ksInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Allocates a buffer of the length File.length() reports, then fills it with a single read.
	 */
	public byte[] readFile(String path) throws Exception {
		File file = new File(path);
	    byte[] buffer = new byte[(int) file.length()];
	    InputStream ios = new FileInputStream(file);
	    try {
	    	ios.read(buffer);
	    } finally {
	    	// Closes the stream even when the read throws.
	    	ios.close();
	    }
	    return buffer;
	}
}
