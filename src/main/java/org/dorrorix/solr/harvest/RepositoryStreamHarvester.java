/*
 * Polls a repository over HTTP for published resources and turns each response into a batch of
 * change events. Each harvest posts a request carrying an "after" watermark taken from the last
 * accepted batch. If the X-Precise-Last-Modified header has not changed, the body is skipped;
 * otherwise it streams through generateResourceChangeEvents between the stream start and end
 * notifications. The watermark and the stored header advance only when every listener accepts the
 * batch and it holds at least one resource. A rejected or empty batch is therefore requested again
 * on the next poll.
 */
package org.dorrorix.solr.harvest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.repository.ProviderUtils;
import org.dorrorix.services.repository.RepositoryHttpConfig;

/**
 * Harvests data from the repository web service and passes it to the registered listeners.
 */
public final class RepositoryStreamHarvester extends AbstractStreamHarvester {
	
	private static final Log logger = LogFactory.getLog(RepositoryStreamHarvester.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	private String lastModifiedStr = null;
	private Date lastModifiedDate = null;
	
	private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	// HTTP dates carry English day and month names, whatever the host locale.
	private static final SimpleDateFormat preciseHTTPDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS zzz", Locale.US);
	static {
		// The watermark is sent in GMT with a literal Z appended, and the response header is
		// parsed as GMT.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		preciseHTTPDate.setCalendar(new GregorianCalendar(new SimpleTimeZone(0, "GMT"), Locale.getDefault()));
	}
		
	private final RepositoryHttpConfig repoConfig;
	private HttpClient httpclient;
	private String harvestURL;
	
		
	/**
	 * Creates a new repository harvester
	 * @param eiOntModel the ontology model
	 * @param institution the institution
	 * @param instRegistry the registry supplying the repository configuration of the institution
	 */
	public RepositoryStreamHarvester(EIOntModel eiOntModel, EIEntity institution, InstitutionRegistry instRegistry) {
		super(eiOntModel, institution);
		repoConfig = instRegistry.getRepositoryHttpConfig(institution.getURI().toString());
		httpclient = RepositoryHttpConfig.createHttpClient(repoConfig.getSearchUsername(), repoConfig.getSearchPassword());
		httpclient.setHttpConnectionManager(new SimpleHttpConnectionManager(false));
		harvestURL = repoConfig.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.HARVEST_URL);
		if (DEBUG) logger.debug("Created repository harvester for " + institution.getLabel() + " url: " + harvestURL);		
	}
	
	public String getHarvestInfo() {
		if (lastModifiedDate != null)
			return "Dataset:   " + formatWithTZ.format(lastModifiedDate) + "    [" + harvestURL + "]";
		else
			return harvestURL;
	}
		
	/**
	 * Harvests the resources published since the last harvest from the repository, generating
	 * a {@link org.dorrorix.search.harvest.ResourceChangeEvent} for every resource
	 */
	public void harvest() {		
		
		PostMethod method = new PostMethod(harvestURL);
		
		method.setParameter("view", "published-resources");
		method.setParameter("detail", "full");
		// On the first harvest there is no watermark, so the request carries no after parameter.
		if (lastModifiedDate != null)
			method.setParameter("after", format.format(lastModifiedDate) + "Z");
		
		InputStream is = null;

		try {
			int status = httpclient.executeMethod(method);
			if(status != HttpURLConnection.HTTP_OK)
			{
				// A 401 response returns silently, without reading or logging the body; any other
				// non-200 status logs the body.
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					return;
				}
				String response = ProviderUtils.getStringFromInputStream(method.getResponseBodyAsStream());
				logger.error(harvestURL + ": failed with status: " + status + "\r\n" + response);
				return;
			}
			
			String newLastModifiedStr = method.getResponseHeader("X-Precise-Last-Modified").getValue();
			
			// An unchanged header means nothing has changed since the accepted batch, so the body
			// is never parsed.
			if (newLastModifiedStr.equals(lastModifiedStr))
				return;
			
			Date newLastModifiedDate;
			try {
				// A header that does not parse aborts this harvest. The watermark stays as it was,
				// and the same request is repeated on the next poll.
				newLastModifiedDate = preciseHTTPDate.parse(newLastModifiedStr);
			} catch (ParseException e) {
				logger.error(harvestURL + ": Error parsing X-Precise-Last-Modified " + newLastModifiedStr);
				return;
			}
				
			is = method.getResponseBodyAsStream();			
			
	        notifyChangeStreamStart();
	        int count = generateResourceChangeEvents(is);
	        // If any listener rejects the batch, nothing is recorded and this method logs no
	        // error.
	        if (notifyChangeStreamEnd(newLastModifiedDate)) {
	        	if (count > 0) {
					lastModifiedStr = newLastModifiedStr;
					lastModifiedDate = newLastModifiedDate;
		            if (!hasInitialData && count > 0) {
		            	hasInitialData = true;
	            		logger.debug(institution.getLabel() + " initial data has been harvested.");
		            }
	        	} else {
	                // An accepted batch with zero resources keeps the old watermark. It logs the
	                // request URL, the after parameter and the returned header.
	                StringBuilder buf = new StringBuilder("Response with zero events\r\n");
	                buf.append("Request url: " + method.getURI() + "\r\n");
	                if (lastModifiedDate != null)
	                	buf.append("Request param: after: " + format.format(lastModifiedDate) + "Z" + "\r\n");
	                buf.append("Reponse header: X-Precise-Last-Modified: " + newLastModifiedStr  + "\r\n");
	                logger.error(buf.toString());
	        	}
	        }
								
		} catch (IOException e) {
			logger.error("Unexpected error in RepositoryStreamHarvester " + harvestURL, e);
		} finally {
            // The connection is released on every path, including the early returns after the
            // status and header checks.
            method.releaseConnection();
			if (is != null) try { is.close(); } catch (IOException ioe) {}
		}
	}
			
}
