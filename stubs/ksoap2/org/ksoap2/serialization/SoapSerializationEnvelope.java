/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by the
 * registries): writes the request as a SOAP 1.1 envelope and reads the reply.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private SoapObject request;

	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	/**
	 * Gives the reply's text as a String; ksoap2 returns a SoapPrimitive or SoapObject here.
	 */
	public Object getResponse() {
		return response;
	}

	public String write() {
		StringBuilder xml = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"" + ENV
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><n0:"
				+ request.name + " xmlns:n0=\"" + request.namespace + "\">");
		for (Map.Entry<String, Object> property : request.properties.entrySet()) {
			xml.append('<').append(property.getKey());
			if (property.getValue() == null)
				xml.append(" xsi:nil=\"true\"/>");
			else
				xml.append('>').append(property.getValue().toString().replace("&", "&amp;")
						.replace("<", "&lt;").replace(">", "&gt;"))
						.append("</").append(property.getKey()).append('>');
		}
		return xml.append("</n0:" + request.name + "></soapenv:Body></soapenv:Envelope>").toString();
	}

	/**
	 * Reads a reply: the response is the value in the body's element; a fault throws.
	 */
	public void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
		Element answer = firstElement(body);
		// A fault throws from parse in this stub, whereas ksoap2 keeps a SoapFault and throws it
		// from getResponse.
		if ("Fault".equals(answer.getLocalName()))
			throw new IOException("SOAP fault: "
					+ answer.getElementsByTagName("faultstring").item(0).getTextContent());
		Element value = firstElement(answer);
		response = (value == null ? answer : value).getTextContent();
	}

	private static Element firstElement(Node parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				return (Element) node;
		return null;
	}
}
