package org.dorrorix.solr.harvest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Harvests data from a named file relative to the current working directory,
 * delivering it to the registered listeners. The data is read only once.
 */
public final class FileStreamHarvester extends AbstractStreamHarvester {
	
	private static final Log logger = LogFactory.getLog(FileStreamHarvester.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	private Date lastModifiedDate = null;
	
	private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final SimpleDateFormat preciseHTTPDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS zzz");
	static {
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		preciseHTTPDate.setCalendar(new GregorianCalendar(new SimpleTimeZone(0, "GMT"), Locale.getDefault()));
	}
		
	private final String fileName;
		
	/**
	 * Creates a new file-based harvester
	 * @param eiOntModel the ontology model
	 * @param institution the institution
	 * @param instRegistry the registry supplying tier and local node id for the file name
	 */
	public FileStreamHarvester(EIOntModel eiOntModel, EIEntity institution, InstitutionRegistry instRegistry) {
		super(eiOntModel, institution);
		String tier = instRegistry.getTier();
		String subdomain = instRegistry.getLocalNodeId();
		
		// Resolved against the working directory. For example, tier "prod" and node id "abc" give
		// "prod_abc.txt".
		fileName = tier + "_" + subdomain + ".txt";
		if (DEBUG) logger.debug("Created file-based harvester for " + institution.getLabel());
	}
	
	public String getHarvestInfo() {
		if (lastModifiedDate != null)
			return "Dataset:   " + formatWithTZ.format(lastModifiedDate) + "       [" + fileName + "]";
		else
			return fileName;
	}
		
	/**
	 * Harvests data from the file. Generates events for all the resources using the
	 * {@link #generateResourceChangeEvents(InputStream)} method
	 */
	public void harvest() {				
		// The file is read only once. After the first completed read, every later poll returns
		// here.
		if (hasInitialData)
			return; // we're done
		
		if (DEBUG) logger.debug("Reading harvest data from " + fileName);

		InputStream is = null;

		try {
			// read from the file, announcing the stream only once the file is open
			is = new FileInputStream(fileName);
	        notifyChangeStreamStart();
	        // This is the time of the read, not the file's modification time.
	        lastModifiedDate = new Date();
	        generateResourceChangeEvents(is);
	        // The listener result is ignored, so the file is not re-read even if a listener fails.
	        notifyChangeStreamEnd(lastModifiedDate);
	        
	        hasInitialData = true;
								
		} catch (IOException e) {
			logger.error("Unexpected error in FileStreamHarvester " + fileName, e);
		} finally {
			if (is != null) try { is.close(); } catch (IOException ioe) {}
		}
	}
			
}
