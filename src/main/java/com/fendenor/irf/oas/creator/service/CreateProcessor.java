package com.fendenor.irf.oas.creator.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.fendenor.irf.api.generator.OpenApiCreator;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.oas.creator.MicroservicesPathCreator;
import com.fendenor.irf.oas.creator.OpenAPISpecCreator;
import com.fendenor.irf.oas.importer.OpenAPIImporter;
import com.fendenor.irf.oas.importer.ZipOutPut;
import com.fendenor.irf.oas.swaggerv3.importer.SwaggerOpenApiImporter;
import com.fendenor.irf.openapi.creator.MicroservicesPathItemCreator;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Camel processor that picks its action from the exchange property "process": upload, uploadBulk,
 * download or clean. Work files live under temporaryPath in the folders in/, out/ and zip/.
 */
public class CreateProcessor implements Processor {

	private static final String ERROR_NO_SERVICEID = "OAC-001,ServiceId not set";
	private static final String ERROR_NO_SERVICE_SPEC = "OAC-002,Service specification not set";
	private static final String ERROR_NO_PROCESS_HEADER = "OAC-003,mandatory property 'process' not set";
	private static final String ERROR_NO_ZIPID = "OAC-004,mandatory parameter 'zipId' not set";
	private static final String ERROR_INVALID_SERVICEID = "OAC-005,ServiceId not valid";
	
	private static final String PROCESS_UP = "upload";
	private static final String PROCESS_DOWN = "download";
	private static final String PROCESS_BULK = "uploadBulk";
	private static final String PROCESS_CLEAN = "clean";
	
	private static final String IN = "/in/";
	private static final String OUT = "/out/";
	private static final String ZIP = "/zip/";
	private static final String WORK_FOLDER = "CreateProcessorWorkFolder";
	private static final String OUT_FOLDER = "CreateProcessorOutFolder";
	
	/**
	 * Other paths are built by appending "/in/", "/out/" or "/zip/", so a trailing slash is
	 * optional here. For example, "./tmp/" becomes "./tmp//in/".
	 */
	private String temporaryPath = "./tmp/";
	private String providerURL = "";
	
