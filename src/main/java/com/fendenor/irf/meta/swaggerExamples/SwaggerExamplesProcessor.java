/*
 * Reads example rows from the first sheet of an Excel workbook named by the filePath header,
 * merges them into Swagger 2 specs loaded from the classpath, and writes each changed spec as JSON
 * into a "generated" directory beside the workbook. process drives the flow: it checks the path,
 * parses the rows into a map keyed Method:URL:Version, optionally strips "credentials" parameters
 * and replaces security with an Authorization header API key, then applies each row's examples and
 * tags to the first spec whose path and info version match. outputSwagger holds the edited specs
 * keyed by resource file name, so edits to one spec accumulate, and only specs in that map are
 * written.
 */
package com.fendenor.irf.meta.swaggerExamples;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.auth.ApiKeyAuthDefinition;
import io.swagger.models.auth.In;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Row.MissingCellPolicy;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.Resource;

public class SwaggerExamplesProcessor implements Processor {
	private static Logger logger = LoggerFactory.getLogger(SwaggerExamplesProcessor.class);
	/**
	 * Name of the subdirectory created next to the workbook for the output files.
	 */
	private static final String GENERATED = "generated";
	/**
	 * Exchange header holding the workbook path.
	 */
	private static final String FilePath = "filePath";

	/**
	 * Every response is built through the helpers with the REQUEST_END audit event, and the method
	 * returns early with a 404 when the header is missing or names nothing on disk.
	 */
	public void process(Exchange exchange) throws Exception {
		AuditData audit = new AuditData().triggerAuditEvent(AuditData.AuditEvent.REQUEST_BEGIN);
		try {
			// A spec enters this map only through the credentials step or a row that matched one
			// of its paths.
			Map<String, Swagger> outputSwagger = new HashMap<String, Swagger>();
			String excelFilePath = exchange.getIn().getHeader(FilePath, String.class);
			// A directory passes exists() too, but opening it with FileInputStream throws
			// FileNotFoundException, which lands in the 404 branch below.
			if (excelFilePath == null || !new File(excelFilePath).exists()) {
				CamelResponseHelper.createEnquiryErrorResponse(exchange, 404, "TGVCP-002",
						"File path configured incorrectly or missing.",
						audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
				return;
			}
			// Trailing file separator trimmed here
			excelFilePath = excelFilePath.endsWith(File.separator)
					? excelFilePath.substring(0, excelFilePath.length() - 1) : excelFilePath;
			// Example: "/data/ex.xlsx" gives "/data/generated"; a bare "ex.xlsx" has no separator
			// and gives "./generated".
			int separatorIndex = excelFilePath.lastIndexOf(File.separator);
			String outputDirectory = (separatorIndex >= 0 ? excelFilePath.substring(0, separatorIndex) : ".")
					+ File.separator + GENERATED;
			logger.debug("Output Directory : " + outputDirectory);
			// Rows are parsed before any spec is loaded, so an unreadable workbook fails before
			// any output is written.
			Map<String, SwaggerExampleModel> swaggerExamplesMap = getTestDatafromExcel(excelFilePath);
			Resource[] resources = SwaggerExampleHelper.getSwaggerResourcesfromClasspath();
			
			//Remove credentials parameters and use an Authorization API key when removeCredentialsHeader is true.
			if (exchange.getIn().getHeader("removeCredentialsHeader", String.class)!=null && exchange.getIn().getHeader("removeCredentialsHeader", String.class).equalsIgnoreCase("true")) {
				// Runs for every resource, whether or not a row matches it, so each parsable spec
				// is written out even when it gets no examples.
				for (Resource resource : resources) {
					Swagger swagger = SwaggerExampleHelper.getSwaggerObject(resource);
					if (swagger == null) {
						continue; // not a Swagger 2 spec
					}
					
					Map<String,Path> paths = swagger.getPaths();
					for(String path : paths.keySet()) {
						// Updating all data to swagger paths
					Path swaggerPath = swagger.getPath(path);
					Map<HttpMethod, Operation> operationsMap = swaggerPath.getOperationMap();
					Map<HttpMethod, Operation> newOperationMap = new HashMap<HttpMethod, Operation>();
					for (HttpMethod method : operationsMap.keySet()) {
						Operation operation = operationsMap.get(method);
						List<Parameter> parameters = operation.getParameters();
						List<Parameter> newParameters=  new ArrayList<Parameter>();
						for (Parameter p : parameters) {
							// Parameters whose name equals "credentials", ignoring case, are
							// dropped and all others keep their order.
							if(!p.getName().equalsIgnoreCase("credentials")) {
								newParameters.add(p);
							}
						}
						operation.setParameters(newParameters);
						newOperationMap.put(method, operation);
					}
					// Writes the filtered operations back to the path for GET, POST, PUT and
					// DELETE.
					for (HttpMethod httpmethod : newOperationMap.keySet()) {
						if (httpmethod.equals(HttpMethod.GET)) {
							swaggerPath.setGet(newOperationMap.get(httpmethod));
						}
						if (httpmethod.equals(HttpMethod.POST)) {
							swaggerPath.setPost(newOperationMap.get(httpmethod));
						}
						if (httpmethod.equals(HttpMethod.PUT)) {
							swaggerPath.setPut(newOperationMap.get(httpmethod));
						}
						if (httpmethod.equals(HttpMethod.DELETE))
							swaggerPath.setDelete(newOperationMap.get(httpmethod));
						}
					}
					swagger.setPaths(paths);
					
					//Drop existing security settings
					if(swagger.getSecurity()!=null && !swagger.getSecurity().isEmpty()){
						swagger.setSecurity(null);
						swagger.setSecurityDefinitions(null);
					}
					
					//Authorization header API key definition
					ApiKeyAuthDefinition apiKey = new ApiKeyAuthDefinition();
			        apiKey.setName("Authorization");
			        apiKey.setIn(In.HEADER);
			        swagger.addSecurityDefinition("apiKey", apiKey);               
			           
			        //Update api Security
			        SecurityRequirement APIKeyReq = new SecurityRequirement();
			        // The requirement names the "apiKey" definition added above and passes null
			        // for its scope list.
			        APIKeyReq.requirement("apiKey", null);
			        swagger.addSecurity(APIKeyReq);
			        
			        //Update Swagger Output
					outputSwagger.put(resource.getFilename(), swagger);
				}
			}
			
			// Each row is looked up against the resources independently; a row that matches no
			// path and version changes nothing.
			for (String key : swaggerExamplesMap.keySet()) {
				// The key is Method:URL:Version, so "GET:/accounts/{id}:1.0" yields
				// "/accounts/{id}"; a URL containing ':' is cut at that colon.
				String url = key.split(":")[1];
				boolean resourceFound = false;
				for (Resource resource : resources) {
					if (resourceFound)
						break;
					Swagger result = null;
					// Reuses a spec already edited by the credentials step or an earlier row, so
					// those changes are not lost by reloading it.
					if (outputSwagger.containsKey(resource.getFilename())) {
						result = outputSwagger.get(resource.getFilename());
					} else {
						result = SwaggerExampleHelper.getSwaggerObject(resource);
					}
					if (result == null) {
						continue; // not a Swagger 2 spec
					}
	
					Map<String, Path> paths = result.getPaths();
					Map<String, Model> definitions = result.getDefinitions();
					String swaggerVersion = result.getInfo().getVersion();
					for (String path : paths.keySet()) {
						// Paths compare ignoring case, and the row's version must equal
						// info.version; a spec without a version never matches.
						if (path.equalsIgnoreCase(url) && swaggerVersion != null
								&& swaggerVersion.equalsIgnoreCase(swaggerExamplesMap.get(key).getVersion())) {
							resourceFound = true;
							// Updating all data to swagger paths
							Path swaggerPath = result.getPath(path);
							SwaggerExampleModel swaggerModel = swaggerExamplesMap.get(key);
							// A row with no payload, tags or path/query data leaves the spec as
							// loaded and, unless already in outputSwagger, unwritten;
							// resourceFound stays true, so no later resource is tried.
							if ((swaggerModel.getPayloadData() == null
									|| swaggerModel.getPayloadData().isEmpty())
									&& (swaggerModel.getTags() == null
											|| swaggerModel.getTags().isEmpty())
									&& (swaggerModel.getPathQueryData() == null
											|| swaggerModel.getPathQueryData().isEmpty())) {
								break;
							}
							Operation op = null;
							// op stays null when the row's method is not one of the four handled
							// or the path has no operation for it; the title is still applied and
							// the spec written.
							op = getOperation(swaggerPath, swaggerModel, op);
							if (op != null) {
								setExamplesDataBasedonOperation(paths, definitions, path, swaggerPath, swaggerModel,
										op);
								setTags(op, swaggerModel);
							}
							// Updating data
							result.getInfo().setTitle(swaggerModel.getTitle());
							result.setPaths(paths);
							result.setDefinitions(definitions);
							outputSwagger.put(resource.getFilename(), result);
							break;
						}
					}
	
				}
			}
			ObjectMapper om = SwaggerExampleHelper.getObjectMapper();
			for (String fileName : outputSwagger.keySet()) {
				File f = new File(outputDirectory + File.separator + fileName);
				// FileUtils creates the output directory when it does not exist yet; a file of the
				// same name is overwritten.
				FileUtils.writeStringToFile(f, om.writeValueAsString(outputSwagger.get(fileName)),
						Charset.defaultCharset());
			}
			SwaggerExampleHelper.constructJsonResponse(exchange,
					audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END),
					"Swagger files successfully generated in path : " + outputDirectory);

		} catch (FileNotFoundException fnfe) {
			logger.error("Excel File in the given path either missing or corrupted.Please check: " + fnfe.getMessage());
			CamelResponseHelper.createEnquiryErrorResponse(exchange, 404, "TGVCP-002",
					"File path configured incorrectly or missing.",
					audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
		} catch (IOException e) {
			logger.error(e.getMessage());
			CamelResponseHelper.createEnquiryErrorResponse(exchange, 400, "TGVCP-006",
					"Corrupted File or Invalid Data.Please check the logs.",
					audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
		}
	}

	/*
	 * Getting Test Data From the first sheet of the excel file. The first row is
	 * a header and is skipped. Columns (0-based): 0 file name, 1 title, 2 domain,
	 * 3 request method, 4 version, 5 URL, 6 operation id, 7 path and query
	 * parameter data, 8 payload, 9 tags separated by ',', 11 target, 12 vertical.
	 * Path/query parameter data is in the format param1=testval:param2=testval,
	 * parameters are delimited by ':' and name and value by '='. Returns a Map
	 * with a key as Method:URL:Version and the values being the Model itself.
	 */
	private static Map<String, SwaggerExampleModel> getTestDatafromExcel(String filePath)
			throws FileNotFoundException, IOException {
		Map<String, SwaggerExampleModel> swaggerExamplesMap = new HashMap<String, SwaggerExampleModel>();
		// Opened before the try so the finally block can always close it, even when the workbook
		// fails to parse.
		FileInputStream inputStream = new FileInputStream(new File(filePath));
		Workbook workbook = null;
		try {
		workbook = new XSSFWorkbook(inputStream);
		Sheet firstSheet = workbook.getSheetAt(0);
		Iterator<Row> iterator = firstSheet.iterator();
		// The first row is treated as the header and skipped.
		Boolean isFirstRow = true;
		while (iterator.hasNext()) {
			Row nextRow = iterator.next();
			if (!isFirstRow) {
				SwaggerExampleModel SwaggerData = new SwaggerExampleModel();
				// getLastCellNum is one past the last cell index, so a row must reach column 10;
				// shorter rows yield a model with no URL, which the check below drops.
				if (nextRow.getLastCellNum() >= 11) {
					if (nextRow.getCell(0, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setFileName(
								nextRow.getCell(0, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(1, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setTitle(
								nextRow.getCell(1, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(2, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setDomain(
								nextRow.getCell(2, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(3, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setMethod(
								nextRow.getCell(3, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					// A numeric version is formatted as Excel displays it, so a cell showing 2
					// gives "2" rather than "2.0", which matters for the exact version match.
					if (nextRow.getCell(4, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setVersion(nextRow.getCell(4, MissingCellPolicy.RETURN_BLANK_AS_NULL)
								.getCellType() == CellType.NUMERIC
										? new DataFormatter().formatCellValue(nextRow.getCell(4, MissingCellPolicy.RETURN_BLANK_AS_NULL))
										: nextRow.getCell(4, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(5, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData
								.setUrl(nextRow.getCell(5, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(6, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setOperationId(
								nextRow.getCell(6, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(7, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null) {
						// A numeric cell becomes String.valueOf(double), e.g. 123 gives "123.0";
						// cell types other than numeric and string are ignored.
						CellType datatype = nextRow.getCell(7, MissingCellPolicy.RETURN_BLANK_AS_NULL).getCellType();
						switch (datatype) {
						case NUMERIC:
							SwaggerData.setPathQueryData(String.valueOf(
									nextRow.getCell(7, MissingCellPolicy.RETURN_BLANK_AS_NULL).getNumericCellValue()));
							break;
						case STRING:
							SwaggerData.setPathQueryData(
									nextRow.getCell(7, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
							break;
						}
					}
					if (nextRow.getCell(8, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null) {
						// Same numeric and string handling as the path/query column; other cell
						// types leave the payload unset.
						CellType datatype = nextRow.getCell(8, MissingCellPolicy.RETURN_BLANK_AS_NULL).getCellType();
						switch (datatype) {
						case NUMERIC:
							SwaggerData.setPayloadData(String.valueOf(
									nextRow.getCell(8, MissingCellPolicy.RETURN_BLANK_AS_NULL).getNumericCellValue()));
							break;
						case STRING:
							SwaggerData.setPayloadData(
									nextRow.getCell(8, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
							break;
						}
					}
					if (nextRow.getCell(9, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setTags(
								nextRow.getCell(9, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(11, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setTarget(
								nextRow.getCell(11, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
					if (nextRow.getCell(12, MissingCellPolicy.RETURN_BLANK_AS_NULL) != null)
						SwaggerData.setVertical(
								nextRow.getCell(12, MissingCellPolicy.RETURN_BLANK_AS_NULL).getStringCellValue());
				}
				// A later row with the same method, URL and version replaces the earlier one in
				// the map.
				if (SwaggerData != null && SwaggerData.getUrl() != null)
					swaggerExamplesMap.put(SwaggerData.getMethod() + ":" + SwaggerData.getUrl() + ":"
							+ SwaggerData.getVersion(), SwaggerData);
			} else {
				isFirstRow = false;
			}
		}
		} finally {
			if (workbook != null)
				workbook.close();
			inputStream.close();
		}
		return swaggerExamplesMap;
	}

	/**
	 * Tags are split on ',' without trimming, so "a, b" gives "a" and " b", and they replace the
	 * operation's existing tags.
	 */
	private static void setTags(Operation op, SwaggerExampleModel swaggerModel) {
		if (swaggerModel.getTags() != null && !swaggerModel.getTags().isEmpty())
			op.setTags(Arrays.asList(swaggerModel.getTags().split(",")));
	}

	/**
	 * The method text is matched ignoring case; any other method returns op unchanged, which is
	 * null from the only caller.
	 */
	private static Operation getOperation(Path swaggerPath, SwaggerExampleModel swaggerModel, Operation op) {
		switch (swaggerModel.getMethod().toUpperCase()) {
		case "GET":
			op = swaggerPath.getGet();
			break;
		case "POST":
			op = swaggerPath.getPost();
			break;
		case "PUT":
			op = swaggerPath.getPut();
			break;
		case "DELETE":
			op = swaggerPath.getDelete();
			break;
		}
		return op;
	}

	/**
	 * Path and query parameters get examples from the row's name=value pairs, and the body
	 * parameter's definition gets the JSON payload as its example; the operation is then put back
	 * on the path and the path back into paths.
	 */
	private static void setExamplesDataBasedonOperation(Map<String, Path> paths, Map<String, Model> definitions,
			String path, Path swaggerPath, SwaggerExampleModel swaggerModel, Operation op) {
		List<Parameter> parameterList = op.getParameters();
		// Example: "id=42:name=abc" gives ["id=42", "name=abc"]; no data gives an empty list, so
		// no parameter example is set.
		List<String> parameterDataList = Arrays.asList((swaggerModel.getPathQueryData() == null)? new String[0] : swaggerModel.getPathQueryData().split(":"));
		// Adding example values to path and query parameters, and the payload example to the body definition
		for (Parameter param : parameterList) {
			if (param instanceof PathParameter) {
				for (String parameterData : parameterDataList) {
					// Names compare ignoring case; when a name appears twice, the later pair's
					// value wins.
					if (parameterData.contains("=") && parameterData.split("=")[0].equalsIgnoreCase(param.getName())) {
						// the parser keeps a spec's x-example among the vendor extensions: the new one replaces it
						param.getVendorExtensions().remove("x-example");
						boolean numeric = true;
						int number = 0;
						try {
							// The value is parsed as a double and truncated: "42" gives "42",
							// "4.7" gives "4", "007" gives "7"; "abc" fails and is kept as text.
							// The -1 limit keeps an empty value, so "id=" sets an empty example.
							Double num = Double.parseDouble(parameterData.split("=", -1)[1]);
							number = num.intValue();
						} catch (NumberFormatException e) {
							numeric = false;
						}
						if (numeric)
							((PathParameter) param).setExample(String.valueOf(number));
						else
							((PathParameter) param).setExample(parameterData.split("=", -1)[1]);
					}
				}
			} else if (param instanceof QueryParameter) {
				for (String parameterData : parameterDataList) {
					// Same matching and numeric truncation as for path parameters.
					if (parameterData.contains("=") && parameterData.split("=")[0].equalsIgnoreCase(param.getName())) {
						param.getVendorExtensions().remove("x-example");
						boolean numeric = true;
						int number = 0;
						try {
							Double num = Double.parseDouble(parameterData.split("=", -1)[1]);
							number = num.intValue();
						} catch (NumberFormatException e) {
							numeric = false;
						}
						if (numeric)
							((QueryParameter) param).setExample(String.valueOf(number));
						else
							((QueryParameter) param).setExample(parameterData.split("=", -1)[1]);
					}
				}
			} else if (param instanceof BodyParameter
					&& (swaggerModel.getOperationId() != null && !swaggerModel.getOperationId().isEmpty())) {
				// The body definition is looked up by the row's operation id, and the payload must
				// parse as a JSON object; otherwise the error is logged and the definition is left
				// as it was.
				if (definitions.containsKey(swaggerModel.getOperationId())) {
					ModelImpl definition = (ModelImpl) definitions.get(swaggerModel.getOperationId());
					if (swaggerModel.getPayloadData() != null && !swaggerModel.getPayloadData().isEmpty())
						try {
							JSONObject json = new JSONObject(swaggerModel.getPayloadData());
							definition.setExample(json.toMap());
							definitions.put(swaggerModel.getOperationId(), definition);
						} catch (JSONException e) {
							logger.error("Not a valid JSON payload : " + e.getMessage()
									+ " ,hence not updating for url : " + swaggerModel.getUrl());
						}
				} else if (definitions
						.containsKey(swaggerModel.getOperationId().substring(first(swaggerModel.getOperationId(), 0)))) {
					ModelImpl definition = (ModelImpl) definitions
							.get(swaggerModel.getOperationId().substring(first(swaggerModel.getOperationId(), 0)));
					if (swaggerModel.getPayloadData() != null && !swaggerModel.getPayloadData().isEmpty())
						try {
							JSONObject json = new JSONObject(swaggerModel.getPayloadData());
							definition.setExample(json.toMap());
						} catch (JSONException e) {
							logger.error("Not a valid JSON payload : " + e.getMessage()
									+ " ,hence not updating for url : " + swaggerModel.getUrl());
						}
				}
			}
		}
		// The parameter list is set back, then setOperation stores op under the row's method.
		op.setParameters(parameterList);
		setOperation(swaggerPath, swaggerModel, op);
		paths.put(path, swaggerPath);
	}

	/**
	 * Mirrors getOperation; an unhandled method leaves the path unchanged.
	 */
	private static void setOperation(Path swaggerPath, SwaggerExampleModel swaggerModel, Operation op) {
		switch (swaggerModel.getMethod().toUpperCase()) {
		case "GET":
			swaggerPath.setGet(op);
			break;
		case "POST":
			swaggerPath.setPost(op);
			break;
		case "PUT":
			swaggerPath.setPut(op);
			break;
		case "DELETE":
			swaggerPath.setDelete(op);
			break;
		}
	}

	// Index of the first upper-case character from the given index, or 0 if there is none
	private static int first(String value, int index) {
		// Ends the recursion at the string end or a NUL character and returns 0 there, so "abc"
		// gives 0, the whole string.
		if (index >= value.length() || value.charAt(index) == '\0') {
			return 0;
		}
		if (Character.isUpperCase(value.charAt(index))) {
			return index;
		}

		// One recursive call per scanned character: "postUserData" from 0 returns 4.
		return first(value, index + 1);
	}
}
