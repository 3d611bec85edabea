package com.fendenor.irf.core.metrics;

import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.config.StandardPropertyReader;
import com.fendenor.irf.core.MetricItem;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.logging.LoggerHelper;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

/**
 * implementation to send the metrics details to T24
 *
 */
public class T24MetricsFlusher extends AbstractMetricFlusher {
	/**
	 * Logger instance
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Reference to T24 connection factory helps to get the T24 connection
	 * details.
	 */
	private IT24ConnectionFactory connectionFactory;
	
	/**
	 * Cache will have parameter with cache name
	 */
	private static final String CACHE_NAME = "T24VERSION";
	
	
	private StandardPropertyReader propertyPath = null;
		
	/**
	 * @return the connectionFactory
	 */
	public IT24ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * @param connectionFactory
	 *            the connectionFactory to set
	 */
	public void setConnectionFactory(
			IT24ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	/**
	 * @return the property reader
	 */
	public StandardPropertyReader getpropertyPath() {
		return propertyPath;
	}

	/**
	 * @param propertyPath
	 *            the property reader to set
	 */
	public void setpropertyPath(StandardPropertyReader propertyPath) {
		this.propertyPath = propertyPath;
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fendenor.irf.core.metrics.AbstractMetricFlusher#flush(java.util.
	 * Queue)
	 */
	@Override
	public void flush(Queue<MetricItem> items) {
		/**
		 * form the OFS 
		 * 	send the OFS request to T24
		 * 		Log the request and response
		 */
		String ofs = produceOFS(items);
		
		// Send request 
		AbstractT24Connection connection = connectionFactory.createConnection();

		// Credentials come from the connection's own properties. When they are null or empty, the
		// request is flagged as a metadata request in the ServiceContext below.
		OFSSecurityContext securityContext = OFSSecurityContext.createSecurityContext(
				null, connection.getPropertyReader().getProperties());
		boolean isMetaDataRequest = securityContext.getCredentials() == null
				|| securityContext.getCredentials().isEmpty();
		ServiceContext srvContext = new ServiceContext("", false,
				isMetaDataRequest);

		connection.setSrvContext(srvContext);

		// Every brace in the produced OFS becomes a square bracket, including braces inside field
		// values.
		String ofsRequest = ofs.replace("{", "[").replace("}", "]");

		// log request
		logger.debug("T24 Request: " + LoggerHelper.format(ofsRequest));

		String response = connection.sendOFSRequest(ofsRequest);

		logger.debug("T24 Response:" + response);

	}

	/**
	 * form the OFS string
	 * structure looks like below (including sample data)
	 * [EB.USAGE.STATISTICS,EB.API.USAGE.STATISTICS.1.0.0,I,AA1534310002//GB0010001,
	 * DATE.POST:1:1::=20181231,
	 * IN.API.ID:1:1=AA.API,
	 * IN.API.COUNT:1:1=16,
	 * IN.OPER:1:1=read,
	 * IN.URL.INFO:1:1=/AA.API/read,
	 * IN.OPER.COUNT:1:1=2,
	 * IN.OPER:1:2=create,
	 * IN.URL.INFO:1:2=/AA.API/read,
	 * IN.OPER.COUNT:1:2=10,
	 * IN.OPER:1:3=delete,
	 * IN.URL.INFO:1:3=/AA.API/read,
	 * IN.OPER.COUNT:1:3=4
	 * ,IN.API.ID:2:1=UPI.EASY.PAYMENT,
	 * IN.API.COUNT:2:1=1,
	 * IN.OPER:2:1=read,
	 * IN.URL.INFO:2:1=/UPI.EASY.PAYMENT/read,
	 * IN.OPER.COUNT:2:1=1]
	 * @param items the collection of metric items
	 * @return the T24Request string
	 */
	public String produceOFS(Collection<MetricItem> items) {
		/*
		 * [EB.USAGE.STATISTICS,EB.API.USAGE.STATISTICS.1.0.0,I,AA1534310002
		 * //GB0010001,DATE.POST:1:1::=20181231,IN.API.ID:1:1=API.TWO,IN.API.COUNT:1
		 * :1=6,IN.OPER:1:1=create, IN.URL.INFO:1:1=/a24/v1.0/API-TWO ,IN.OPER.COUNT
		 * :1:1=2,IN.OPER:1:2=read,IN.URL.INFO:1:2=/a24/v1.0/API-TWO
		 * ,IN.OPER.COUNT:1:2=4]
		 */

		// Process Collection of metric items
		// Count all metric items for same url with same operation
		// USe HashMap<HashMap<>> to process the return data , Main map key will be domain
		Map<String, Map<String, Operation>> map = createMap(items);

		// usage count for each API

		// usage for each operation within all the urls (/a24/read) (/api/create)
		OFSScreenRequestHelper helper = new OFSScreenRequestHelper("EB.USAGE.STATISTICS," + "EB.API.USAGE.STATISTICS.1.0.0");
		// apiIndex is the multi-value position of each API, starting at 1. operIndex is the
		// sub-value position within that API and restarts at 1 for each API. Order follows HashMap
		// iteration, so the same API may get a different position in another flush.
		Iterator<Map.Entry<String, Map<String, Operation>>> outerIt = map.entrySet().iterator();
		int apiIndex = 1;
		while(outerIt.hasNext()) {
			Map.Entry<String, Map<String, Operation>> outerEntry = outerIt.next();
			helper.addField("IN.API.ID:" + apiIndex + ":1", outerEntry.getKey());
			Map<String, Operation> api = outerEntry.getValue();
			long mvCount=0;
			Iterator<Map.Entry<String, Operation>> innerIt = api.entrySet().iterator();
			int operIndex = 1;
			while(innerIt.hasNext()) {
				Map.Entry<String, Operation> innerEntry = innerIt.next();
				Operation op = innerEntry.getValue();
				// The API total is the sum of its operation counts. For example, read=2, create=10
				// and delete=4 give IN.API.COUNT 16.
				mvCount+=op.getCount();
				helper.addField("IN.OPER:" + apiIndex + ":" + operIndex, op.getOperation());	// operation = read
				helper.addField("IN.URL.INFO:" + apiIndex + ":" + operIndex, op.getUrl());	// url = /api/vx/ua/read
				helper.addField("IN.OPER.COUNT:" + apiIndex + ":" + operIndex, op.getCount() + "");	// count
				
				operIndex++;
			}
			// The total is only known after all operations are summed, so it is added after them.
			helper.addField("IN.API.COUNT:" + apiIndex + ":1", mvCount + "");
			apiIndex++;
		}

		//setting security context
		IPropertyReader propertyReader = 
				(IPropertyReader) BeanAccessor.getInstance().getBean("t24ConnectionProperties");
		
		// This security context is built from the "t24ConnectionProperties" bean, not from the
		// connection used in flush.
		OFSSecurityContext securityContext = OFSSecurityContext.createSecurityContext(null, propertyReader.getProperties(),null, true);
		helper.setSecurityContext(securityContext);
		helper.setFunction(T24Function.Input);
		helper.setNumberOfAuthorisers("0");
		
		//Since we are not storing session request we will pass any identified like API
		
		helper.setId("API");
		
		return helper.produceOFS();

	}
	
	/**
	 *Execute the see request to T24 DATES application and get the current T24 system date.
	 * 
	 * @param securityContext
	 * @return String - T24 system dates
	 */
	public String getT24Date(OFSSecurityContext securityContext) {
		
		// Same rule as in flush: null or empty credentials mark a metadata request.
		boolean isMetaDataRequest = securityContext.getCredentials() == null
				|| securityContext.getCredentials().isEmpty();

		OFSScreenRequestHelper reqHelper = new OFSScreenRequestHelper("DATES");
		reqHelper.setSecurityContext(securityContext);
		reqHelper.setFunction(T24Function.See);
		
		//setting the companyID
		String companyId;
		
		Cache cache = Cache.getInstance();
		// Properties are read from disk once per cache key and reused after that. The key uses
		// propertyPath's string form. propertyPath must be set before a cache miss, because the
		// else branch dereferences it.
		Object cacheObj = cache.get(CACHE_NAME, "property_" + propertyPath);
		Properties properties;
		if (cacheObj != null) {
			properties = (Properties) cacheObj;
		} else {
			StandardPropertyReader propertyReader = new StandardPropertyReader();
			propertyReader.setPath(propertyPath.getPath());
			properties = propertyReader.getProperties();
			cache.put(CACHE_NAME, "property_" + propertyPath, properties);
		}
		companyId = properties.getProperty("companyId");
		// A missing or empty companyId falls back to the fixed id below.
		if (companyId != null && !companyId.isEmpty()) {
			reqHelper.setId(companyId);
		}else {
			reqHelper.setId("GB0010001");
		}
		
		AbstractT24Connection connection = connectionFactory.createConnection();
		ServiceContext srvContext = new ServiceContext("", false,
				isMetaDataRequest);
		connection.setSrvContext(srvContext);

		String response = connection.sendOFSRequest(reqHelper.produceOFS());

		//log response
		if(response.contains("-1")) {
			// Any response containing "-1" is logged as an error, but parsing still continues.
			logger.error(response);
		}

		OFSScreenResponseParser parser = new OFSScreenResponseParser(response);
				
		Map<String,String> fields = parser.getAllFields();
		
		// Returns null when the response has no TODAY:1:1 field.
		String date = fields.get("TODAY:1:1");
		return date;
	}

	/**
	 * Groups the metric items by domain and counts them per operation.
	 * 
	 * @param items
	 * @return map of domain to operations keyed by operation name
	 */
	protected Map<String, Map<String, Operation>> createMap(
			Collection<MetricItem> items) {
		
		// Groups items by an authority taken from the URL. The first path segment that is
		// non-empty and does not start with "v" or "V" is used, cut at its first "-". For example,
		// "/v1.0-test/test/flushmetrics" gives "test", and "/AA.API-x/read" gives "AA.API". If no
		// segment qualifies, the authority is "generic". The item URL must not be null.
		Map<String, Map<String, Operation>> main = new HashMap<>();

		for (MetricItem item : items) {

			Operation op = new Operation(item);
			String url = op.getUrl();
			String authority = null;
			String[] tmp = url.split("/");
			for (String s : tmp) {
				if (!s.isEmpty() && !s.toLowerCase().startsWith("v")) {

					// /v1.0-test/test/flushmetrics
					if (s.contains("-")) {
						authority = s.substring(0, s.indexOf("-"));
					} else {
						authority = s;
					}
					break;
				}
			}
			if (authority == null) {
				authority = "generic";
			}
			
			Map<String, Operation> api = main.get(authority);
			if (api == null) {
				api = new HashMap<>();
			}
			// Operations are keyed by route name only. Items with the same route but different
			// URLs under one authority are merged, and the first item's URL is kept.
			Operation oper = api.get(op.operation);
			if (oper == null) {
				oper = op;
			} else {
				oper.increment();
			}
			api.put(oper.getOperation(), oper);
			main.put(authority, api);
			
		}
		return main;
	}	
	
	/**
	 * Class represents the Metric item
	 *
	 */
	public class Operation{
		private String operation;
		private String url;
		private long count;
		
		
		public Operation(MetricItem item) {
			this.operation = item.getRoute();
			this.url = item.getUrl();
			count = 1;
		}
		
		public void increment() {
			count++;
		}
		
		/**
		 * @return the operation
		 */
		public String getOperation() {
			return operation;
		}

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

	
		/**
		 * @return the count
		 */
		public long getCount() {
			return count;
		}

	}
}
