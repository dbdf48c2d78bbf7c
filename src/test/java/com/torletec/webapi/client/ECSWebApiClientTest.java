/*
 * Checks ECSWebApiClient against ECSServerStandIn using the keys under src/test/resources/keys.
 * The tests cover a full round trip, the request's timestamp, the short answer data, file reading,
 * refusal of each missing input, and refusal of answers signed by the wrong key or encrypted for
 * another. The helper answer() builds a request, has the server answer it with a chosen status and
 * error values, and parses the result. Each test then opens that answer with the gateway
 * certificate and the client keystore.
 */
package com.torletec.webapi.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torletec.webapi.data.Action;
import com.torletec.webapi.data.ActionType;
import com.torletec.webapi.data.ECSWebApiResponse;
import com.torletec.webapi.data.ECSWebApiResponseData;
import com.torletec.webapi.data.ECSWebApiSimpleResponseData;
import com.torletec.webapi.data.TransactionStatus;
import com.torletec.webapi.stubs.ECSServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import org.junit.Test;

public class ECSWebApiClientTest {

	/**
	 * Every keystore in the folder opens with this one password.
	 */
	private static final String KEYS = "src/test/resources/keys/", PASSWORD = "changeit";

	private final ECSWebApiClient client = new ECSWebApiClient();

	/**
	 * A null name gives a null stream, which is how assertRefused passes a missing certificate or
	 * keystore.
	 */
	private InputStream key(String name) throws Exception {
		return name == null ? null : new ByteArrayInputStream(client.readFile(KEYS + name));
	}

	/** A request prepared for the server holding serverPfx, answered by the stand-in and parsed */
	private ECSWebApiResponse answer(String serverPfx, String serverCer, TransactionStatus status) throws Exception {
		// serverCer picks whom the request is encrypted to and serverPfx which key opens it, so
		// the two must be a matching pair or the server fails at its RSA step. The padded,
		// lower-case client id " abc " lets the round-trip test show it returns as "ABC". udf2 is
		// left null on purpose.
		String request = client.prepareRequestData("T-1", "999999990019", " abc ", Action.EKYC, ActionType.IRIS, "UDC-7", "a", null, "c", 2, key(serverCer), key("client.p12"), PASSWORD);
		ECSServerStandIn server = new ECSServerStandIn(client.readFile(KEYS + serverPfx), PASSWORD, client.readFile(KEYS + "client.cer"));
		return client.parseResponse(server.answer(request, status, true, "Device busy", new byte[] {1, 2, 3}));
	}

	@Test
	public void roundTripGivesBackTheRequestAndTheServersAnswer() throws Exception {
		ECSWebApiResponse res = answer("gateway.p12", "gateway.cer", TransactionStatus.FAILED);
		assertEquals("ABC", res.getClientId());
		ECSWebApiResponseData data = client.getResponseData(res, key("gateway.cer"), key("client.p12"), PASSWORD);
		assertEquals("T-1", data.getId());
		assertEquals("999999990019", data.getUid());
		assertEquals("ABC", data.getClientId());
		assertEquals(Action.EKYC, data.getAction());
		assertEquals(ActionType.IRIS, data.getActionType());
		assertEquals("a", data.getUdf1());
		assertNull(data.getUdf2());
		assertEquals("c", data.getUdf3());
		// The server stamps the answer with its own clock at whole seconds, so the test only
		// checks that the time is within a minute of now.
		assertTrue(Math.abs(data.getTimeStamp().getTime() - System.currentTimeMillis()) < 60000);
		assertEquals(TransactionStatus.FAILED, data.getStatus());
		assertTrue(data.getError());
		assertEquals("Device busy", data.getErrorMessage());
		assertArrayEquals(new byte[] {1, 2, 3}, data.getUidaiData());
	}

