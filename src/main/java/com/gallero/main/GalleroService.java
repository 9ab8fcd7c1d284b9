package com.gallero.main;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GalleroService {

	public String createPdfFromUrl(String udid, String url, String cookies,
			String pageSizeIndex, boolean printBackground) {
		String METHOD_NAME = "generatePdfFromUrl";
		String NAMESPACE = "http://soap-namespace.example";
		String SOAP_ACTION = "generatePdfFromUrl";
		String URL = "http://pdf-service.example:8080/pdfservlet/services/PdfFromUrlService";

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		// Set the parameter passed to the web service method
		request.addProperty("udid", udid);
		request.addProperty("url", url);
		request.addProperty("cookies", cookies);
		request.addProperty("pageSize", pageSizeIndex);
		request.addProperty("printBackground", Boolean.toString(printBackground));

		// Create the SOAP envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		// Set the web service method request to the envelope object
		envelope.setOutputSoapObject(request);

		// Register marshalling of float and double values
		MarshalFloat marshal = new MarshalFloat();
		marshal.register(envelope);

		// Use the Android transport class
		HttpTransportSE transport = new HttpTransportSE(URL);
		transport.debug = true;

		String result = null;
		try {

			// Send the SOAP request
			transport.call(SOAP_ACTION, envelope);

			// Retrieve the response from the SOAP envelope
			result = envelope.getResponse().toString();
		} catch (Exception e) {
			e.printStackTrace();
			if (transport.responseDump != null)
				System.out.println(transport.responseDump);
			result = null;
		}
		return result;
	}
	
	public String createPdfFromHtml(String udid, String html, String cookies,
			String pageSizeIndex, boolean printBackground) {
		String METHOD_NAME = "generatePdfFromHtml";
		String NAMESPACE = "http://soap-namespace.example";
		String SOAP_ACTION = "generatePdfFromHtml";
		String URL = "http://pdf-service.example:8080/pdfservlet/services/PdfFromUrlService";

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		// Set the parameter passed to the web service method
		request.addProperty("udid", udid);
		request.addProperty("htmlString", html);
		request.addProperty("cookies", cookies);
		request.addProperty("pageSize", pageSizeIndex);
		request.addProperty("printBackground", Boolean.toString(printBackground));

		// Create the SOAP envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		// Set the web service method request to the envelope object
		envelope.setOutputSoapObject(request);

		// Register marshalling of float and double values
		MarshalFloat marshal = new MarshalFloat();
		marshal.register(envelope);

		// Use the Android transport class
		HttpTransportSE transport = new HttpTransportSE(URL);
		transport.debug = true;

		String result = null;
		try {

			// Send the SOAP request
			transport.call(SOAP_ACTION, envelope);

			// Retrieve the response from the SOAP envelope
			result = envelope.getResponse().toString();
		} catch (Exception e) {
			e.printStackTrace();
			if (transport.responseDump != null)
				System.out.println(transport.responseDump);
			result = null;
		}
		return result;
	}
}
