/*
 * Sends one HTTP or HTTPS request per call through Apache HttpClient and wraps the status code and
 * body text in a Response. The map-based call turns each non-null header value into a header
 * through toString, appends a JSON content type and hands off to the array-based call. That call
 * builds a fresh client from getHttpsClient and applies one timeout from getConnectionTimeout to
 * the connection request, connect and socket stages. It picks the request class from the method
 * name and closes the client when done. An empty body raises MDComposerException instead of
 * returning a Response.
 */
package com.fendenor.irf.comms.http;

import com.fendenor.irf.comms.http.models.Response;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

public class HTTPConnectionUtility implements ConnectionUtility	{
	
	private final Logger logger = LoggerFactory.getLogger(HTTPConnectionUtility.class);
	
	//Config Props holding Connection Timeout
	private static final String CONNECTION_TIMEOUT = "connectionTimeout";
	//Config Props holding identifiers for SSL handshake
	private static final String KEY_STORE_PATH = "ssl.keystore.path";
	private static final String STORE_SECRET_KEY = "ssl.store.password";
	private static final String KEY_SECRET_KEY	= "ssl.key.password";
	//Default Store password
	private static final String DEFAULT_KEY_STORE_SECRET_KEY = "changeit";
	
	
	/**
	 * One keystore file, when configured, supplies both trust material and key material, so the
	 * same file must hold the trusted certificates and the client key.
	 */
	private static CloseableHttpClient getHttpsClient(Properties configProperties) throws Exception	{
		
		SSLContextBuilder sslContextBuilder = SSLContexts.custom();
		
		//Without a configured keystore the JVM default trust store is used
		if( configProperties != null && configProperties.containsKey(KEY_STORE_PATH) && !configProperties.getProperty(KEY_STORE_PATH).isEmpty() )	{
			File storeKey = new File(configProperties.getProperty(KEY_STORE_PATH));
			String storePassword = configProperties.getProperty(STORE_SECRET_KEY, DEFAULT_KEY_STORE_SECRET_KEY);
			// The key password falls back to the shared default, not to the store password, so a
			// store with a custom password and an equal key password needs both properties set.
			String keyPassword = configProperties.getProperty(KEY_SECRET_KEY, DEFAULT_KEY_STORE_SECRET_KEY);
				
			sslContextBuilder = sslContextBuilder.loadTrustMaterial(storeKey, storePassword.toCharArray()).loadKeyMaterial(storeKey,storePassword.toCharArray(),keyPassword.toCharArray());
		}
		
    	// The default hostname verifier makes the handshake fail when the server certificate does
    	// not match the host in the URL.
    	SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContextBuilder.build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Registering both schemes lets the same client serve plain http URLs as well as https
            // ones.
            Registry<ConnectionSocketFactory> socketFactoryRegistry =
            RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("https", sslsf)
                    .register("http", new PlainConnectionSocketFactory())
                    .build();

    	// This manager keeps a single connection, which is enough because each call builds and
    	// closes its own client.
    	BasicHttpClientConnectionManager connectionManager =
            new BasicHttpClientConnectionManager(socketFactoryRegistry);
             
    	return HttpClients.custom().setSSLSocketFactory(sslsf).setConnectionManager(connectionManager).build();
	    
	}
	
	@Override
	public Response call(String url, String method, Map<String, Object> headers, String requestBody, Properties configProperties)
			throws Exception {
		List<Header> headerList = new ArrayList<Header>();
		
		// Null or empty maps give no caller headers, and entries whose value is null are dropped
		// rather than sent empty.
		if( headers != null && !headers.isEmpty() )	{
			for( String key : headers.keySet() )
				if (null != headers.get(key) ) headerList.add(new BasicHeader(key,headers.get(key).toString()));
		}
			
		/* Mandate Headers goes here */
        headerList.add(new BasicHeader("Content-type","application/json"));
		
		return call(url, headerList.toArray(new Header[headerList.size()]), method, requestBody, configProperties);
	}
	
	public Response call(String url, Header[] headers, String method, String requestBody, Properties configProperties) throws Exception	{
		
		// Try-with-resources closes the client on every exit, including the exception paths below.
		try (CloseableHttpClient httpsClient = getHttpsClient(configProperties)) {
		// A null body gives a null entity, so PUT or POST is then sent with no body.
		StringEntity requestBodyData = requestBody==null?null:new StringEntity(requestBody,ContentType.APPLICATION_JSON);
		
		HttpRequestBase request;
		// The value is in seconds; the default 60 becomes 60000 ms for each of the three timeouts.
		int connectionTimeout = getConnectionTimeout(configProperties);
		
		//Request Config specifies timout values for the requests this client will make
		//Converting timeout in seconds to milliseconds
		RequestConfig requestConfig = RequestConfig.custom()
		                                 .setConnectionRequestTimeout(connectionTimeout*1000)
		                                 .setConnectTimeout(connectionTimeout*1000)
		                                 .setSocketTimeout(connectionTimeout*1000)
		                                 .build();
		
		//Checks the other supported Http requests. If method not found throws IllegalArgumentException
		//PUT & POST requests holds request body. Rest all has no body
		switch (method)	{
		// The match is case-sensitive, so "get" falls to the default branch, and a null method
		// throws NullPointerException from the switch itself.
		case "GET":
			request = new HttpGet(url);
			break;
		case "PUT":
			request = new HttpPut(url);
			((HttpPut)request).setEntity(requestBodyData);
			break;
		case "POST":
			request = new HttpPost(url);
			((HttpPost)request).setEntity(requestBodyData);
			break;
		case "DELETE":
			request = new HttpDelete(url);
			break;
		case "HEAD":
			request = new HttpHead(url);
			break;
		case "PATCH":
			request =  new HttpPatch(url);
			break;
		case "TRACE":
			request =  new HttpTrace(url);
			break;
		case "OPTIONS":
			request =  new HttpOptions(url);
			break;
		default:throw new IllegalArgumentException("Malformed HTTP method");
		};
		
		//Setting additional config parameters to the request
		request.setConfig(requestConfig);
		// setHeaders replaces whatever headers the request already had with exactly this array.
		request.setHeaders(headers);
		
		HttpResponse response = httpsClient.execute(request);
		//API can send string responses
		String responseBody = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
		
		// Any non-empty body is returned whatever the status code, so a 404 with error text yields
		// Response(404, text).
		if( null != responseBody && !responseBody.isEmpty()) {
			logger.debug("Response received : " + responseBody );
			return new Response(response.getStatusLine().getStatusCode(), responseBody);
		}
		else	{
			logger.error(2001,"HTTP/S request was unsuccessful");
			throw new MDComposerException("00", "Error while executing HTTP request: "+url);
		}
		}
	}
	
	/**
	 * A missing key or null properties gives 60; a non-numeric value throws NumberFormatException
	 * from Integer.valueOf.
	 */
	private int getConnectionTimeout(Properties configProperties)	{
		if( configProperties != null )
			return Integer.valueOf(configProperties.getProperty(CONNECTION_TIMEOUT, "60"));
		else
			return 60;
	}

}
