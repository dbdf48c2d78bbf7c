/*
 * Runs one full exchange and prints the result: reads the four key files, has ECSWebApiClient
 * build a signed, encrypted request, lets ECSServerStandIn open and answer it, then parses,
 * verifies and decrypts that answer. The client side uses the gateway certificate and the client
 * keystore. The server side uses the gateway keystore and the client certificate, so each side can
 * open what the other sealed. Any failure while preparing the request is printed and ends the run.
 */
package com.torletec.webapi.example;

import com.torletec.webapi.client.ECSWebApiClient;
import com.torletec.webapi.data.Action;
import com.torletec.webapi.data.ActionType;
import com.torletec.webapi.data.ECSWebApiResponse;
import com.torletec.webapi.data.ECSWebApiResponseData;
import com.torletec.webapi.data.ECSWebApiSimpleResponseData;
import com.torletec.webapi.data.TransactionStatus;
import com.torletec.webapi.stubs.ECSServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

/**
 * Plays a caller of ECSWebApiClient from start to end, with the ECS Server stand-in as its server.
 * Arguments: keyFolder password id aadhaarNumber clientId action actionType udc [udf1 [udf2 [udf3]]];
 * the key folder holds client.p12, client.cer, gateway.p12 and gateway.cer, both keystores under the password.
 */
public class ECSWebApiExample {

	public static void main(String[] args) throws Exception {
		ECSWebApiClient client = new ECSWebApiClient();
		// The separator is added once here so each of the four file names below can be joined
		// straight onto the folder argument.
		String folder = args[0] + File.separator, password = args[1];
		byte[] clientPfx = client.readFile(folder + "client.p12");
		byte[] clientCer = client.readFile(folder + "client.cer");
		byte[] gatewayPfx = client.readFile(folder + "gateway.p12");
		byte[] gatewayCer = client.readFile(folder + "gateway.cer");

		String request;
		try {
			// Missing trailing arguments become null udf values. A bad action or action type name
			// throws from valueOf inside the try and is printed like any other refusal.
			request = client.prepareRequestData(args[2], args[3], args[4], Action.valueOf(args[5]), ActionType.valueOf(args[6]), args[7],
					args.length > 8 ? args[8] : null, args.length > 9 ? args[9] : null, args.length > 10 ? args[10] : null, 3,
					new ByteArrayInputStream(gatewayCer), new ByteArrayInputStream(clientPfx), password);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return;
		}
		System.out.println("request: " + request);

		// The answer reports SUCCESS with no error and passes no UIDAI data, which the server
		// leaves out of its answer.
		String answer = new ECSServerStandIn(gatewayPfx, password, clientCer).answer(request, TransactionStatus.SUCCESS, false, null, null);
		ECSWebApiResponse res = client.parseResponse(answer);
		// The client id can be read before any decryption because the server copies it into the
		// answer envelope in plain.
		System.out.println("answer for: " + res.getClientId());

		// Fresh streams over the same bytes are made for each call rather than reused, so each
		// call reads its key material from the start.
		ECSWebApiResponseData data = client.getResponseData(res, new ByteArrayInputStream(gatewayCer), new ByteArrayInputStream(clientPfx), password);
		System.out.println("id: " + data.getId());
		System.out.println("uid: " + data.getUid());
		System.out.println("clientId: " + data.getClientId());
		System.out.println("action: " + data.getAction());
		System.out.println("actionType: " + data.getActionType());
		System.out.println("timeStamp: " + data.getTimeStamp());
		System.out.println("status: " + data.getStatus());
		System.out.println("udf1: " + data.getUdf1());
		System.out.println("udf2: " + data.getUdf2());
		System.out.println("udf3: " + data.getUdf3());
		System.out.println("error: " + data.getError());
		System.out.println("errorMessage: " + data.getErrorMessage());
		System.out.println("uidaiData: " + Arrays.toString(data.getUidaiData()));

		ECSWebApiSimpleResponseData simple = client.getSimpleResponseData(res, new ByteArrayInputStream(gatewayCer), new ByteArrayInputStream(clientPfx), password);
		System.out.println("simple: " + simple.getId() + " " + simple.getStatus() + " " + simple.getTimeStamp());
	}
}
