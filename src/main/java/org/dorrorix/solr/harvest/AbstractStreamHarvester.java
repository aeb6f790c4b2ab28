/*
 * Turns SPARQL XML result streams into per-resource change events and delivers them to registered
 * listeners. It also runs a background thread that calls the subclass harvest method again and
 * again. A subclass harvest calls notifyChangeStreamStart, then generateResourceChangeEvents, then
 * notifyChangeStreamEnd, so listeners see a start, a series of events and an end for each batch.
 * generateResourceChangeEvents groups consecutive query solutions by subject into a small Jena
 * model, and createChangeEventFromModel maps that model onto the ontology model's classes and
 * properties. A listener that throws is logged and does not stop delivery to the remaining
 * listeners.
 */
package org.dorrorix.solr.harvest;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.search.harvest.PollingDataHarvester;
import org.dorrorix.search.harvest.ResourceChangeEvent;
import org.dorrorix.search.harvest.ResourceChangeListener;

/**
 * Base class for processing data file from repository or simply RDF file
 */
public abstract class AbstractStreamHarvester implements PollingDataHarvester {
	
	private static final Log logger = LogFactory.getLog(AbstractStreamHarvester.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	private static final String SUBJECT = "subject";
	private static final String PREDICATE = "predicate";
	private static final String OBJECT = "object";
	
	protected static final DateFormat formatWithTZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
	private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final SimpleDateFormat preciseHTTPDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS zzz");
	static {
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		preciseHTTPDate.setCalendar(new GregorianCalendar(new SimpleTimeZone(0, "GMT"), Locale.getDefault()));
	}

	/**
	 * eiOntModel decides which types are accepted and which properties of each type are copied
	 * into an event. institution is passed to every stream start and end callback and set on each
	 * event.
	 */
	protected final EIOntModel eiOntModel;
	protected final EIEntity institution;

	/**
	 * Listeners are called in registration order by every notify method.
	 */
	private final List<ResourceChangeListener> listeners = new ArrayList<ResourceChangeListener>();
	private final Set<String> labelURIs;
	/**
	 * Property URIs whose object value is stored as the event's provider instead of as an ordinary
	 * object property.
	 */
	private final Set<EIURI> resourceProviderProperties;

	/**
	 * Subclasses set this once a first batch has been delivered. It is volatile so a value written
	 * on the polling thread is visible to callers of hasInitialData on other threads.
	 */
	protected volatile boolean hasInitialData = false;
	
	private DataHarvestPoller pollingThread;
	/**
	 * A daemon thread at minimum priority that calls harvest forever, pausing ten seconds after
	 * each attempt whether or not it succeeded. Because it is a daemon, it does not keep the JVM
	 * running.
	 */
	private class DataHarvestPoller extends Thread {
		DataHarvestPoller() {
			super("DataHarvestPoller");
			setPriority(MIN_PRIORITY);
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					harvest();
				} catch (Throwable t) {
					logger.error("Unexpected error during harvest", t);
				}
				try {
					// Interruption is swallowed, so interrupting the thread only cuts the current
					// pause short and never stops the loop.
					Thread.sleep(10000);
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		}
	}	
	
	protected AbstractStreamHarvester(EIOntModel eiOntModel, EIEntity institution) {
		this.eiOntModel = eiOntModel;
		this.institution = institution;
		
		// The cast requires the model to be a JenaEIOntModel; any other implementation throws
		// ClassCastException here.
		List<Property> preferredLabelProperties = ((JenaEIOntModel)eiOntModel).getPrefLabelProperties();
		labelURIs = new HashSet<String>();
		for (Property prop : preferredLabelProperties)
			labelURIs.add(prop.getURI());
		
		this.resourceProviderProperties = eiOntModel.getResourceProviderProperties();
	}   
    
    public boolean hasInitialData() {
    	return hasInitialData;
    }
    
    /**
     * Synchronized and idempotent: a second call finds the existing thread and returns, so at most
     * one poller runs per instance.
     */
    public synchronized void startPolling() {
    	if (null != pollingThread)
    		return;
    	pollingThread = new DataHarvestPoller();
    	pollingThread.start();
    }
    
    public abstract String getHarvestInfo();
    
    
    // ***********************************************************************************************
    // PollingDataHarvester listener methods
    // ***********************************************************************************************
	
	public void addChangeListener(ResourceChangeListener listener) {
		listeners.add(listener);
	}

	protected void notifyChangeStreamStart() {
		for (ResourceChangeListener listener : listeners) {
			try {
				listener.onChangeStreamStart(institution);
			} catch (Throwable t) {
				logger.error("Unexpected error during onChangeStreamStart notification", t);
				// but keep going...
			}
		}
	}
	
	protected void notifyChangeEvent(ResourceChangeEvent event) {
		if (null == event)
			return;
		for (ResourceChangeListener listener : listeners) {
			try {
				listener.onChangeEvent(event);
			} catch (Throwable t) {
				logger.error("Unexpected error during onChangeEvent notification", t);
				// but keep going...
			}
		}
	}

	/**
	 * Every listener is called even after one fails. The method returns false if any listener
	 * returned false or threw, and the repository harvester uses that result to decide whether to
	 * accept the batch.
	 */
	protected boolean notifyChangeStreamEnd(Date lastModifiedDate) {
		boolean success = true;
		for (ResourceChangeListener listener : listeners) {
			try {
				if (!listener.onChangeStreamEnd(institution, lastModifiedDate))
					success = false;
			} catch (Throwable t) {
				logger.error("Unexpected error during onChangeStreamEnd notification", t);
				// but keep going...
				success = false;
			}
		}
		return success;
	}
	
    protected void notifyOptimize() {
		for (ResourceChangeListener listener : listeners) {
			try {
				listener.optimize();
			} catch (Throwable t) {
				logger.error("Unexpected error during optimize notification", t);
				// but keep going...
			}
		}
    }

	
	// ***********************************************************************************************
	// shared processing
	// ***********************************************************************************************
	
	/**
	 * Generates a ResourceChangeEvent for each resource described in the results of the input
	 * SPARQL query, and notifies all of the registered listeners
	 * @param is the jena xml containing the resources to update
	 * @return the number of resources processed
	 */
	protected int generateResourceChangeEvents(InputStream is) {
		
		// querySolutionCount counts rows and is only used to detect an empty response.
		// changeEventCount counts subject groups and is the value returned.
		int querySolutionCount = 0;
		int changeEventCount = 0;
		String currentURI = null;
		Model model = null;
		
		ResultSet resultSet = ResultSetFactory.fromXML(is); // parses XML directly
		// Solutions must arrive grouped by subject, because an event is emitted whenever the
		// subject changes. Rows with subjects A, A, B, B yield two events, but A, B, A yields
		// three, with A split across two separate events.
		while (resultSet.hasNext()) {
			QuerySolution soln = resultSet.next();
			querySolutionCount++;
			Resource resource = soln.getResource(SUBJECT);
			String nextURI = resource.getURI();
			if (null == currentURI) {
				currentURI = nextURI;
				model = ModelFactory.createDefaultModel();
			} else if (!currentURI.equals(nextURI)) {
				// The finished subject's model is flushed before a new one is started. The count
				// rises even when the mapping returns null and notifyChangeEvent drops the event,
				// so the return value counts subjects, not delivered events.
				notifyChangeEvent(createChangeEventFromModel(currentURI, model));
				changeEventCount++;
				currentURI = nextURI;
				model = ModelFactory.createDefaultModel();
			}
			Resource property = soln.getResource(PREDICATE);
			RDFNode value = soln.get(OBJECT);
			Property predicate = model.createProperty(property.getURI());
			model.add(model.createStatement(resource, predicate, value));
		}
		// Flushes the last group, which has no following subject to trigger it. currentURI is
		// still null only when there were no rows at all.
		if (null != currentURI) {
			notifyChangeEvent(createChangeEventFromModel(currentURI, model));
			changeEventCount++;
		}
		
		if (0 == querySolutionCount)
			logger.error("Harvest response body contained zero statements");
		
		return changeEventCount;
	}
	
	// ***********************************************************************************************
	// MAPPING FROM Jena Model TO ResourceChangeEvent
	// ***********************************************************************************************

	private ResourceChangeEvent createChangeEventFromModel(String uri, Model model) {

		// The model holds only this one subject's statements, so later lookups over the whole
		// model see only this resource's values.
		Resource resource = model.getResource(uri);
		
		// check for deleted status first; deleted resources may lack label and type
		Property isDeleted = model.getProperty("http://eagle-i.org/ont/repo/1.0/isDeleted");
		// Deleted resources are handled first. A true boolean literal yields an event that carries
		// the isDeleted URI as its first argument and the local name as its label, with no type
		// and no properties.
		if (null != isDeleted) {
			Statement s = resource.getProperty(isDeleted);
			if (null != s) {
				if (s.getObject().isLiteral() && ((Literal)s.getObject()).getBoolean()) {
					EIEntity entity = EIEntity.create(EIURI.create(resource.getURI()), resource.getLocalName());
					ResourceChangeEvent result = new ResourceChangeEvent("http://eagle-i.org/ont/repo/1.0/isDeleted", entity);
					result.setEntity(entity);
					result.setInstitution(institution);
					return result;
				}
			}				
		}
		
		Statement labelStmt = resource.getProperty(RDFS.label);
		String label = null;
		if (null != labelStmt)
			label = labelStmt.getLiteral().getLexicalForm();

		// A missing label, a missing type, or a type unknown to the ontology model each logs an
		// error and returns null, and notifyChangeEvent ignores null.
		if (null == label) {
			logger.error("Resource " + resource.getURI() + " is missing label");
			return null;
		}
				
		EIEntity entity = EIEntity.create(EIURI.create(resource.getURI()), label);
		ResourceChangeEvent result = new ResourceChangeEvent(null, entity);

		result.setInstitution(institution);
		
		Statement type = resource.getProperty(RDF.type);
		String typeURIStr = null;
		// Only one rdf:type statement is read. When the resource has several types, Jena decides
		// which one is returned.
		if (null != type)
			typeURIStr = ((Resource)type.getObject()).getURI();
		if (null == typeURIStr) {
			logger.error(entity.toString() + " is missing type");
			return null;
		}
		
		EIURI typeURI = EIURI.create(typeURIStr);
		
		if (!eiOntModel.isModelClassURI(typeURIStr)) {
			logger.error(entity.toString() + " has type " + typeURIStr + " that does not exist in eagle-i data model");
			return null;
		}
		
		EIClass typeClass = eiOntModel.getClass(typeURI);
		assert(null != typeClass);
		EIEntity typeEntity = typeClass.getEntity();
		result.setType(typeEntity);
		
		// add all properties described for this type
		for (EIProperty eiProp : eiOntModel.getProperties(typeURI)) {
						
			EIURI eiURI = eiProp.getEntity().getURI();
			
			Property modelProp = model.getProperty(eiURI.toString());
			if (null == modelProp) {
				continue;
			}
			
			List<RDFNode> objects = model.listObjectsOfProperty(modelProp).toList();
			
			// Each value is checked against the property kind. Datatype properties need a Literal
			// and keep its lexical form; object properties need a Resource. A mismatched value is
			// logged and skipped, and the remaining values are still processed.
			for (RDFNode object : objects) {
				if (eiProp instanceof EIDatatypeProperty) {
					if (!(object instanceof Literal)) {
						logger.error(entity.toString() + " of type " + typeEntity.toString() +
									 " has datatype property " + eiProp.toString() +
									 " with non-Literal value: " + object.toString());
						continue;						
					}
					result.addDataTypeProperty((EIDatatypeProperty)eiProp, ((Literal)object).getLexicalForm());
				} else {
					if (!(object instanceof Resource)) {
						logger.error(entity.toString() + " of type " + typeEntity.toString() +
								 " has object property " + eiProp.toString() +
								 " with non-Resource value: " + object.toString());
						continue;						
					}
					Resource value = (Resource)object;
					EIURI valueURI = EIURI.create(value.getURI());
					// A provider property sets the single provider field, so when there are
					// several provider values the last one processed wins.
					if (resourceProviderProperties.contains(eiURI)) {
						result.setProvider(valueURI);
					} else {
						result.addObjectProperty((EIObjectProperty)eiProp, valueURI);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Exceptions from a listener are not caught here, so they reach the caller and the listeners
	 * after it are not called.
	 */
	public void optimize() {
		for (ResourceChangeListener listener : listeners)
			listener.optimize();
	}
}