	@Test
	public void requestCarriesTheTimeItWasPreparedAt() throws Exception {
		// parseResponse reads a request too, since both envelopes carry clientId, data, signature
		// and skey. The test then opens it by hand with the gateway keystore.
		ECSWebApiResponse req = client.parseResponse(client.prepareRequestData("T-1", "999999990019", "abc", Action.AUTH, ActionType.OTP, "UDC-7", null, null, null, 1, key("gateway.cer"), key("client.p12"), PASSWORD));
		KeyStore gateway = KeyStore.getInstance("PKCS12");
		gateway.load(key("gateway.p12"), PASSWORD.toCharArray());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"), aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		rsa.init(Cipher.DECRYPT_MODE, gateway.getKey(gateway.aliases().nextElement(), PASSWORD.toCharArray()));
		// The RSA step yields the raw AES key, which then decrypts the JSON body.
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(req.getsKey()), "AES"));
		JSONObject data = (JSONObject)new JSONParser().parse(new String(aes.doFinal(req.getData())));
		// The test expects the request's timestamp in this pattern, to the second.
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String)data.get("timestamp")).getTime();
		assertTrue(Math.abs(time - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void simpleResponseGivesIdStatusAndTimestamp() throws Exception {
		ECSWebApiSimpleResponseData data = client.getSimpleResponseData(answer("gateway.p12", "gateway.cer", TransactionStatus.SUCCESS), key("gateway.cer"), key("client.p12"), PASSWORD);
		assertEquals("T-1", data.getId());
		assertEquals(TransactionStatus.SUCCESS, data.getStatus());
		assertNotNull(data.getTimeStamp());
	}

	@Test
	public void readFileGivesTheFilesBytes() throws Exception {
		assertArrayEquals(Files.readAllBytes(Paths.get(KEYS + "client.p12")), client.readFile(KEYS + "client.p12"));
	}

	@Test
	public void prepareRequestDataRefusesEachMissingValue() throws Exception {
		// Each row leaves out exactly one value, and messages are compared word for word, so
		// rewording one in the client breaks this test. A blank string counts as missing, like
		// null or empty.
		assertRefused("Id cannot be empty", null, "1", "C", "U", "gateway.cer", "client.p12", PASSWORD);
		assertRefused("Aadhaar Number cannot be empty", "1", " ", "C", "U", "gateway.cer", "client.p12", PASSWORD);
		assertRefused("Client ID cannot be empty", "1", "1", "", "U", "gateway.cer", "client.p12", PASSWORD);
		assertRefused("UDC cannot be empty", "1", "1", "C", null, "gateway.cer", "client.p12", PASSWORD);
		assertRefused("Gateway Certficate cannot be null", "1", "1", "C", "U", null, "client.p12", PASSWORD);
		assertRefused("Signing Certificate cannot be null", "1", "1", "C", "U", "gateway.cer", null, PASSWORD);
		assertRefused("Signing certificate password cannot be empty", "1", "1", "C", "U", "gateway.cer", "client.p12", " ");
	}

	private void assertRefused(String message, String id, String uid, String clientId, String udc, String gatewayCer, String signPfx, String password) throws Exception {
		// The key streams are opened outside the lambda, so a failure to read a key file fails the
		// test instead of passing as the expected exception.
		InputStream gateway = key(gatewayCer), pfx = key(signPfx);
		assertEquals(message, assertThrows(Exception.class, () -> client.prepareRequestData(id, uid, clientId, Action.AUTH, ActionType.OTP, udc, null, null, null, 1, gateway, pfx, password)).getMessage());
	}

	@Test
	public void answerFromAnotherSignerOrForAnotherKeyIsRefused() throws Exception {
		// the client's own key stands in for a server other than the gateway
		ECSWebApiResponse forged = answer("client.p12", "client.cer", TransactionStatus.SUCCESS);
		// This answer is signed with the client's key, so checking it against gateway.cer fails
		// even though client.p12 could still open its session key.
		assertEquals("Signature verification failed", assertThrows(Exception.class, () -> client.getResponseData(forged, key("gateway.cer"), key("client.p12"), PASSWORD)).getMessage());
		ECSWebApiResponse res = answer("gateway.p12", "gateway.cer", TransactionStatus.SUCCESS);
		// This answer is correctly signed, but its session key was encrypted for client.cer, so
		// gateway.p12 cannot recover it.
		assertEquals("Error decrypting Key", assertThrows(Exception.class, () -> client.getResponseData(res, key("gateway.cer"), key("gateway.p12"), PASSWORD)).getMessage());
	}
}
