/*
 * Builds an Excel test-data sheet from every classpath Swagger 2 JSON document and writes it as
 * T24ProviderData.xlsx under the directory named by the outputPath header. process parses each
 * resource, then hands every path's operation map to getSwaggerExampleModelList, which appends one
 * SwaggerExampleModel per HTTP method to a single shared list. createWorkBook turns that list into
 * rows below a fixed header row, and writeToFile saves and closes the workbook. An audit event is
 * started first, and every response path, success or error, ends it with REQUEST_END.
 */
package com.fendenor.irf.meta.swaggerExamples;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.LinkedHashMap;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.springframework.core.io.Resource;

public class CreateSwaggerDataSheetProcessor implements Processor {
	private static Logger logger = LoggerFactory.getLogger(CreateSwaggerDataSheetProcessor.class);
	/**
	 * Joined to outputPath with the platform file separator, so an existing file of this name in
	 * that directory is overwritten.
	 */
	private static final String T24ProviderData="T24ProviderData.xlsx";

	/**
	 * Generates an Excel sheet from the swagger JSON files found on the classpath
	 */
	@Override
	public void process(Exchange exchange) throws Exception {
		AuditData audit = new AuditData().triggerAuditEvent(AuditData.AuditEvent.REQUEST_BEGIN);
		try {
			String outputPath=exchange.getIn().getHeader("outputPath", String.class);
			
			// Answers 404 with TGVCP-002 and returns before any resources are scanned.
			if (outputPath==null) {
				logger.debug("Output Directory in the given path either missing or corrupted.Please check.");
				CamelResponseHelper.createEnquiryErrorResponse(exchange, 404, "TGVCP-002",
						"Output Directory path configured incorrectly or missing.", 
						audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
				return;
			}
			Resource[] resources = SwaggerExampleHelper.getSwaggerResourcesfromClasspath();
	        // Rows accumulate in resource order, then path order, then method order, and that
	        // order is kept as the row order of the sheet.
	        List<SwaggerExampleModel> SwaggerExampleModelList =new ArrayList<>();

	        for ( Resource resource:resources) {
	        	Swagger result = SwaggerExampleHelper.getSwaggerObject(resource);
	        	if (result == null) {
	        		continue; // not a Swagger 2 spec
	        	}
	        	for (String path :result.getPaths().keySet())
	        	{
	        	    Path swaggerPath = result.getPath(path);
	        	    Map<HttpMethod, Operation> operationMap = swaggerPath.getOperationMap();
	        	    getSwaggerExampleModelList(resource.getFilename(),result,SwaggerExampleModelList,path,operationMap);
	        	}
	        }
			XSSFWorkbook workbook = createWorkBook(SwaggerExampleModelList);
			// Write failures come back as false and answer 400 with TGVCP-010, while parse or read
			// exceptions reach the catch below and answer 400 with TGVCP-006.
			Boolean isSuccess=writeToFile(workbook, outputPath);
			if (isSuccess) {
				SwaggerExampleHelper.constructJsonResponse(exchange, 
						audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "The file is successfully created in path : "+outputPath+File.separator+T24ProviderData);
			} else {
				CamelResponseHelper.createEnquiryErrorResponse(exchange, 400, "TGVCP-010",
						"Failed to generate the excel sheet.Please check the logs for more details", 
						audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			CamelResponseHelper.createEnquiryErrorResponse(exchange, 400, "TGVCP-006",
					"Error while generation.Please check the logs for more details", 
					audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
		}
	}

	/**
	 * Adds one model per HTTP method of a single path, appending to the caller's list in place and
	 * filling file name, title, version, method, URL, operationId, domain and any tags, parameter
	 * examples and payload example.
	 */
	private void getSwaggerExampleModelList(String fileName,Swagger result,List<SwaggerExampleModel> SwaggerExampleModelList,String path,
			Map<HttpMethod, Operation> operationMap) throws Exception {
		for (HttpMethod method:operationMap.keySet()) {
			SwaggerExampleModel swaggerExampleModel=new SwaggerExampleModel();
			swaggerExampleModel.setFileName(fileName);
			swaggerExampleModel.setTitle(result.getInfo().getTitle());
							// Tags are joined with commas and the trailing comma is cut, so
							// ["accounts","read"] gives "accounts,read". The non-empty check keeps
							// the substring end from reaching -1.
							if (operationMap.get(method).getTags()!=null && !operationMap.get(method).getTags().isEmpty()) {
								List<String> tagsList =
										operationMap.get(method).getTags() != null ? operationMap.get(method).getTags() : new ArrayList<String>();
										StringBuilder tags = new StringBuilder();
										for (String tag : tagsList) {
											tags.append(tag);
											tags.append(",");
										}

										swaggerExampleModel.setTags(tags.substring(0, tags.length() - 1).toString());
							}
			if (operationMap.get(method).getParameters()!=null && !operationMap.get(method).getParameters().isEmpty())
			{
				List<Parameter> parameterList = operationMap.get(method).getParameters();
				StringBuilder parameters = new StringBuilder();
				// Path and query parameters that carry an x-example become name=value pairs joined
				// by ':'. For example, id=123 and limit=10 give "id=123:limit=10", and parameters
				// without an example are left out.
				for (Parameter parameter : parameterList) {
					// the parser keeps a spec's x-example among the vendor extensions
					if (parameter instanceof PathParameter) {
						if (parameter.getVendorExtensions().get("x-example") !=null){
							parameters.append(parameter.getName() + "=" +parameter.getVendorExtensions().get("x-example").toString());
							parameters.append(":");
						}
					} else if(parameter instanceof QueryParameter) {
						if (parameter.getVendorExtensions().get("x-example") !=null){
							parameters.append(parameter.getName() + "=" +parameter.getVendorExtensions().get("x-example").toString());
							parameters.append(":");
						}
					} else if(parameter instanceof BodyParameter) {
						// Only a body schema given as a reference is used: its simple ref name is
						// looked up in the definitions, and that definition's example is
						// serialised as JSON. A later body parameter overwrites an earlier
						// payload.
						Model schema = ((BodyParameter) parameter).getSchema();
					if (schema instanceof RefModel) {
					    RefModel refmodel = (RefModel)schema;
					    String ref = refmodel.getSimpleRef();
					    if (result.getDefinitions().get(ref).getExample()!=null) {
							swaggerExampleModel.setPayloadData(JSONObject.wrap(result.getDefinitions().get(ref).getExample()).toString());
					    }
					}
								}
				}
				// The trailing ':' is removed. When no parameter had an example, the field stays
				// null and createWorkBook writes an empty cell.
				if (parameters.length() > 0) {
					swaggerExampleModel.setPathQueryData(parameters.substring(0, parameters.length() - 1).toString());
				}
			}
			logger.debug("Adding for path: " + path);
			// The domain is the segment between the leading slash and the next one.
			// "/accounts/{id}" gives "accounts", while "/accounts" has no second slash and gives
			// "".
			swaggerExampleModel.setDomain(path.indexOf("/",1)>0?path.substring(1,path.indexOf("/",1)) :"");
			swaggerExampleModel.setVersion(result.getInfo().getVersion());
			swaggerExampleModel.setMethod(method.name());
			swaggerExampleModel.setUrl(path);
			swaggerExampleModel.setOperationId(operationMap.get(method).getOperationId());
			SwaggerExampleModelList.add(swaggerExampleModel);
		}
	}
	
	
	/**
	 * A LinkedHashMap keyed "1", "2", … keeps insertion order, so the header row lands in row 0
	 * and the models follow in list order. The keys serve only to fetch each row.
	 */
	private XSSFWorkbook createWorkBook(List<SwaggerExampleModel> testDataObjList) {
		// Blank workbook
		XSSFWorkbook workbook = new XSSFWorkbook(); 

		// Create a blank sheet
		XSSFSheet sheet = workbook.createSheet("Provider API TestData");

		Map < String, Object[] > data = new LinkedHashMap < String, Object[] >();
		data.put("1", new Object[] {"Swagger File","Title","Domain","Method","Version","URL","OperationName","Test Parameter","Test Payload","Tags","Comments","ENQ / VER Name","Vertical"});

		int i=2;
		for (SwaggerExampleModel obj :testDataObjList) {
			// Null parameter, payload and tag fields become "". The last three columns, Comments,
			// ENQ / VER Name and Vertical, are always written empty.
			data.put(String.valueOf(i), new Object[] {obj.getFileName(),obj.getTitle(),obj.getDomain(),obj.getMethod(),obj.getVersion(),obj.getUrl(),obj.getOperationId(),
					obj.getPathQueryData()!=null?obj.getPathQueryData():"",obj.getPayloadData()!=null?obj.getPayloadData():"",obj.getTags()!=null?obj.getTags():"","","",""});
			i++;
		}
		Set < String > keyset = data.keySet();
		int rownum = 0;
		for (String key: keyset) {
			XSSFRow row = sheet.createRow(rownum++);
			Object[] objArr = data.get(key);
			int cellnum = 0;
			for (Object obj: objArr) {
				Cell cell = row.createCell(cellnum++);
				// Only String and Integer values are written. A null, such as a missing title,
				// fails both checks and leaves the cell blank.
				if (obj instanceof String)
					cell.setCellValue((String)obj);
				else if (obj instanceof Integer)
					cell.setCellValue((Integer)obj);
			}
		}
		return workbook;
	}

	/**
	 * Returns true after a successful write. Exceptions from opening or writing the file are
	 * logged and turned into false. The finally block closes the workbook in both cases, and an
	 * IOException from that close propagates to process.
	 */
	private boolean writeToFile(XSSFWorkbook workbook,String outputPath) throws IOException {
		String filePath=outputPath+File.separator+T24ProviderData;
		try {
			// Opening the stream fails when the directory does not exist, and that failure ends up
			// as a false return.
			try (FileOutputStream out = new FileOutputStream(new File(filePath))) { //create a file with given path
				workbook.write(out);
			}
			logger.info("written successfully on disk at path : "+filePath);
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			workbook.close();
		}
		return false;

	}
}
