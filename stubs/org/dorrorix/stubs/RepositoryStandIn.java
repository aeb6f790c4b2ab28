/*
 * Stand-in for the repository's harvest web service, which cannot be had here: a small working
 * replacement for the tests and for trying the library on this machine, not the real service.
 */
package org.dorrorix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.query.ParameterizedSparqlString;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.jena.riot.RDFDataMgr;
import org.dorrorix.services.repository.RepositoryHttpConfig;

/**
 * Answers a POST to the harvest path, with view=published-resources and detail=full, with the
 * statements of every resource of the Turtle data file whose dcterms:modified date is after the
 * "after" parameter (every resource without it), as SPARQL XML results grouped by subject, and
 * with the latest modification date of the data in X-Precise-Last-Modified. The data file is read
 * on each request. Requests without the search account get 401.
 */
public final class RepositoryStandIn {

	private static final String MODIFIED = "http://purl.org/dc/terms/modified";
	private static final String QUERY = "SELECT ?subject ?predicate ?object WHERE { ?subject <" + MODIFIED + "> ?modified "
			+ "FILTER (?modified > ?after) ?subject ?predicate ?object } ORDER BY ?subject";

	private RepositoryStandIn() {
	}

	/**
	 * Starts the stand-in on a loopback port (0 for a free one).
	 */
	public static HttpServer start(int port, final String dataFile, final String username, final String password) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String path = new RepositoryHttpConfig("", username, password).getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.HARVEST_URL);
		server.createContext(path, exchange -> harvest(exchange, dataFile)).setAuthenticator(new BasicAuthenticator("repository") {
			@Override
			public boolean checkCredentials(String user, String pass) {
				return username.equals(user) && password.equals(pass);
			}
		});
		server.start();
		return server;
	}

	private static void harvest(HttpExchange exchange, String dataFile) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				params.put(URLDecoder.decode(nameValue[0], "ISO-8859-1"), URLDecoder.decode(nameValue[1], "ISO-8859-1"));
		}
		if (!"POST".equals(exchange.getRequestMethod()) || !"published-resources".equals(params.get("view")) || !"full".equals(params.get("detail"))) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}

		Model data = RDFDataMgr.loadModel(dataFile);
		Calendar latest = null;
		for (RDFNode modified : data.listObjectsOfProperty(data.createProperty(MODIFIED)).toList()) {
			Calendar date = ((XSDDateTime)modified.asLiteral().getValue()).asCalendar();
			if (null == latest || date.after(latest))
				latest = date;
		}
		String after = params.get("after");
		ParameterizedSparqlString query = new ParameterizedSparqlString(QUERY);
		query.setLiteral("after", null == after ? "0001-01-01T00:00:00Z" : after, XSDDatatype.XSDdateTime);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		QueryExecution execution = QueryExecutionFactory.create(query.asQuery(), data);
		try {
			ResultSetFormatter.outputAsXML(body, execution.execSelect());
		} finally {
			execution.close();
		}

		if (null != latest) {
			SimpleDateFormat preciseHTTPDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS zzz", Locale.US);
			preciseHTTPDate.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().add("X-Precise-Last-Modified", preciseHTTPDate.format(latest.getTime()));
		}
		exchange.getResponseHeaders().add("Content-Type", "application/sparql-results+xml");
		exchange.sendResponseHeaders(200, body.size());
		OutputStream out = exchange.getResponseBody();
		body.writeTo(out);
		out.close();
	}

	/**
	 * Arguments: port, Turtle data file, search username, search password.
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Repository stand-in at http://localhost:" + server.getAddress().getPort() + " serving " + args[1]);
	}
}
