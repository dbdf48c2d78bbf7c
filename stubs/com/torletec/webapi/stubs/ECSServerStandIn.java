package com.torletec.webapi.stubs;

import com.torletec.webapi.data.TransactionStatus;
import com.torletec.webapi.utils.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the ECS Server, which can't be had here. It does the server's side of the protocol:
 * opens and verifies a request made by ECSWebApiClient.prepareRequestData and answers it signed and
 * encrypted; it reaches no device, so status, error, error message and UIDAI data are its caller's.
 */
public class ECSServerStandIn {

	private final PrivateKey gatewayKey;
	private final PublicKey clientKey;

	/**
	 * @param gatewayPfx the gateway's PKCS12 keystore, holding one key
	 * @param password its password
	 * @param clientCertificate the client's X.509 certificate
	 */
	public ECSServerStandIn(byte[] gatewayPfx, String password, byte[] clientCertificate) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(gatewayPfx), password.toCharArray());
		gatewayKey = (PrivateKey)keyStore.getKey(keyStore.aliases().nextElement(), password.toCharArray());
		clientKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(clientCertificate)).getPublicKey();
	}

	/**
	 * Opens the request envelope, verifies its signature and returns the answer envelope
	 * @throws Exception when the request can't be opened or its signature does not verify
	 */
	public String answer(String request, TransactionStatus status, boolean error, String errorMessage, byte[] uidaiData) throws Exception {
		JSONObject envelope = (JSONObject)new JSONParser().parse(request);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, gatewayKey);
		byte[] key = rsa.doFinal(Base64.decode((String)envelope.get("skey")));
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] data = aes.doFinal(Base64.decode((String)envelope.get("data")));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(clientKey);
		signature.update(data);
		if (!signature.verify(Base64.decode((String)envelope.get("signature")))) {
			throw new Exception("Request signature verification failed");
		}

		JSONObject req = (JSONObject)new JSONParser().parse(new String(data));
		JSONObject body = new JSONObject();
		for (String field : new String[] {"id", "uid", "clientId", "action", "actionType", "udf1", "udf2", "udf3"}) {
			body.put(field, req.get(field));
		}
		body.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		body.put("status", status.name());
		body.put("error", error);
		body.put("errorMessage", errorMessage);
		if (uidaiData != null) {
			body.put("uidaiData", Base64.encode(uidaiData));
		}
		byte[] answer = body.toJSONString().getBytes();

		signature.initSign(gatewayKey);
		signature.update(answer);
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(256);
		SecretKey answerKey = keyGen.generateKey();
		aes.init(Cipher.ENCRYPT_MODE, answerKey);
		rsa.init(Cipher.ENCRYPT_MODE, clientKey);

		JSONObject reply = new JSONObject();
		reply.put("clientId", envelope.get("clientId"));
		reply.put("data", Base64.encode(aes.doFinal(answer)));
		reply.put("signature", Base64.encode(signature.sign()));
		reply.put("skey", Base64.encode(rsa.doFinal(answerKey.getEncoded())));
		return reply.toJSONString();
	}
}