	public String getProviderURL() {
		return providerURL;
	}

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Handle Download request which should point to an existing generated zip file.
	 * The zip file contents are set as the response body.
	 * 
	 * @param exchange 
	 * @throws Exception
	 */
	private void handleDownload(Exchange exchange) throws Exception {
		
		//Get the ID from the header which is requested form the output response
		String zipId = (String) exchange.getIn().getHeader("zipId");

		// A missing or empty zipId is thrown as an exception rather than returned as an error
		// body.
		if ((zipId != null) && (!zipId.isEmpty())) {
				
			// The slash is added here because this path uses "zip/" without a leading slash. For
			// example, "./tmp" plus "abc.zip" gives "./tmp/zip/abc.zip".
			String path = temporaryPath;
			if (!path.endsWith("/"))
				path += "/";
			
			//Only the file name part is used so the request cannot leave the zip folder
			path += "zip/" + new File(zipId).getName();
			// The headers are set only after the file has been read, so a missing file returns
			// only the error JSON body.
			try {
				File file = new File(path);
				byte [] fileContents = FileUtils.readFileToByteArray(file);
				
				//Set correct http response code and the content type.
				exchange.getOut().setHeader("CamelHttpResponseCode", 200);
				exchange.getOut().setHeader("Content-Type", "application/zip");
				
				//Set the file contents as the response body
				ByteArrayInputStream bais = new ByteArrayInputStream(fileContents);
				exchange.getOut().setBody(bais);
			} catch (IOException e){
				String err = e.getMessage();
				JSONObject response = new JSONObject();
				JSONObject error = new JSONObject();
				error.put("msg", err);
				logger.warn(err);
				response.put("error", error);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
			}
		}
		else throw new IllegalArgumentException(ERROR_NO_ZIPID);
	}

	
	/**
	 * Hnadle Upload request, which will parse the received so far inventory and 
	 * use the provider url and possible optional specification to build up an 
	 * OpenAPI specficifation. The file is zipped up and link to the generated 
	 * zip file is added to the response.
	 * 
	 * @param exchange
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void handleUpload(Exchange exchange) throws IOException, InterruptedException {

		JSONObject response = new JSONObject();
		JSONObject error = new JSONObject();
		JSONObject responseBody = new JSONObject();
		long stime = System.currentTimeMillis();
		String link = "";
		String companyId = exchange.getIn().getHeader("companyId", String.class);
		boolean isOpenAPI = false;

		//Only when the version header equals 3.0 is isOpenAPI set to true
		isOpenAPI = (exchange.getIn().getHeader("version") != null && exchange.getIn().getHeader("version").toString().equalsIgnoreCase("3.0"));
		String serviceId = (String)  exchange.getIn().getHeader("serviceId");

		// A missing serviceId is reported in the response body; no exception is thrown.
		if ((serviceId == null) || (serviceId.isEmpty()))
		{
			error.put("msg", ERROR_NO_SERVICEID);
			logger.warn(ERROR_NO_SERVICEID);
			response.put("error", error);
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
			return;
		}

		JSONObject body = null;
		JSONObject swagger = null;
		Swagger result = null;
		String key = null;

		//Jump to the body and check if already JSON, in which case expect a service specification entry.
		
		try {
			// Only Map, ObjectNode and String bodies are parsed. Any other type leaves jsonContext
			// null, and the resulting exception is caught below and reported as OAC-002.
			Object oBody = exchange.getIn().getBody();
			DocumentContext jsonContext = null;

			if (oBody instanceof java.util.Map) {
				jsonContext = JsonPath.parse(oBody);
			}

			if (oBody instanceof ObjectNode) {
				jsonContext = JsonPath.parse(oBody.toString());
			}

			if (oBody instanceof String) {
				jsonContext = JsonPath.parse(oBody.toString());
			}
			body = new JSONObject(jsonContext.jsonString());
			// In the wrapped form, both "swagger" and "inventory" must be strings that hold JSON.
			// Anything else throws, key stays null, and OAC-002 is returned.
			if (body.has("swagger")) {
				swagger = new JSONObject((String)body.get("swagger"));
				body = new JSONObject((String)body.get("inventory")); //We must use the inventory entry as the inventory
			}

			// Throws when "key" is absent, which leaves key null.
			key = body.getString("key");
		} catch (Exception ex) 
		{
			logger.warn(ex.getMessage());
			//Not a usable JSON => no service specification is present
		}

		if ((body != null) && (key != null)){
			//Prepare a unique file to write the specification
			String random = UUID.randomUUID().toString() ;
			String workFolder = this.temporaryPath + IN + random;
			exchange.setProperty(WORK_FOLDER, workFolder);
			String source = workFolder + "/" + serviceId + "-inventory.json";		
			String swaggerTarget = workFolder + "/api-docs/" + serviceId + "-swagger.json";

			// A serviceId containing path segments such as "../x" would resolve outside the work
			// folder and is rejected.
			if (!isInside(workFolder, source) || !isInside(workFolder + "/api-docs", swaggerTarget)) {
				error.put("msg", ERROR_INVALID_SERVICEID);
				logger.warn(ERROR_INVALID_SERVICEID);
				response.put("error", error);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
				return;
			}

			// The inventory is written to disk and then read back into an Inventory. FileUtils
			// creates the parent folders.
			FileUtils.writeStringToFile(new File(source), body.toString());

			ObjectMapper om = JSONHelper.createObjectMapper();
			Inventory i = null;
			String swaggerSource;
			String swaggerFile;
			
			//We received a inventory specification and we will work out the input file
			try {
				File f = new File(source);
				i = om.readValue(f, Inventory.class);
				// The companyId header always overwrites the inventory's own value, even when the
				// header is null.
				i.setCompanyId(companyId);
				swaggerSource = null;
				swaggerFile ="";
			} catch (IOException e){
				String err = e.getMessage();
				if ((err == null) || (err.isEmpty()))
					err = "Error creating Open API Spec";

				error.put("msg", err);
				logger.warn(err);
				response.put("error", error);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
				return;
			}
			//We build up the output specification by reading the inventory into the Inventory object and then formatting
			try {

				// This configuration comes after the read, so it affects only how the spec is
				// serialised.
				om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				om.configure(SerializationFeature.WRITE_ENUMS_USING_TO_STRING, true);
				om.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,false);
				om.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
				if (null == swagger) {
					if(isOpenAPI) {
						OpenApiCreator creator = new OpenApiCreator();
						OpenAPI openApi = creator.createOpenAPISpec(i, providerURL);
						swaggerFile = om.writeValueAsString(openApi);
					}
					else {
						OpenAPISpecCreator creator = new OpenAPISpecCreator();
						result = creator.createSpec(i, providerURL);
						swaggerFile = om.writeValueAsString(result);
					}
				} else {
					// SwaggerParser returns null for input that is not Swagger 2. Such input is
					// then parsed as OpenAPI 3, and isOpenAPI is forced true whatever the version
					// header says.
					result = new SwaggerParser().parse(swagger.toString());
					if(null == result) {
						isOpenAPI = true;
						MicroservicesPathItemCreator creator = new MicroservicesPathItemCreator();
						OpenAPI openAPI = new OpenAPIV3Parser().readContents(swagger.toString()).getOpenAPI();
						openAPI = creator.createSpec(i, openAPI, providerURL);
						
						swaggerFile = om.writeValueAsString(openAPI);
					}
					else {
						MicroservicesPathCreator creator = new MicroservicesPathCreator();
						Swagger baseSwagger = new SwaggerParser().parse(swagger.toString());
						result = creator.createSpec(i, baseSwagger, providerURL);
						
						swaggerFile = om.writeValueAsString(result);
					}
				}

				// The importer reads the spec from the api-docs folder inside the work folder.
				swaggerSource = swaggerTarget;
				File f = new File(swaggerSource);
				FileUtils.writeStringToFile(f, swaggerFile);
			} catch (JsonProcessingException e){
				String err = e.getMessage();
				if ((err == null) || (err.isEmpty()))
					err = "Error creating Open API Spec";

				error.put("msg", err);
				logger.warn(err);
				response.put("error", error);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
				return;
			}
			//Now run the importer and take the name of the generated zip file as link
			if(isOpenAPI) {
				// The importer writes into temporaryPath, and the link is whatever zip name it
				// reports.
				SwaggerOpenApiImporter me = new SwaggerOpenApiImporter(swaggerSource, true, false, true, temporaryPath, "", "", "", serviceId);
				me.setInventory(i);

				try 
				{
					me.process();
					link = me.getZipFileName();
				} catch (IllegalArgumentException ex) 
				{
					String err = ex.getMessage();
					if ((err == null) || (err.isEmpty()))
						err = "Error importing Open API Spec";

					error.put("msg", err);
					logger.warn(err);
					response.put("error", error);
					exchange.getOut().setBody(JSONHelper.convertToJackson(response));
					return;
				}
			}
			else {
				OpenAPIImporter me = new OpenAPIImporter(swaggerSource, true, false, true, temporaryPath, "", "", "", serviceId);
				me.setInventory(i);

				try 
				{
					// A generated spec is processed directly, while a caller-supplied Swagger is
					// merged via the inventory.
					if (null == swagger)
						me.process();
					else
						me.processUsingInventory(); //If an inventory and Swagger of an existing system is create it will be used instead
					link = me.getZipFileName();
				} catch (IllegalArgumentException ex) 
				{
					String err = ex.getMessage();
					if ((err == null) || (err.isEmpty()))
						err = "Error importing Open API Spec";

					error.put("msg", err);
					logger.warn(err);
					response.put("error", error);
					exchange.getOut().setBody(JSONHelper.convertToJackson(response));
					return;
				}
			}
		}
		else
		{
			error.put("msg", ERROR_NO_SERVICE_SPEC);
			logger.warn(ERROR_NO_SERVICE_SPEC);
			response.put("error", error);
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
			return;
		}

		responseBody.put("link", link);
		// The importer wrote into out/ under the zip's name without ".zip".
		if (!link.isEmpty())
			exchange.setProperty(OUT_FOLDER, temporaryPath + OUT + link.replace(".zip", ""));
		JSONObject audit = new JSONObject();
		JSONObject header = new JSONObject();
		header.put("status", "Success");

		// The time is clamped to at least 1 ms, so processTime is never reported as 0.
		long time = System.currentTimeMillis() - stime;
		if (time <= 0)
			time = 1;

		audit.put("processTime", time);
		header.put("audit", audit);
		response.put("header", header);
		response.put("body", responseBody);
		exchange.getOut().setBody(JSONHelper.convertToJackson(response));
	}

	@Override
	public void process(Exchange exchange) throws Exception {

		// Read from the exchange properties, not from a message header.
		String process  = exchange.getProperty("process", String.class);

		File zipFolder = new File(temporaryPath+ ZIP);
		File inFolder = new File(temporaryPath+ IN);
		File outFolder = new File(temporaryPath+ OUT);
		File tempFolder = new File(temporaryPath);

		// mkdir creates only one level, so the root must be created before its subfolders, and its
		// parent must already exist.
		if (!tempFolder.exists())
			tempFolder.mkdir();

		if (!zipFolder.exists())
			zipFolder.mkdir();
		if (!inFolder.exists())
			inFolder.mkdir();
		if (!outFolder.exists())
			outFolder.mkdir();


		//Dispatch on the requested process
		if ((process != null) && (!process.isEmpty())) {
			// Matching ignores case. A non-empty value that matches no action does nothing and
			// sets no response.
			if (process.equalsIgnoreCase(PROCESS_UP)){
				handleUpload(exchange);
				// This request's folders in in/ and out/ are removed only when handleUpload
				// returns normally; zip/ is kept so the download request can find the result.
				deleteFolder(exchange, WORK_FOLDER);
				deleteFolder(exchange, OUT_FOLDER);
			} else if (process.equalsIgnoreCase(PROCESS_BULK)){
				handleBulkUpload(exchange);
				// handleBulkUpload catches its own errors, so its folder in in/ is always removed
				// after a bulk request.
				deleteFolder(exchange, WORK_FOLDER);
			}
			else if (process.equalsIgnoreCase(PROCESS_DOWN))
				handleDownload(exchange);
			else if (process.equalsIgnoreCase(PROCESS_CLEAN))
				FileUtils.cleanDirectory(new File(temporaryPath+ ZIP));
		} else
			throw new IllegalArgumentException(ERROR_NO_PROCESS_HEADER);
	}

	/**
	 * Method to handle the Request for Bulk upload of inventories.
	 * We will handle a JSON which has an array of inventories and generate
	 * OpenAPI/Swagger files corresponding to those
	 * 
	 * @param exchange
	 * @throws JsonProcessingException
	 * @throws IOException
	 */
	private void handleBulkUpload(Exchange exchange) throws JsonProcessingException, IOException {

		long stime = System.currentTimeMillis();
		JSONObject response = new JSONObject();
		JSONObject responseBody = new JSONObject();
		Object inBody = exchange.getIn().getBody();
		String inBodyString = "";
		String companyId = exchange.getIn().getHeader("companyId", String.class);
		boolean isOpenAPI=false;
		
		//Only when the version header equals 3.0 is isOpenAPI set to true
		isOpenAPI = (exchange.getIn().getHeader("version") != null && exchange.getIn().getHeader("version").toString().equalsIgnoreCase("3.0"));
		try {
			// A Map body is converted through JSONObject; any other body is converted to String by
			// Camel.
			if (inBody instanceof java.util.Map) {
				JSONObject body = new JSONObject((java.util.Map<?, ?>) inBody);
				inBodyString = body.toString();
			}
			else {
				 inBodyString = exchange.getIn().getBody(String.class);
			}
			
			ObjectMapper om = JSONHelper.createObjectMapper();
			om.setSerializationInclusion(JsonInclude.Include.NON_NULL)
					.enable(SerializationFeature.INDENT_OUTPUT);

			JsonNode bulkInvJson = om.readTree(inBodyString);
			BulkInventory bulkInventory = om.convertValue(bulkInvJson, BulkInventory.class);
			// One UUID covers the whole batch, so all specs go into one folder and one zip.
			String random = UUID.randomUUID().toString() ;
			exchange.setProperty(WORK_FOLDER, this.temporaryPath + IN + random);
			
			for(Inventory i : bulkInventory.getBody()) {
				// The inventory key becomes the file name, so a duplicate key overwrites the
				// earlier spec in the same batch.
				String serviceId = i.getKey();
				String swaggerString = "";
				Swagger result = null;
				i.setCompanyId(companyId);
				if(isOpenAPI) {
					OpenApiCreator creator = new OpenApiCreator();
					OpenAPI openApi = creator.createOpenAPISpec(i, providerURL);
					// This setting stays on the shared mapper for the rest of the batch.
					om.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
					swaggerString = om.writeValueAsString(openApi);
				}else {
				
					OpenAPISpecCreator creator = new OpenAPISpecCreator();  
					result = creator.createSpec(i, providerURL);
					swaggerString = om.writeValueAsString(result);
				}

				String swaggerSource = this.temporaryPath + IN + random
						+ "/api-docs/" + serviceId + "-swagger.json";
				// Throwing here aborts the whole batch with a 500 response, and no zip is
				// produced.
				if (!isInside(this.temporaryPath + IN + random + "/api-docs", swaggerSource))
					throw new IllegalArgumentException(ERROR_INVALID_SERVICEID);
				
				File swaggerFile = new File(swaggerSource);
				
				if(!swaggerFile.exists()){  
					  swaggerFile.getParentFile().mkdirs();
					  swaggerFile.createNewFile();
				}
				FileUtils.writeStringToFile(swaggerFile, swaggerString);
				
			}
			
			//now zip everything up
			ZipOutPut zipper = new ZipOutPut();
			// The link is "<uuid>.zip", which handleDownload resolves under zip/.
			zipper.zipIt(this.temporaryPath + ZIP + random + ".zip", this.temporaryPath + IN + random);
			String link = random + ".zip";
			responseBody.put("link", link);
			
			JSONObject audit = new JSONObject();
			JSONObject header = new JSONObject();
			header.put("status", "Success");

			long time = System.currentTimeMillis() - stime;
			if (time <= 0)
				time = 1;

			audit.put("processTime", time);
			header.put("audit", audit);
			response.put("header", header);
			response.put("body", responseBody);
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
		} catch(Exception e) {
			// Any failure, including an invalid key, is returned as a 500 response carrying the
			// exception message.
			CamelResponseHelper.createErrorResponse(exchange, e.getMessage(), 500);
		}
	}
	/**
	 * @param providerURL
	 *            the providerURL to set
	 */
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}


	public void setTemporaryPath(String path) {
		temporaryPath = path;
	}

	private static void deleteFolder(Exchange exchange, String property) throws IOException {
		String folder = exchange.getProperty(property, String.class);
		exchange.removeProperty(property);
		if (folder != null)
			FileUtils.deleteDirectory(new File(folder));
	}

	/**
	 * Both paths are canonicalised, so ".." segments are resolved before comparing. For example,
	 * base "./tmp/in/u" with "./tmp/in/u/../x.json" resolves to ".../tmp/in/x.json" and returns
	 * false. Path.startsWith compares whole name elements, so "u2" is not treated as inside "u".
	 */
	private static boolean isInside(String base, String path) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		return file.toPath().startsWith(baseDir.toPath());
	}

}
