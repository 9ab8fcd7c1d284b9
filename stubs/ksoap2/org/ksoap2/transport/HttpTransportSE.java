/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by the
 * registries): POSTs the envelope with its SOAPAction and reads the reply.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

	public boolean debug;

	public String responseDump;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = connection.getOutputStream();
		out.write(envelope.write().getBytes("UTF-8"));
		out.close();
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] reply = in == null ? new byte[0] : in.readAllBytes();
		// With debug set, only the reply is kept; ksoap2 also keeps the sent request in
		// requestDump.
		if (debug)
			responseDump = new String(reply, "UTF-8");
		envelope.parse(new ByteArrayInputStream(reply)); // a SOAP fault throws here
		if (status >= 400)
			throw new IOException("HTTP error " + status);
	}
}
