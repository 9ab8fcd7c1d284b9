/*
 * Stand-in for the PDF service that GalleroService calls (the real server can't
 * be had here): a SOAP endpoint at /pdfservlet/services/PdfFromUrlService that
 * renders a fetched page or the given HTML to a PDF, and serves the made files
 * below /pdfservlet/. The README says how to start it alone.
 */
package pdfservice;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PdfService implements HttpHandler {

	private static final String ENDPOINT = "/pdfservlet/services/PdfFromUrlService";

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The app's PaperSizeValues, which the request's pageSize indexes. */
	private static final String[] PAPER_SIZES = { "A4", "Letter", "Legal" };

	private final File dir;

	public PdfService(File dir) {
		this.dir = dir;
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/pdfservlet/", new PdfService(Files.createTempDirectory("pdfservice").toFile()));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(8080);
		System.out.println("PDF service stand-in listening on port 8080");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] answer = new byte[0];
		if (path.equals(ENDPOINT)) {
			String body;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element call = firstElement(factory.newDocumentBuilder().parse(exchange.getRequestBody())
						.getElementsByTagNameNS(ENV, "Body").item(0));
				String method = call.getLocalName();
				body = "<ns:" + method + "Response xmlns:ns=\"" + call.getNamespaceURI() + "\"><return>"
						+ makePdf(method, call) + "</return></ns:" + method + "Response>";
			} catch (Exception e) {
				status = 500;
				body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
						+ String.valueOf(e).replace("&", "&amp;").replace("<", "&lt;")
						+ "</faultstring></soapenv:Fault>";
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			answer = ("<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body>" + body
					+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile()) {
				exchange.getResponseHeaders().set("Content-Type", "application/pdf");
				answer = Files.readAllBytes(file.toPath());
			} else
				status = 404;
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private String makePdf(String method, Element call) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		for (Element property = firstElement(call); property != null; property = nextElement(property))
			properties.put(property.getLocalName(), "true".equals(property.getAttributeNS(
					"http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null : property.getTextContent());
		String html;
		String baseUri = "";
		if (method.equals("generatePdfFromUrl")) {
			baseUri = properties.get("url");
			html = fetch(baseUri, properties.get("cookies"));
		} else if (method.equals("generatePdfFromHtml"))
			html = properties.get("htmlString");
		else
			throw new IllegalArgumentException("Unknown method " + method);
		org.jsoup.nodes.Document page = Jsoup.parse(html, baseUri);
		String css = "@page { size: " + PAPER_SIZES[Integer.parseInt(properties.get("pageSize"))] + "; }";
		if (!Boolean.parseBoolean(properties.get("printBackground")))
			css += " * { background: none !important; }";
		page.head().appendElement("style").text(css);
		File file = new File(dir, UUID.randomUUID() + ".pdf");
		try (OutputStream out = new FileOutputStream(file)) {
			new PdfRendererBuilder().withW3cDocument(new W3CDom().fromJsoup(page), baseUri)
					.toStream(out).run();
		}
		return file.getName();
	}

	private static String fetch(String url, String cookies) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (cookies != null && cookies.length() > 0)
			connection.setRequestProperty("Cookie", cookies);
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Element firstElement(Node parent) {
		Node node = parent.getFirstChild();
		return node == null || node instanceof Element ? (Element) node : nextElement(node);
	}

	private static Element nextElement(Node node) {
		for (node = node.getNextSibling(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				return (Element) node;
		return null;
	}
}
