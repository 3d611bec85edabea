/*
 * Builds Camel Spring XML contexts, one per resource, from a Swagger 2 spec read by SwaggerParser
 * or from a preloaded Inventory. Each context has a REST definition whose verbs forward to
 * direct-vm routes. Each route body is chosen by the inventory path with the same operation id, or
 * falls back to a mock responder. process and processUsingInventory first run a main pass at the
 * full version, then, when the version has a dot, a minor pass and a major pass. The minorService
 * and majorService flags steer these passes, and mainEndPointToRoute, operationIds and the
 * per-service maps carry state between them. After the passes the code writes the XML, a copy of
 * the spec, the inventory JSON, test-data files and unit tests, and can zip them.
 */
package com.fendenor.irf.oas.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.api.Base64;
import com.fendenor.irf.api.factory.CamelRouteHelper;
import com.fendenor.irf.api.importer.BasePathAndMethod;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.QuerySelection;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.microservices.camel.MicroservicesRouteCreator;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.oa.camel.GenericActivityRouteCreator;
import com.fendenor.irf.oa.camel.OriginationRouteCreator;
import com.fendenor.irf.oas.validator.OasSchemaValidator;
import com.fendenor.irf.ofs.aa.model.ProductGroupActivityResult;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.error.ErrorCodes;

import io.swagger.codegen.ClientOptInput;
import io.swagger.codegen.DefaultGenerator;
import io.swagger.codegen.config.CodegenConfigurator;
import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.parser.SwaggerParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.camel.schema.spring.CamelContextFactoryBean;
import org.apache.camel.schema.spring.CamelPropertyPlaceholderDefinition;
import org.apache.camel.schema.spring.ConstantExpression;
import org.apache.camel.schema.spring.DeleteVerbDefinition;
import org.apache.camel.schema.spring.ExpressionSubElementDefinition;
import org.apache.camel.schema.spring.FromDefinition;
import org.apache.camel.schema.spring.GetVerbDefinition;
import org.apache.camel.schema.spring.HeaderExpression;
import org.apache.camel.schema.spring.JsonPathExpression;
import org.apache.camel.schema.spring.ObjectFactory;
import org.apache.camel.schema.spring.OnExceptionDefinition;
import org.apache.camel.schema.spring.PostVerbDefinition;
import org.apache.camel.schema.spring.ProcessDefinition;
import org.apache.camel.schema.spring.ProcessorDefinition;
import org.apache.camel.schema.spring.PutVerbDefinition;
import org.apache.camel.schema.spring.RestBindingMode;
import org.apache.camel.schema.spring.RestConfigurationDefinition;
import org.apache.camel.schema.spring.RestDefinition;
import org.apache.camel.schema.spring.RestOperationParamDefinition;
import org.apache.camel.schema.spring.RestParamType;
import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.SetPropertyDefinition;
import org.apache.camel.schema.spring.ToDefinition;
import org.apache.camel.schema.spring.ToDynamicDefinition;
import org.apache.camel.schema.spring.VerbDefinition;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Takes an OpenAPI definition (or an inventory) and creates Camel route XML from it
 */
public class OpenAPIImporter {
	/**
	 * Opening tag of the Spring beans root, declaring the beans and camel namespaces. The
	 * createCamelServices methods put an XML declaration in front of this header, then the
	 * camelContext fragment from createXML, then XML_FOOTER. createXML marshals with jaxb.fragment
	 * set, so the fragment carries no declaration of its own.
	 */
	private static String XML_HEADER = "<beans xmlns=\"http://www.springframework.org/schema/beans\"\n"
			+ "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
			+ "    xmlns:camel=\"http://camel.apache.org/schema/spring\"\n"
			+ "    xsi:schemaLocation=\"\n" + "       http://www.springframework.org/schema/beans    \n"
			+ "       http://www.springframework.org/schema/beans/spring-beans.xsd\n"
			+ "       http://camel.apache.org/schema/spring\n"
			+ "       http://camel.apache.org/schema/spring/camel-spring.xsd\">";

	private static String XML_FOOTER = "\n" + "</beans>";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Handed to SwaggerParser.read in process. writeFiles and writeFilesforInventoryGenerated also
	 * open it as a local File to copy the spec verbatim into api-docs, so those steps need it to
	 * name a readable file.
	 */
	private final String source;
	/**
	 * Set only by process. The Operation variant of addVerb and createRoutesFromSwagger read its
	 * definitions, base path and info, so the Swagger route builders must not run before process
	 * has parsed the spec.
	 */
	private Swagger swagger;

	/**
	 * Gates every showMsg call: with display off nothing is logged. verbose adds the messages sent
	 * with needsVerbose true, which are the generated XML and the mock bodies.
	 */
	private final boolean display;

	private final boolean verbose;

	/**
	 * When true, output goes to outputPath/out/<uuid>/ instead of outputPath itself, and that
	 * folder is then zipped into outputPath/zip/<uuid>.zip.
	 */
	private final boolean compress;

	/**
	 * Null or empty skips all writing to disk. The generated services then stay only in the three
	 * service maps, which the getters return.
	 */
	private final String outputPath;
	/**
	 * Changes during a run: the main version, then the minor version, then the major version, and
	 * it is set back to mainVersion when the passes end without error. An empty value at
	 * construction is replaced by the spec's or inventory's version with a leading "v".
	 */
	private String version;
	/**
	 * The version of the main pass while the minor and major passes run.
	 */
	private String mainVersion;
	/**
	 * Prefix of every REST path. When empty, the route builders derive it from the base path and
	 * append the result to this field. Later resources and passes therefore reuse the first
	 * non-empty value instead of deriving it again.
	 */
	private String root;

	/**
	 * Set only when compress is on and outputPath is given, to "<uuid>.zip". It stays null
	 * otherwise.
	 */
	private String zipFileName;

	/**
	 * Goes into every camel context id and into the names of the swagger, inventory and output
	 * files. The seven-argument constructor sets it to "default-service".
	 */
	private final String serviceId;

	/**
	 * Optional for process and required by processUsingInventory. When present, addVerb looks up
	 * each operation id in it to choose the route body.
	 */
	private Inventory inventory;

	/**
	 * hack to make sure all the operation ids are unique
	 */
	private final List<String> operationIds = new ArrayList<String>();

	/**
	 * contains the string XML for each of the camel services we create
	 */
	private final Map<String, CamelService> camelServices = new HashMap<String, CamelService>();
	
	/**
	 * the directory to put the camel files into for developing
	 */
	private String devPath = "";
	
	/**
	 * contains the string XML for each of the minor camel services we create
	 */
	private final Map<String, CamelService> minorCamelService = new HashMap<String, CamelService>();
	
	/**
	 * contains the string XML for each of the major camel services we create
	 */
	private final Map<String, CamelService> majorCamelService = new HashMap<String, CamelService>();

	/**
	 * map of the main routes to be used in Generic module
	 */
	private java.util.Map<BasePathAndMethod,String> mainEndPointToRoute = new HashMap<BasePathAndMethod,String>();
	
	/**
	 * Set around the minor pass. Together with majorService it chooses which map a service goes
	 * into, and it skips the main-only steps in addVerb and the route builders.
	 */
	private Boolean minorService = false;
	
	private Boolean majorService = false;

	/**
	 * contains a list of paths per operation to use for test cases
	 */
	private final Map<String, List<String>> operationResponsePaths = new HashMap<String, List<String>>();

	/**
	 * contains a list of operations per service
	 */
	private final Map<String, List<Operation>> operationsByService = new HashMap<String, List<Operation>>();


	/**
	 * Serves both as the name of the direct endpoint that mock routes send to and as the bean ref
	 * of the processor on that endpoint's route.
	 */
	private static final String MOCK_RESPONDER_BEAN = "mockResponder";

	private static final String PRODUCT_ELEMENT = "product";

	private static final String UTF_ENCODING = "UTF-8";
	public static final String TEST_DATA_LOCATION="/src/test/resources/test-data/";


	/**
	 * Delegates with a null group and serviceId "default-service".
	 */
	public OpenAPIImporter(String source, boolean display, boolean verbose, boolean compress, String outputPath,String version,String root) {
		this(source, display, verbose,compress, outputPath,version,root,null,"default-service");
	}

	public OpenAPIImporter(String source, boolean display, boolean verbose, boolean compress, String outputPath,String version,String root,String group,String serviceId) {
		this.source = source;
		this.display = display;
		this.verbose = verbose;
		this.compress = compress;
		this.outputPath = outputPath;
		this.root = root;
		this.version = version ;
		this.serviceId=serviceId;
	}

	/**
	 * Runs with no display, no verbosity, no compression, and an empty version and root. Both are
	 * therefore derived: the version from the spec or inventory, and the root from the base path.
	 */
	public OpenAPIImporter(String source, String outputPath,String serviceId) {
		this(source, false, false,false, outputPath,"","","",serviceId);
	}
	
	public OpenAPIImporter(String source, boolean display, boolean verbose, boolean compress, String outputPath,String version,String root,String security,String group,String serviceId) {
		this(source, display, verbose,compress, outputPath,version,root,group,serviceId);
	}
	/**
	 * Looks up the resource in camelServices, so it only works in the main pass after
	 * createCamelServices has registered that resource. The key is the final, possibly suffixed,
	 * operation id.
	 */
	private void addMock(String resource, String key, String mock) {
		this.camelServices.get(resource).addMockResponse(key, mock);
		showMsg(key + "=" + mock,true);
	}
	/**
	 * For an ArrayModel, the items are cast to ObjectProperty and their properties are used.
	 * Otherwise the model's own properties are used. "header" returns the properties of the "data"
	 * property, whether that is an array of objects or a single object, and returns an empty map
	 * when there is no "data". "body" returns the properties, or an empty map when they are null.
	 * Any other selector returns an empty map.
	 */
	public Map<String, Property> getProperties(Model responseSchema, String property) {
		Map<String, Property> properties = new HashMap<String, Property>();

		if (responseSchema instanceof ArrayModel) {
			ObjectProperty obj = (ObjectProperty) ((ArrayModel) responseSchema).getItems();

			properties = obj.getProperties();
		} else {
			properties = responseSchema.getProperties();
		}

		switch (property) {
		case "header":
			Map<String, Property> headerProperties = new HashMap<String, Property>();
			Property dataFields = properties.get("data");
			if (dataFields != null && dataFields instanceof ArrayProperty) {
				ObjectProperty obj = (ObjectProperty) ((ArrayProperty) dataFields).getItems();
				headerProperties = obj.getProperties();
			}
			if (dataFields != null && dataFields instanceof ObjectProperty) {
				ObjectProperty obj = (ObjectProperty) dataFields;
				headerProperties = obj.getProperties();
			}
			return headerProperties;

		case "body":
			if (null != properties) {
				return properties;
			} else {
				return new HashMap<String, Property>();
			}

		default:
			return new HashMap<String, Property>();
		}
	}

	/**
	 * Returns an empty JSONObject unless the schema is non-null with type "object". Otherwise
	 * OpenAPIMockCreator builds the sample body from the schema's properties.
	 */
	private JSONObject getMock(ObjectProperty mockSchema) {
		JSONObject mock = new JSONObject();
		if (mockSchema != null && "object".equalsIgnoreCase(mockSchema.getType())) {
			OpenAPIMockCreator creator = new OpenAPIMockCreator();
			mock = creator.parseMockObject(mockSchema);
		}
		return mock;
	}

	/**
	 * Fallback used after addVerb tries the "<ref>Body" definition. For a ref to Account,
	 * "AccountBody" is tried first, and if it is missing this returns the "Account" definition
	 * itself.
	 */
	private Model checkingRefProperty(Model responseSchema, Map<String, Model> definitions,
			RefProperty refProperty) {
		if (responseSchema == null) {
			responseSchema = definitions.get(refProperty.getSimpleRef());
			return responseSchema;
		}
		return responseSchema;
	}

	/**
	 * Variant for inventory paths, used by createRoutes. It has no Swagger Operation, so unlike
	 * the other variant it declares no path parameters, records no test paths or operations, and
	 * builds no mock bodies. It does handle the "published" resource type, which the other variant
	 * does not.
	 */
	private RouteDefinition addVerb(String resource, RestDefinition rest, String operationId, VerbDefinition verb,
			String path, String defaultAction, List<RouteDefinition> routeList) {

		String action = operationId;
		// A missing id becomes the verb's default action joined to the resource. For example,
		// "get" and "accounts" give "getaccounts".
		if (operationId == null || operationId.isEmpty()) {
			action = defaultAction + resource;
		}

		Path pathFromInventory = getPathFromInventory(action);
		// A repeated action gets a numeric suffix. For example, a second "getAccounts" becomes
		// "getAccounts1" and a third "getAccounts2". The inventory lookup above still uses the
		// name without the suffix.
		if (this.operationIds.contains(action)) {
			//add the number iteration onto the end
			int i = 0;
			while (this.operationIds.contains(action + (i + 1))) {
				i++;
			}
			action += (i + 1);
		}
		this.operationIds.add(action);

		// Registers the resource with an empty operation list. This variant never adds operations
		// to it.
		List<Operation> ops = this.operationsByService.get(resource);
		if (ops == null) {
			ops = new ArrayList<Operation>();
		}
		this.operationsByService.put(resource, ops);

		// Makes the verb URI relative to the REST path. With resource "accounts" and path
		// "/accounts/{id}", the cut is at index 9, giving "/{id}". With resource
		// "accounts-summary" and path "/accounts/summary/{id}", the cut is at 17, giving "/{id}"
		// too, because "-" and "/" have the same length. A path no longer than "/" plus the
		// resource gives "/".
		String uri = "/";
		if (path.length() > resource.length() + 1) {
			uri = path.substring(resource.length() + 1, path.length());
		}
		verb.setUri(uri);
		verb.setId(action);
		showMsg("Processing: " + action + ", with uri: " + resource + "/" + uri);
		ToDefinition to = new ToDefinition();
		// The same URI joins the verb, the route's from endpoint and mainEndPointToRoute. For
		// example: "direct-vm:accounts.v1.0.0.getaccounts".
		to.setUri("direct-vm:" + resource + "." + version + "." + action);
		verb.setTo(to);
		rest.getVerbOrDeleteOrGet().add(verb);
		// Only main-pass endpoints are recorded. The minor and major passes read this map to reach
		// them.
		if (!minorService && !majorService) {
			BasePathAndMethod mainRoute = new BasePathAndMethod();
			mainRoute.setBasePath(path);
			if (null != pathFromInventory && null != pathFromInventory.getMethod()) {
				mainRoute.setRestMethod(pathFromInventory.getMethod().toString());
			}
			mainRoute.setVersion(version);
			mainEndPointToRoute.put(mainRoute, "direct-vm:" + resource + "." + version + "." + action);
		}

		// The route id repeats the endpoint URI with "." in place of ":".
		RouteDefinition routeDef = new RouteDefinition();
		routeDef.setId("direct-vm." + resource + "." + version + "." + action);
		FromDefinition fromDef = new FromDefinition();
		fromDef.setUri("direct-vm:" + resource + "." + version + "." + action);
		routeDef.getFrom().add(fromDef);
		StringBuilder returnLatestVersion = new StringBuilder("");

		// Minor and major routes are only filled by createLatestToD when the inventory knows the
		// operation. The method is turned into a string here, so such a path needs a method.
		if (minorService) {
			GenericServicesCreator creator = new GenericServicesCreator();
			if (null != pathFromInventory) {
				creator.createLatestToD(routeDef, this.minorCamelService, mainEndPointToRoute, path, version,
						pathFromInventory.getMethod().toString(), majorService, minorService,returnLatestVersion);
			}
		}
		
		if (majorService) {
			GenericServicesCreator creator = new GenericServicesCreator();
			if (null != pathFromInventory) {
				creator.createLatestToD(routeDef, this.majorCamelService, mainEndPointToRoute, path, version,
						pathFromInventory.getMethod().toString(), majorService, minorService,returnLatestVersion);
			}
		}
		
		// Main pass only: the route body comes from the inventory path, or from the mock responder
		// when the inventory has no such operation.
		if (!majorService && !minorService) {
			String resourceType = null;
			if (pathFromInventory != null) {
                // operationSecurity is copied onto the exchange as a property only when it is
                // non-empty.
                if (pathFromInventory.getOperationSecurity() != null && !pathFromInventory.getOperationSecurity().isEmpty()) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("operationSecurity", pathFromInventory.getOperationSecurity()));
			    }
				String isBulk = getPropertyFromInventory("isBulk", pathFromInventory);
				if (!StringUtils.isBlank(isBulk)) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("isBulk", isBulk));
				}
				
				// A non-blank "rules" property turns on the invokeRuleEngine header and carries
				// the rules Base64-encoded in the ruleMetadata property.
				String rules = getPropertyFromInventory("rules", pathFromInventory);
				if (!StringUtils.isBlank(rules)) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetHeader("invokeRuleEngine", "true"));
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("ruleMetadata", Base64.encode(rules)));
				}
					
				// Each resource of the path adds its own processors, dispatched on a
				// case-insensitive match of its type. "provider" counts only on Standard service
				// paths, and an unknown type adds nothing.
				for (Resource pathResource : pathFromInventory.getResources()) {
					if ("query".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						createEnquiryProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Query";
					}
					else if ("screen".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						createVersionProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Screen";
					} else if ("activity".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						createActivityProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Activity";
					} else if ("origination".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						OriginationRouteCreator orc = new OriginationRouteCreator();							
						orc.createProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Origination";
					} else if ("evidence".equalsIgnoreCase(pathResource.getResourceType().toString()) || "needsanalysis".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						GenericActivityRouteCreator orc = new GenericActivityRouteCreator(pathResource.getResourceType().toString());
						orc.createProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "GenericActivity";
					} else if ("provider".equalsIgnoreCase(pathResource.getResourceType().toString()) &&
							Path.ServiceType.Standard.equals(pathFromInventory.getType())) {
						PublicRouteCreator prc = new PublicRouteCreator();
						prc.createPublicRouter(routeDef, pathResource, pathFromInventory.getOperationId(),pathFromInventory.getUrl());
						resourceType = "Public";
					} else if ("microservice".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						MicroservicesRouteCreator mrc = new MicroservicesRouteCreator();
						mrc.createProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Microservice";
					} else if ("published".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						PublishedRouteCreator mrc = new PublishedRouteCreator();
						mrc.createProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Published";
					}
				}
				//add orchastration(multicast) and aggregation(orchastration) if present 
				if (pathFromInventory.getType() != null) {
					if (pathFromInventory.getType().equals(Path.ServiceType.Multicast)) {
						PublicRouteCreator prc = new PublicRouteCreator();
						routeList.addAll(prc.createPublicMulticastRouter(routeDef, pathFromInventory.getResources(), pathFromInventory.getOperationId(),pathFromInventory.getUrl()));
						resourceType = "Public";
					} else if (pathFromInventory.getType().equals(Path.ServiceType.Orchestrate)) {
						PublicRouteCreator prc = new PublicRouteCreator();
						routeList.addAll(prc.createPublicOrchestrationRouter(routeDef, pathFromInventory.getResources(), pathFromInventory.getOperationId(),pathFromInventory.getUrl()));
						resourceType = "Public";
					}
				}
				
				
			} else {
				// Without an inventory entry, the route stores the mock's location in the
				// mockTarget property and sends to direct:mockResponder. The main pass of
				// createRoutes adds the route that hands it to the mockResponder bean.
				ToDefinition toDef = new ToDefinition();
				toDef.setUri("direct:" + MOCK_RESPONDER_BEAN);

				SetPropertyDefinition shd = new SetPropertyDefinition();
				shd.setPropertyName("mockTarget");
				ConstantExpression ce = new ConstantExpression();
				ce.setValue(OutputWriter.getMockPath(resource, action, version));
				shd.setConstant(ce);

				routeDef.getAopOrAggregateOrBean().add(shd);
				routeDef.getAopOrAggregateOrBean().add(toDef);

			}
		}
		return routeDef;
	}

	/**
	 * Variant for Swagger operations, used by createRoutesFromSwagger. It records test paths and
	 * operations, declares the path parameters, and in the main pass stores a mock body built from
	 * the operation's success response.
	 */
	private RouteDefinition addVerb(String resource, RestDefinition rest, Operation op, VerbDefinition verb,
			String path, String defaultAction, List<RouteDefinition> routeList) {
		OperationResponsePathsCreator otc = new OperationResponsePathsCreator();
		// Test paths are computed from the operation and the spec's definitions, and stored before
		// the id is defaulted or suffixed.
		List<String> paths = otc.createPathsForTesting(op, swagger.getDefinitions());
		String action = op.getOperationId();
		this.operationResponsePaths.put(action, paths);
		if (action == null || action.isEmpty()) {
			action = defaultAction + resource;
		}

		Path pathFromInventory = getPathFromInventory(action);
		// The inventory's isCreateDynamicRoute switch is copied onto every resource of the matched
		// path further down.
		boolean createDynamicRoute = false;
		if (this.inventory != null) {
			createDynamicRoute = this.inventory.isCreateDynamicRoute();
		}
		// A repeated action gets a numeric suffix, e.g. a second "getAccounts" becomes
		// "getAccounts1". The inventory lookup above still uses the name without the suffix.
		if (this.operationIds.contains(action)) {
			//add the number iteration onto the end
			int i = 0;
			while (this.operationIds.contains(action + (i + 1))) {
				i++;
			}
			action += (i + 1);
		}
		this.operationIds.add(action);
		// The suffixed id is written back into the Swagger Operation, so later passes and the unit
		// test generator see the renamed id.
		op.setOperationId(action);

		//store by resource for generating test files, once: the minor and major passes see the same operations
		List<Operation> ops = this.operationsByService.get(resource);
		if (ops == null) {
			ops = new ArrayList<Operation>();
		}
		// Only the main pass adds the operation. The minor and major passes visit the same
		// Operation objects, and adding them again would list each one up to three times.
		if (!minorService && !majorService) {
			ops.add(op);
		}
		this.operationsByService.put(resource, ops);

		String uri = "/";
		if (path.length() > resource.length() + 1) {
			uri = path.substring(resource.length() + 1, path.length());
		}
		verb.setUri(uri);
		verb.setId(action);
		showMsg("Processing: " + action + ", with uri: " + resource + "/" + uri);
		List<Parameter> parameters = op.getParameters();
		//Build the path parameters
		for (Parameter param : parameters) {
			if ("path".equals(param.getIn())) {
				RestOperationParamDefinition paramDef = new RestOperationParamDefinition();
				paramDef.setType(RestParamType.PATH);
				paramDef.setName(param.getName());
				paramDef.setRequired(param.getRequired());
				verb.getParam().add(paramDef);
			}
		}
		ToDefinition to = new ToDefinition();
		to.setUri("direct-vm:" + resource + "." + version + "." + action);
		verb.setTo(to);
		rest.getVerbOrDeleteOrGet().add(verb);

		//Skip for minor and major route creation
		if (!minorService && !majorService) {
			BasePathAndMethod mainRoute = new BasePathAndMethod();
			mainRoute.setBasePath(path);

			if (null != pathFromInventory && null != pathFromInventory.getMethod()) {
				mainRoute.setRestMethod(pathFromInventory.getMethod().toString());
			}

			mainRoute.setVersion(version);
			mainEndPointToRoute.put(mainRoute, "direct-vm:" + resource + "." + version + "." + action);

		}

		RouteDefinition routeDef = new RouteDefinition();
		routeDef.setId("direct-vm." + resource + "." + version + "." + action);
		FromDefinition fromDef = new FromDefinition();
		fromDef.setUri("direct-vm:" + resource + "." + version + "." + action);
		routeDef.getFrom().add(fromDef);
		StringBuilder returnLatestVersion = new StringBuilder("");
		if (minorService) {
			GenericServicesCreator creator = new GenericServicesCreator();
			if (null != pathFromInventory) {
				creator.createLatestToD(routeDef, this.minorCamelService, mainEndPointToRoute, path, version,
						pathFromInventory.getMethod().toString(), majorService, minorService,returnLatestVersion);
			}
		}
		
		if (majorService) {
			GenericServicesCreator creator = new GenericServicesCreator();
			if (null != pathFromInventory) {
				creator.createLatestToD(routeDef, this.majorCamelService, mainEndPointToRoute, path, version,
						pathFromInventory.getMethod().toString(), majorService, minorService,returnLatestVersion);
			}
		}
		// Without an inventory path, the minor and major routes pass on to this operation's main route.
		if ((minorService || majorService) && null == pathFromInventory) {
			ToDefinition toMain = new ToDefinition();
			toMain.setUri("direct-vm:" + resource + "." + mainVersion + "." + action);
			routeDef.getAopOrAggregateOrBean().add(toMain);
		}
		
		// Main pass only. The route body and the mock body are built here.
		if (!majorService && !minorService) {
			String resourceType = null;
			if (pathFromInventory != null) {
				if (pathFromInventory.getOperationSecurity() != null && !pathFromInventory.getOperationSecurity().isEmpty()) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("operationSecurity", pathFromInventory.getOperationSecurity()));
				}
				String isBulk = getPropertyFromInventory("isBulk", pathFromInventory);
				if (!StringUtils.isBlank(isBulk)) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("isBulk", isBulk));
				}
				
				String rules = getPropertyFromInventory("rules", pathFromInventory);
				if (!StringUtils.isBlank(rules)) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetHeader("invokeRuleEngine", "true"));
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("ruleMetadata", Base64.encode(rules)));
				}
					
				for (Resource pathResource : pathFromInventory.getResources()) {
					if (createDynamicRoute) {
						pathResource.setCreateDynamicRoute(true);
					}
					if ("query".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						createEnquiryProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Query";
					}
					else if ("screen".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						createVersionProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Screen";
					} else if ("activity".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						createActivityProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Activity";
					} else if ("origination".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						OriginationRouteCreator orc = new OriginationRouteCreator();							
						orc.createProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Origination";
					} else if ("evidence".equalsIgnoreCase(pathResource.getResourceType().toString()) || "needsanalysis".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						GenericActivityRouteCreator orc = new GenericActivityRouteCreator(pathResource.getResourceType().toString());
						orc.createProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "GenericActivity";
					} else if ("provider".equalsIgnoreCase(pathResource.getResourceType().toString()) &&
							Path.ServiceType.Standard.equals(pathFromInventory.getType())) {
						PublicRouteCreator prc = new PublicRouteCreator();
						prc.createPublicRouter(routeDef, pathResource, pathFromInventory.getOperationId(),pathFromInventory.getUrl());
						resourceType = "Public";
					} else if ("microservice".equalsIgnoreCase(pathResource.getResourceType().toString())) {
						MicroservicesRouteCreator mrc = new MicroservicesRouteCreator();
						mrc.createProcessor(routeDef, pathResource, pathFromInventory);
						resourceType = "Microservice";
					}
				}

				//add orchastration(multicast) and aggregation(orchastration) if present 
				if (pathFromInventory.getType() != null) {
					if (pathFromInventory.getType().equals(Path.ServiceType.Multicast)) {
						PublicRouteCreator prc = new PublicRouteCreator();
						routeList.addAll(prc.createPublicMulticastRouter(routeDef, pathFromInventory.getResources(), pathFromInventory.getOperationId(),pathFromInventory.getUrl()));
						resourceType = "Public";
					} else if (pathFromInventory.getType().equals(Path.ServiceType.Orchestrate)) {
						PublicRouteCreator prc = new PublicRouteCreator();
						routeList.addAll(prc.createPublicOrchestrationRouter(routeDef, pathFromInventory.getResources(), pathFromInventory.getOperationId(),pathFromInventory.getUrl()));
						resourceType = "Public";
					}
				}
			} else {
				ToDefinition toDef = new ToDefinition();
				toDef.setUri("direct:" + MOCK_RESPONDER_BEAN);

				SetPropertyDefinition shd = new SetPropertyDefinition();
				shd.setPropertyName("mockTarget");
				ConstantExpression ce = new ConstantExpression();
				ce.setValue(OutputWriter.getMockPath(resource, action, version));
				shd.setConstant(ce);

				routeDef.getAopOrAggregateOrBean().add(shd);
				routeDef.getAopOrAggregateOrBean().add(toDef);

			}
			// The mock comes from the first of 200, 201 and 204 that the operation defines. Once
			// response is non-null, the later keys are not consulted.
			String[] mockSuccess = new String[] { "200", "201", "204" };
			Response response = null;
			Map<String, Property> properties = new HashMap<String, Property>();
			Map<String, Property> headerproperties = new HashMap<String, Property>();
			Map<String, Model> definitions = swagger.getDefinitions();
			RefProperty refProperty = null;
			for (String key : mockSuccess) {
				if (response == null && op.getResponses() != null) {
					response = op.getResponses().get(key);
				}
			}

			// The mock's ref uses the resource up to its first "-". For example,
			// "accounts-summary" gives "mock-accounts".
			String mockRef = resource;
			if (resource.contains("-")) {
				mockRef = resource.substring(0, resource.indexOf("-"));
			}
			if (response != null) {
				// With examples, the first key in the examples map is used. A map example is
				// copied into JSON with a "ref" entry added. Any other example is stored as its
				// toString text without a ref.
				if (response.getExamples() != null && !response.getExamples().isEmpty()) {

					Object mockKey = response.getExamples().keySet().toArray()[0];
					Object example = response.getExamples().get(mockKey);
					if (example instanceof LinkedHashMap<?, ?>) {
						LinkedHashMap<String, Object> map = createMap(example);
						JSONObject json = new JSONObject();
						for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
							Map.Entry<String, Object> x = it.next();
							json.put(x.getKey(), x.getValue());
						}
						json.put("ref", "mock-" + mockRef);
						addMock(resource, action, json.toString());
					} else {
						String mock = response.getExamples().get(mockKey).toString();
						addMock(resource, action, mock);
					}
				} else {
					// Without examples, the mock is built from the response schema instead.
					ObjectProperty mockSchema = new ObjectProperty();
					Property prop = response.getSchema();
					Model headerResponseSchema = null;
					// For a reference, the body comes from "<ref>Body" or the plain definition.
					// The header comes from "<ref>ArrangementHeader" for activity routes, or
					// "<ref><type>Header" otherwise, such as "AccountQueryHeader" for a query
					// route. A route with no recognised resource type gets no header mock.
					if (prop instanceof RefProperty) {
						refProperty = (RefProperty) prop;
						Model responseSchema = definitions.get(refProperty.getSimpleRef() + "Body");
						responseSchema = checkingRefProperty(responseSchema, definitions, refProperty);
						properties.putAll(getProperties(responseSchema, "body"));
						if(resourceType != null && resourceType.equalsIgnoreCase("activity")) {
							headerResponseSchema = definitions.get(refProperty.getSimpleRef() + "ArrangementHeader");
						} else if(resourceType != null) {
							headerResponseSchema = definitions.get(refProperty.getSimpleRef() + resourceType + "Header");
						}
						if (headerResponseSchema != null) {
							headerproperties.putAll(getProperties(headerResponseSchema, "header"));
						}

					} else if (prop instanceof ObjectProperty) {
						ObjectProperty obj = (ObjectProperty) prop;
						properties = obj.getProperties();
					}
					mockSchema.setProperties(properties);
					JSONObject mock = getMock(mockSchema);
					mock.put("ref", "mock-" + mockRef);
					// The same ObjectProperty is reused with the header properties swapped in. The
					// resulting JSON goes under "headerData" in the body mock.
					if (headerproperties != null && !headerproperties.isEmpty()) {
						mockSchema.setProperties(headerproperties);
						JSONObject header = getMock(mockSchema);
						mock.put("headerData", header);
					}
					addMock(resource, action, mock.toString());
				}
			}
		}
		return routeDef;
	}

	/**
	 * create the virutal endpoints for each of the resources and put the
	 * methods on them
	 */
	private void createCamelServicesFromSwagger(Map<String, io.swagger.models.Path> paths, List<String> resources) {
		for (String resource : resources) {
			List<String> thePaths = new ArrayList<String>();
			List<io.swagger.models.Path> myPaths = new ArrayList<io.swagger.models.Path>();
			for (String path : paths.keySet()) {
				String resourceKey = getResourceFromPath(path);
				if (resourceKey.equals(resource)) {
					myPaths.add(paths.get(path));
					thePaths.add(path);
				}
			}
			CamelService service = null;
			// Without an explicit version, the spec's info version is used as is, with no "v"
			// added.
			if (version != null && !version.isEmpty()) {
				service = new CamelService(resource, version);
			} else {
				service = new CamelService(resource, swagger.getInfo().getVersion());
			}
			if (minorService) {
				service.setisGeneric(true);
				this.minorCamelService.put(resource, service);
			} else if (majorService) {
				service.setisGeneric(true);
				this.majorCamelService.put(resource, service);
			} else {
				this.camelServices.put(resource, service);
			}
			CamelContextFactoryBean bean = this.createRoutesFromSwagger(myPaths, resource, thePaths);
			if (bean != null) {
				// A main-pass context whose routes call a dynamic endpoint gets a property
				// placeholder. Its location is taken from PublicRouteCreator.getPath().
				if (this.checkForDynamicDefinition(bean) && !minorService && !majorService) {
					CamelPropertyPlaceholderDefinition propertyDef = new CamelPropertyPlaceholderDefinition();
					propertyDef.setId("properties");
					propertyDef.setLocation(PublicRouteCreator.getPath());
					bean.setPropertyPlaceholder(propertyDef);
				}

				// Every context binds REST with AUTO binding mode on the servlet component with
				// CORS enabled.
				RestConfigurationDefinition restConfig = new RestConfigurationDefinition();
				restConfig.setBindingMode(RestBindingMode.AUTO);
				restConfig.setComponent("servlet");
				restConfig.setEnableCORS(true);
				String swaggerPath;
				if (version != null && !version.isEmpty()) {
					// This name must match the file writeFiles writes under api-docs, e.g.
					// "default-service-v1.0.0-swagger.json": that of the main version, also for the
					// minor and major services.
					swaggerPath = serviceId + "-" + (minorService || majorService ? mainVersion : version) + "-swagger.json";
				} else {
					swaggerPath = serviceId + "-" + swagger.getInfo().getVersion() + "-swagger.json";
				}
				restConfig.setProducerApiDoc(swaggerPath);

				// Any java.lang.Exception is marked handled and passed to the exceptionHandler
				// bean.
				OnExceptionDefinition exception = new OnExceptionDefinition();
				ExpressionSubElementDefinition handled = new ExpressionSubElementDefinition();
				ConstantExpression cexp = new ConstantExpression();
				ProcessDefinition pd = new ProcessDefinition();
				pd.setRef("exceptionHandler");

				cexp.setValue("true");
				handled.setConstant(cexp);
				exception.getException().add("java.lang.Exception");
				exception.setHandled(handled);
				exception.getAopOrAggregateOrBean().add(pd);
				bean.getOnException().add(exception);

				bean.setRestConfiguration(restConfig);
				String output = createXML(bean);
				output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + XML_HEADER + output + XML_FOOTER;
				service.setCamelContext(output);
				showMsg(output,true);
			}
		}
	}
	/**
	 * Looks only at the direct processors of each route. Processors nested inside other processors
	 * are not inspected.
	 */
	private boolean checkForDynamicDefinition(CamelContextFactoryBean bean) {
		if (bean.getRoute() != null) {
			for (RouteDefinition routeDef : bean.getRoute()) {
				if (routeDef != null) {
					if (routeDef.getAopOrAggregateOrBean() != null) {
						for (ProcessorDefinition pd : routeDef.getAopOrAggregateOrBean()) {
							if ((Object) pd instanceof ToDynamicDefinition) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * create the virtual endpoints for each of the resources and put the
	 * methods on them
	 */
	private void createCamelServicesFromInventory(List<Path> paths, List<String> resources) {
		for (String resource : resources) {
			List<String> thePaths = new ArrayList<String>();
			List<Path> myPaths = new ArrayList<Path>();
			for (Path path : paths) {
				String resourceKey = getResourceFromPath(path.getUrl());
				if (resourceKey.equals(resource)) {
					myPaths.add(path);
					thePaths.add(path.getUrl());
				}
			}
			CamelService service = null;
			if (version != null && !version.isEmpty()) {
				service = new CamelService(resource, version);
			} else {
				service = new CamelService(resource, inventory.getVersion());
			}
			if (minorService) {
				service.setisGeneric(true);
				this.minorCamelService.put(resource, service);
			} else if (majorService) {
				service.setisGeneric(true);
				this.majorCamelService.put(resource, service);
			} else {
				this.camelServices.put(resource, service);
			}
			CamelContextFactoryBean bean = this.createRoutes(myPaths, resource, thePaths);
			if (bean != null) {
				RestConfigurationDefinition restConfig = new RestConfigurationDefinition();
				restConfig.setBindingMode(RestBindingMode.AUTO);
				restConfig.setComponent("servlet");
				restConfig.setEnableCORS(true);

				OnExceptionDefinition exception = new OnExceptionDefinition();
				ExpressionSubElementDefinition handled = new ExpressionSubElementDefinition();
				ConstantExpression cexp = new ConstantExpression();
				ProcessDefinition pd = new ProcessDefinition();
				pd.setRef("exceptionHandler");

				cexp.setValue("true");
				handled.setConstant(cexp);
				exception.getException().add("java.lang.Exception");
				exception.setHandled(handled);
				exception.getAopOrAggregateOrBean().add(pd);
				bean.getOnException().add(exception);
				bean.setRestConfiguration(restConfig);
				String output = createXML(bean);
				output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + XML_HEADER + output + XML_FOOTER;
				service.setCamelContext(output);
				showMsg(output,true);

			}
		}
	}

	/**
	 * Returns null when there are no paths or when root or version is null. The inventory's base
	 * path fills an empty root. For example, "/ctx/api/banking/v1.0.0/" is cut at "/api", loses
	 * "/api" and the "v1.0.0/" segment and the trailing slash, and gives "/banking". The version
	 * is used as a regex here, so its dots match any character.
	 */
	private CamelContextFactoryBean createRoutes(List<Path> myPaths, String resource, List<String> thePaths) {
		if (myPaths != null && !myPaths.isEmpty() && root != null && version != null) {
			if (root == null || root.isEmpty()) {
				String basePath = inventory.getBasepath();
				if (basePath != null && !basePath.isEmpty()) {
					// find /api string if present
					if (basePath.indexOf("/api") != -1) {
						basePath = basePath.substring(basePath.indexOf("/api"));
					}
					basePath = basePath.replaceFirst("\\/api", "");
					//Version replacement for generic services
					if (minorService || majorService) {
						GenericServicesCreator gc = new GenericServicesCreator();
						String regex = "(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})";
						basePath = gc.versionReplacer(regex, version, basePath);
					}
					basePath = basePath.replaceAll(version + "\\/", "");
					if (basePath.endsWith("/")) {
						basePath = basePath.substring(0, basePath.length() - 1);
					}
					root += basePath;
				}
			}
			if (this.inventory != null 
					&& (this.inventory.getInventoryType() == null || this.inventory.getInventoryType().equals("")) 
					&& (this.version == null || this.version.isEmpty()) ) {
				// skipped when the inventory has no type and no version is set
				return null;
			}
			CamelContextFactoryBean bean = new CamelContextFactoryBean();
			// For example: "accounts-default-service.service.v1.0.0". The version segment changes
			// with each pass.
			bean.setId(resource + "-" + serviceId + ".service." + version);
			RestDefinition rest = new RestDefinition();
			rest.setProduces("application/json");
			rest.setId(resource + ".service.restlet");
			// Dashes in the resource become path segments. "accounts-summary" gives
			// "accounts/summary", so the REST path becomes root + "/v1.0.0/accounts/summary".
			String endPath = resource;
			if (endPath.contains("-")) {
				String[] parts = endPath.split("-");
				endPath = "";
				for (String part : parts) {
					if (!part.isEmpty()) {
						endPath += part + "/";
					}
				}
			}
			if (endPath.endsWith("/")) {
				endPath = endPath.substring(0, endPath.length() - 1);
			}
			if (version != null && !version.isEmpty()) {
				rest.setPath(root + "/" + version + "/" + endPath);
			} else {
				rest.setPath(root + "/" + endPath);
			}

			// i indexes thePaths in step with myPaths, which the caller filled in the same loop.
			// It advances even when a path's method matches none of the four cases.
			int i = 0;
			for (Path path : myPaths) {
				List<RouteDefinition> routeList = new ArrayList<RouteDefinition>();

				// Each inventory Path has one method. Its default action name is get, create,
				// delete or update.
				if (path.getMethod() == Path.MethodType.GET) {
					GetVerbDefinition verb = new GetVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getOperationId(), verb, thePaths.get(i), "get", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
					}
				}

				if (path.getMethod() == Path.MethodType.POST) {
					PostVerbDefinition verb = new PostVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getOperationId(), verb, thePaths.get(i), "create", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
					}

				}

				if (path.getMethod() == Path.MethodType.DELETE) {
					DeleteVerbDefinition verb = new DeleteVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getOperationId(), verb, thePaths.get(i), "delete", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
					}
				}

				if (path.getMethod() == Path.MethodType.PUT) {
					PutVerbDefinition verb = new PutVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getOperationId(), verb, thePaths.get(i), "update", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
					}
				}
				i++;
			}

			//absolute routes, no need for minor services
			if (!minorService && !majorService) {
				RouteDefinition routeDef = new RouteDefinition();
				routeDef.setId("direct." + MOCK_RESPONDER_BEAN);
				FromDefinition fromDef = new FromDefinition();
				fromDef.setUri("direct:" + MOCK_RESPONDER_BEAN);

				ProcessDefinition pdef = new ProcessDefinition();
				pdef.setRef(MOCK_RESPONDER_BEAN);
				routeDef.getAopOrAggregateOrBean().add(pdef);
				routeDef.getFrom().add(fromDef);
				bean.getRoute().add(routeDef);
			}
			bean.getRest().add(rest);
			return bean;
		} else {
			return null;
		}

	}

	/**
	 * add the T24 enquiry target, selections and processor to the route
	 *
	 * @param routeDef
	 * @param pathResource
	 * @param pathFromInventory
	 */
	public static void createEnquiryProcessor(RouteDefinition routeDef, Resource pathResource, Path pathFromInventory) {

		// add the target
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("target", pathResource.getKey()));
		int i = 0;
		// add selections
		for (QuerySelection qs : pathResource.getSelections()) {
			i++;
			String toAdd = qs.getField() + " " + qs.getOperand();
			if (qs.getParam() != null && !qs.getParam().equals("")) {
				toAdd += " {" + qs.getParam() + "}";
			} else {
				toAdd += " " + qs.getConstant();
			}
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("selection" + i, toAdd));
		}
		
		//Add clientType
		String clientType = getPropertyFromInventory("clientType",pathFromInventory);
		if(clientType != null && !clientType.equalsIgnoreCase("INTERNAL")){
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("CLIENT_TYPE", clientType));
		}
		
		
		ProcessDefinition pd = new ProcessDefinition();
		pd.setRef("t24EnquiryProcessor");
		routeDef.getAopOrAggregateOrBean().add(pd);

	}

	/**
	 * Unchecked cast. The only caller checks instanceof LinkedHashMap first.
	 */
	private LinkedHashMap<String, Object> createMap(Object value) {
		LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) value;
		return map;
	}

	/**
	 * Like createRoutes, but a Swagger Path can hold several methods. Each of GET, POST, DELETE
	 * and PUT that is present becomes its own verb, in that order, and other methods are ignored.
	 * The root derivation from the spec's base path matches createRoutes.
	 */
	public CamelContextFactoryBean createRoutesFromSwagger(List<io.swagger.models.Path> paths, String resource,
			List<String> thePaths) {
		if (paths != null && !paths.isEmpty() && root != null && version != null) {

			if (root == null || root.isEmpty()) {
				String basePath = swagger.getBasePath();
				if (basePath != null && !basePath.isEmpty()) {

					// find /api string if present
					if (basePath.indexOf("/api") != -1) {
						basePath = basePath.substring(basePath.indexOf("/api"));
					}
					basePath = basePath.replaceFirst("\\/api", "");
					//Version replacement for generic services
					if (minorService || majorService) {
						GenericServicesCreator gc = new GenericServicesCreator();
						String regex = "(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})";
						basePath = gc.versionReplacer(regex, version, basePath);
					}
					basePath = basePath.replaceAll(version + "\\/", "");
					if (basePath.endsWith("/")) {
						basePath = basePath.substring(0, basePath.length() - 1);
					}
					root += basePath;
				}
			}

			if (this.inventory != null 
					&& (this.inventory.getInventoryType() == null || this.inventory.getInventoryType().equals("")) 
					&& (this.version == null || this.version.isEmpty()) ) {
				// skipped when the inventory has no type and no version is set
				return null;
			}
			
			CamelContextFactoryBean bean = new CamelContextFactoryBean();
			bean.setId(resource + "-" + serviceId + ".service." + version);
			RestDefinition rest = new RestDefinition();
			rest.setProduces("application/json");
			rest.setId(resource + ".service.restlet");
			String endPath = resource;
			if (endPath.contains("-")) {
				String[] parts = endPath.split("-");
				endPath = "";
				for (String part : parts) {
					if (!part.isEmpty()) {
						endPath += part + "/";
					}
				}
			}
			if (endPath.endsWith("/")) {
				endPath = endPath.substring(0, endPath.length() - 1);
			}
			if (version != null && !version.isEmpty()) {
				rest.setPath(root + "/" + version + "/" + endPath);
			} else {
				rest.setPath(root + "/" + endPath);
			}

			int i = 0;
			for (io.swagger.models.Path path : paths) {
				List<RouteDefinition> routeList = new ArrayList<RouteDefinition>();

				if (path.getGet() != null) {
					GetVerbDefinition verb = new GetVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getGet(), verb, thePaths.get(i), "get", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
						// Cleared after use because the same list serves every verb of this path.
						// Leaving it would add a multicast or orchestration route again under the
						// next verb.
						routeList.clear();
					}
				}

				if (path.getPost() != null) {
					PostVerbDefinition verb = new PostVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getPost(), verb, thePaths.get(i), "create", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
						routeList.clear();
					}

				}

				if (path.getDelete() != null) {
					DeleteVerbDefinition verb = new DeleteVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getDelete(), verb, thePaths.get(i), "delete", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
						routeList.clear();
					}
				}

				if (path.getPut() != null) {
					PutVerbDefinition verb = new PutVerbDefinition();
					RouteDefinition routeDef = this.addVerb(resource, rest, path.getPut(), verb, thePaths.get(i), "update", routeList);
					bean.getRoute().add(routeDef);
					if (!routeList.isEmpty()) {
						bean.getRoute().addAll(routeList);
						routeList.clear();
					}
				}
				i++;
			}

			//absolute routes, no need for minor services
			if (!minorService && !majorService) {
				RouteDefinition routeDef = new RouteDefinition();
				routeDef.setId("direct." + MOCK_RESPONDER_BEAN);
				FromDefinition fromDef = new FromDefinition();
				fromDef.setUri("direct:" + MOCK_RESPONDER_BEAN);

				ProcessDefinition pdef = new ProcessDefinition();
				pdef.setRef(MOCK_RESPONDER_BEAN);
				routeDef.getAopOrAggregateOrBean().add(pdef);
				routeDef.getFrom().add(fromDef);
				bean.getRoute().add(routeDef);
			}
			bean.getRest().add(rest);
			return bean;
		} else {
			return null;
		}
	}

	/**
	 * add the T24 version target, record id, field mappings and processor to the route
	 *
	 * @param routeDef
	 * @param pathResource
	 * @param pathFromInventory
	 */
	public static void createVersionProcessor(RouteDefinition routeDef, Resource pathResource, Path pathFromInventory) {

		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("target", pathResource.getKey()));
		// The first argument that URLHelper.parseURLArguments finds in the url may become the
		// record id below.
		List<String> pathParamList = URLHelper.parseURLArguments(pathFromInventory.getUrl()) ;

		//For the function mapping
		if(StringUtils.isEmpty(pathFromInventory.getFunction()) || (pathFromInventory.getFunction() != null && pathFromInventory.getFunction().matches("validate|input|hold"))) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("mapping", "model"));
		}
		//Add clientType
		String clientType = getPropertyFromInventory("clientType",pathFromInventory);
		if(clientType != null && !clientType.equalsIgnoreCase("INTERNAL")){
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("CLIENT_TYPE", clientType));
		}
		//Process Field Mapping values
		Map<String, Field> mapping = new HashMap<String, Field>();
		for(Field field : pathResource.getFields()) {
			mapping.put(field.getTarget(), field);
		}
		// add the record ID if it is provided explicitly
		Field recordIdField = mapping.get("recordid");
		//See if URL has something. If we have a url (e.g. /accounts/account-id/counterparty key) use the first item, otherwise ignore
		if (recordIdField == null && !pathParamList.isEmpty() && pathFromInventory.getMethod() != Path.MethodType.POST) {
			recordIdField = new Field();
			recordIdField.setTarget("recordid");
			recordIdField.setParameterName(pathParamList.get(0));
		}
		//Parse the recordidField

		if (recordIdField != null) {
			// The parameter name wins over the constant, then "" is used. The value is set as a
			// header expression, so at run time the record id is read from the header of that
			// name.
			String recordIdArg =  (recordIdField.getParameterName() != null) ?recordIdField.getParameterName():(recordIdField.getConstant() != null) ? recordIdField.getConstant():"" ;
			SetPropertyDefinition spd = new SetPropertyDefinition();
			spd.setPropertyName("recordid");
			HeaderExpression he = new HeaderExpression();
			he.setValue(recordIdArg);
			spd.setHeader(he);
			routeDef.getAopOrAggregateOrBean().add(spd);
		}


		//set the version fields and values
		int constantidx = 0;
		int pmidx = 0;
		for (Field field : pathResource.getFields()) {
			if (!"recordid".equals(field.getTarget())){
				SetPropertyDefinition spd = new SetPropertyDefinition();
				ConstantExpression constantExpr = new ConstantExpression();
				//Set the constant mapping or parameter mapping
				if(field.getConstant() != null && !field.getConstant().isEmpty()) {
					constantidx++;
					spd.setPropertyName("constantMapping"+constantidx);
					constantExpr.setValue(field.getConstant()+">>"+field.getTarget());
				}else {
					pmidx++;
					spd.setPropertyName("parameterMapping"+pmidx);
					constantExpr.setValue(field.getParameterName()+">>"+field.getTarget());
				}
				spd.setConstant(constantExpr);
				routeDef.getAopOrAggregateOrBean().add(spd);
			}
		}
		//Add function
		String function = pathFromInventory.getFunction();		
		// function is set for any function but input. validate_only is added for any function but
		// authorize. A null function gets neither.
		if(function != null && !function.equalsIgnoreCase("input")){
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("function", function));
		}

		//Add validate_only header property
		if(function != null && !function.equalsIgnoreCase("authorize")){
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createHeaderProperty("validate_only","validate_only"));
		}

		//Add ignoreReplace
		if(pathFromInventory.getMethod().toString().equalsIgnoreCase("PUT")) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("ignoreReplace",getPropertyFromInventory("ignoreReplace",pathFromInventory)));
		}

		ProcessDefinition pd = new ProcessDefinition();
		pd.setRef("t24VersionProcessor");
		routeDef.getAopOrAggregateOrBean().add(pd);
	}
	/**
	 * add the AA activity properties, payload screens, ids and processor to the route
	 *
	 * @param routeDef
	 * @param pathResource
	 * @param pathFromInventory
	 */
	public static void createActivityProcessor(RouteDefinition routeDef, Resource pathResource, Path pathFromInventory) {

		List<String> pathParamList = URLHelper.parseURLArguments(pathFromInventory.getUrl()) ;
		List<ProductGroupActivityResult> list = null;
		List<String> fieldList = new ArrayList<String>();
		String action = (pathResource.getRequestPayload().isEmpty()) ? "default":"properties";
		String activity =  pathResource.getActualActivity();
		boolean isViewArrangement = false;
		String companyId = pathFromInventory.getCompanyId();
		RecordHelper recordHelper = new RecordHelper(companyId);
		RequestContext requestContext = new RequestContext();
		requestContext.setCompanyId(pathFromInventory.getCompanyId());

		// The test is on getActivity, but the replacement is on getActualActivity. For example,
		// "X-VIEW-Y" becomes "X-NEW-Y". A view bases its action on the response payload rather
		// than the request payload.
		if (pathResource.getActivity().contains("-VIEW-") && pathFromInventory.getMethod() == Path.MethodType.GET) { //view arrangement
			activity =  activity.replace("-VIEW-", "-NEW-");
			action = (pathResource.getResponsePayload().isEmpty()) ? "default":"properties";
			isViewArrangement = true;
		}
		//Process respose_verbosity and put that in property
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("response_verbosity", getPropertyFromInventory("verbosity",pathFromInventory)));
		//ClientType support
		String clientType = getPropertyFromInventory("clientType",pathFromInventory);
		if(clientType != null && !clientType.equalsIgnoreCase("INTERNAL")){
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("CLIENT_TYPE", clientType));
		}

		// Function, simulation, consent and activity properties go only on non-view routes. A view
		// sets none of them.
		if(!isViewArrangement) {
			if(pathFromInventory.getFunction() != null) {
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("function",pathFromInventory.getFunction()));  
				//Add validate_only header property
				if(!pathFromInventory.getFunction().equalsIgnoreCase("authorize")) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createHeaderProperty("validate_only","validate_only"));
				}
			}

			// Simulation is fixed only for simulated resources on non-GET methods. Every other
			// case reads the mode from a header instead.
			if(pathResource.isSimulation() && pathFromInventory.getMethod() != Path.MethodType.GET) {
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("simulation","true"));
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("autoRun","SIMULATE"));
			}else {
				//To add simulation mode in Header
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createHeaderProperty("ofsSimulationMode","simulationMode"));
			}

			if(pathResource.isConsentManaged()) {
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("consent_managed","true"));
			}

			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("activity", activity)); 
		}
		if(pathResource.getActivityVersion() != null && !pathResource.getActivityVersion().isEmpty()) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("activityVersion", pathResource.getActivityVersion())); 
		}
		//Map request payload display names to screen ids
		Map<String,String> requestPayloadIds = new HashMap<String,String>();
		for(VersionModel requestPayload:pathResource.getRequestPayload()) {
			requestPayloadIds.put(requestPayload.getDisplayName(), requestPayload.getId());
		}
		//Map response payload display names to screen ids
		Map<String,String> responsePayloadIds = new HashMap<String,String>();
		for(VersionModel responsePayload:pathResource.getResponsePayload()) {
			responsePayloadIds.put(responsePayload.getDisplayName(), responsePayload.getId());
		}
		// With a specific product, the product is fixed as a property and its metadata is loaded.
		// Otherwise a non-view GET reads productId from a header and loads no metadata. Any other
		// case reads $.body.productId and loads metadata for the product group.
		if(pathResource.getProduct() != null && !pathResource.getProduct().isEmpty() && !pathResource.getProduct().equalsIgnoreCase("all")) {
			//Get the product and add its fields
			if(!isViewArrangement) {
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty(PRODUCT_ELEMENT,pathResource.getProduct()));
			}
			list =  ModelFactory.getInstance().getActivityMetaData(pathResource.getProduct(),activity,recordHelper,action,null); //Get the Metadata for Activity
		}else {
			if(pathFromInventory.getMethod() == Path.MethodType.GET && !isViewArrangement) {
				//Product might be present in set header
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createHeaderProperty(PRODUCT_ELEMENT,"productId"));
			}else {
				//Query the Body and get the Product
				if(!isViewArrangement) {
					SetPropertyDefinition spd = createJSONPathProperty(PRODUCT_ELEMENT,"$.body.productId");
					routeDef.getAopOrAggregateOrBean().add(spd);
				}
				list =  ModelFactory.getInstance().getActivityMetaDataFromProductGroup(pathResource.getProductGroup(),activity,recordHelper,action,null);
			}  
		}
		// Matches the cases above that load metadata, so list is non-null whenever this loop runs.
		if(pathFromInventory.getMethod() != Path.MethodType.GET || isViewArrangement) {

			for(ProductGroupActivityResult item : list) {

				// Each metadata item links its property to the payload screens with the same
				// display name. "<key>_response" gets the response screen id. "<key>_request" gets
				// the request screen id, but only when that screen's metadata has fields.
				String propertyKey= URLHelper.prettyPrintT24Field(item.getPropertyId());
				VersionModel requestVersion = item.getScreen();
				String displayName = item.getDisplayName();
				String responseScreenId = responsePayloadIds.get(displayName);

				if(responseScreenId != null) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty(propertyKey+"_response", responseScreenId));
				}
				String versionKey = requestPayloadIds.get(displayName);
				VersionModel vm = null;
				if (versionKey != null) {
					vm = ModelFactory.getInstance().getScreenMetaData(versionKey,requestContext);
				}

				if(vm != null && !vm.getFields().isEmpty()) {
					routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty(propertyKey+"_request", versionKey));
				}else {
					vm = requestVersion;
				}
			}
		}


		int fieldNo = 1;
		for(String filedToAdd:fieldList) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("field"+fieldNo,filedToAdd));
			fieldNo++;
		}
		//Process Field Mapping values
		Map<String, Field> mapping = new HashMap<String, Field>();
		for(Field field : pathResource.getFields()) {
			mapping.put(field.getTarget(), field);
		}
		// add the record ID if it is provided explicitly
		Field recordIdField = mapping.get("recordid");
		// Only the aaaId mapping's presence is checked. Its value is not read; the id header is
		// taken from the first url argument below.
		Field AAAIdField = mapping.get("aaaId");

		//See if URL has something. If we have a url (e.g. /accounts/account-id/counterparty key) use the first item, otherwise ignore
		if (recordIdField == null && !pathParamList.isEmpty() && pathFromInventory.getMethod() != Path.MethodType.POST && pathFromInventory.getMethod() != Path.MethodType.DELETE && AAAIdField == null) {
			recordIdField = new Field();
			recordIdField.setTarget("recordid");
			recordIdField.setParameterName(pathParamList.get(0));
		}
		else if(AAAIdField != null ||  pathFromInventory.getMethod() == Path.MethodType.DELETE){
			if(!pathParamList.isEmpty() && !pathParamList.get(0).isEmpty()) {
				AAAIdField = new Field();
				AAAIdField.setTarget("aaaId");
				AAAIdField.setParameterName(pathParamList.get(0));
				String AAAIdArg = AAAIdField.getParameterName();
				SetPropertyDefinition spd = new SetPropertyDefinition();
				spd.setPropertyName("AAA_Id");
				HeaderExpression he = new HeaderExpression();
				he.setValue(AAAIdArg);
				spd.setHeader(he);
				routeDef.getAopOrAggregateOrBean().add(spd);
			}

		}

		//Parse the recordidField
		if (recordIdField != null) {
			// Unlike the version route, only the parameter name is used, with no fallback to a
			// constant.
			String recordIdArg = recordIdField.getParameterName();
			SetPropertyDefinition spd = new SetPropertyDefinition();
			spd.setPropertyName("recordid");
			HeaderExpression he = new HeaderExpression();
			he.setValue(recordIdArg);
			spd.setHeader(he);
			routeDef.getAopOrAggregateOrBean().add(spd);
		}


		//set the version fields and values
		int constantidx = 0;
		int pmidx = 0;
		for (Field field : pathResource.getFields()) {
			// Same numbering as in createVersionProcessor, with aaaId targets also excluded.
			if (!"recordid".equals(field.getTarget()) && !"aaaId".equals(field.getTarget())){
				SetPropertyDefinition spd = new SetPropertyDefinition();
				ConstantExpression constantExpr = new ConstantExpression();
				//Set the constant mapping or parameter mapping
				if(field.getConstant() != null && !field.getConstant().isEmpty()) {
					constantidx++;
					spd.setPropertyName("constantMapping"+constantidx);
					constantExpr.setValue(field.getConstant()+">>"+field.getTarget());
				}else {
					pmidx++;
					spd.setPropertyName("parameterMapping"+pmidx);
					constantExpr.setValue(field.getParameterName()+">>"+field.getTarget());
				}
				spd.setConstant(constantExpr);
				routeDef.getAopOrAggregateOrBean().add(spd);
			}
		}
		if(!isViewArrangement) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("mapping", "dynamic_model"));

			ProcessDefinition pd = new ProcessDefinition();
			pd.setRef("t24VersionProcessor");
			routeDef.getAopOrAggregateOrBean().add(pd);
		}else {
			// A view runs the selections as an enquiry on a fixed key. copyHeaders lists the
			// selection params, each preceded by a comma. For example, params a and b give ",a,b",
			// and no params give "". The view-arrangement processor runs last.
			Resource pathResource1 = new Resource();
			int i = 0;
			String copyHeaders ="";
			for (QuerySelection qs : pathResource.getSelections()) {
				i++;
				String toAdd = qs.getField() + " " + qs.getOperand();
				if (qs.getParam() != null && !qs.getParam().equals("")) {
					toAdd += " {" + qs.getParam() + "}";
					copyHeaders += ","+qs.getParam();
				} else {
					toAdd += " " + qs.getConstant();
				}
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("selection" + i, toAdd));
			}
			pathResource1.setKey("AA.API.DETAILS.PROPERTY.CONDITIONS.1.0.0");
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("copyHeaders", copyHeaders));
			createEnquiryProcessor(routeDef, pathResource1, pathFromInventory);
			ProcessDefinition pd = new ProcessDefinition();
			pd.setRef("aaViewArrangementProcessor");
			routeDef.getAopOrAggregateOrBean().add(pd);
		}
	}

	/**
	 * Set the value as a JSON path expression
	 * @param propertyName
	 * @param path
	 * @return the property definition
	 */
	public static SetPropertyDefinition createJSONPathProperty(String propertyName,String path) {
		SetPropertyDefinition spd = new SetPropertyDefinition();
		spd.setPropertyName(propertyName);
		JsonPathExpression jpe = new JsonPathExpression();
		jpe.setSuppressExceptions(true);
		jpe.setValue(path);
		spd.setJsonpath(jpe);
		return spd;
	}

	/**
	 * Wraps the bean in the camelContext element through ObjectFactory and marshals it as an
	 * indented fragment. Returns null after logging when JAXB fails.
	 */
	private String createXML(CamelContextFactoryBean bean) {
		ObjectFactory of = new ObjectFactory();
		JAXBElement<CamelContextFactoryBean> wrap = of.createCamelContext(bean);
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(CamelContextFactoryBean.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty("jaxb.fragment", true);
			jaxbMarshaller.setProperty("jaxb.formatted.output", true);

			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			jaxbMarshaller.marshal(wrap, boas);
			return boas.toString();

		} catch (JAXBException e) {
			logger.error(ErrorCodes.JAXB_ERROR, e.getMessage());

		}

		return null;
	}

	/**
	 * @return the inventory
	 */
	public Inventory getInventory() {
		return inventory;
	}

	/**
	 * lets find in the inventory in a particular operations
	 *
	 * @param operationId
	 * @return
	 */
	private Path getPathFromInventory(String operationId) {
		if (inventory == null) {
			return null;
		}
		for (Path path : inventory.getPaths()) {
			if (path.getOperationId().equalsIgnoreCase(operationId)) {
				return path;
			}
		}
		return null;
	}

	/**
	 * @return the zipFileName
	 */
	public String getZipFileName() {
		return zipFileName;
	}

	/**
	 * Returns an empty list for a null spec. Otherwise it returns what OasSchemaValidator reports
	 * for the spec.
	 */
	private List<String> validateSwaggerDocument(Swagger swagger) {
		List<String> result = new ArrayList<>();
		if (swagger == null) {
			logger.info("Swagger is null");
			return result;
		}
		OasSchemaValidator validator = new OasSchemaValidator(source);
		result = validator.validateSwagger(swagger);

		return result;
	}
	/**
	 * The entry point for the parsing of the file, validate against the schema,
	 * create the Swagger api for it and then write the files out
	 */
	public void process() {
		this.showMsg("Processing: " + this.source);
		this.swagger = new SwaggerParser().read(this.source);
		if (this.swagger == null) {
			throw new IllegalArgumentException("spec could not be parsed: " + this.source);
		}
		List<String> result = this.validateSwaggerDocument(this.swagger);
		// Logged under code 6005 while processing continues, so a spec that fails validation still
		// produces routes.
		if (!result.isEmpty()) {
			logger.error(6005,
					"Errors in Swagger file " + serviceId + "-" + this.swagger.getInfo().getVersion() + "-swagger.json: " + result);
		}

		// An explicit version wins. Otherwise the spec's info version is used with a "v" added if
		// missing, so "1.0.0" becomes "v1.0.0".
		if ((this.version == null || this.version.isEmpty()) && this.swagger.getInfo() != null) {
			String versionFromSpec = this.swagger.getInfo().getVersion();
			if (versionFromSpec != null && !versionFromSpec.isEmpty()) {
				if (!versionFromSpec.startsWith("v")) {
					versionFromSpec = "v" + versionFromSpec;
				}
				this.version = versionFromSpec;
			}
		}

		if (this.version == null || this.version.isEmpty()) {
			throw new IllegalArgumentException("version is not present in spec or in arguments");
		}
		Map<String, io.swagger.models.Path> paths = this.swagger.getPaths();
		List<String> resources = new ArrayList<String>();

		// Resources are kept unique, in the order of the spec's path keys.
		for (String key : paths.keySet()) {

			String resource = getResourceFromPath(key);
			if (!resources.contains(resource)) {
				resources.add(resource);
			}

		}

		createCamelServicesFromSwagger(paths, resources);

		if (this.version == null || this.version.isEmpty()) {
			if (this.inventory != null) {
				this.version = this.inventory.getVersion();
			}
		}
		mainVersion = this.version;
		try
		{
			// "v1.0.0" splits into v1, 0 and 0, giving minor "v1.0" and major "v1". A version with
			// no dot, such as "v1", fails at the second index; the catch logs it and no minor or
			// major services are built.
			String[] mainVersionSplit = mainVersion.split("\\.");
			String minorVersion = mainVersionSplit[0].concat("."+mainVersionSplit[1]);
			String majorVersion = mainVersionSplit[0];

			if (minorVersion != null && !minorVersion.isEmpty()) {
				this.version= minorVersion;
				// Empties the id list so this pass's suffixes match those of the main pass.
				operationIds.removeAll(operationIds);
				minorService=true;
				createCamelServicesFromSwagger(paths, resources);
				minorService=false;
			}

			if (majorVersion != null && !majorVersion.isEmpty()) {
				this.version = majorVersion;
				operationIds.removeAll(operationIds);
				majorService=true;
				createCamelServicesFromSwagger(paths, resources);
			}
			this.version = mainVersion;
		}
		catch(Exception e )
		{
			logger.error(3005, "error in forming minor and major generic service xml from version"+this.version,e);
		}

		// The uuid names both the staging folder and the zip. It is generated even when nothing is
		// written.
		String uuid = UUID.randomUUID().toString();
		String outPath = null;
		if (this.outputPath != null && !this.outputPath.isEmpty()) {
			outPath = this.outputPath;
			if (compress) {
				outPath += "/out/" + uuid + "/";
			}
			// All three service maps go to the same folder. The minor and major maps are written
			// only when they hold services.
			OutputWriter.writeOutput(this.camelServices, outPath, this.serviceId);
			if (this.minorCamelService.size() > 0) {
				OutputWriter.writeOutput(this.minorCamelService, outPath, this.serviceId);
			}
			if (this.majorCamelService.size() > 0) {
				OutputWriter.writeOutput(this.majorCamelService, outPath, this.serviceId);
			}
			// The dev copy gets only the main-pass services, plus the files from writeFiles.
			if (!this.devPath.isEmpty()) {
				OutputWriter.writeOutput(this.camelServices, this.devPath, this.serviceId);
				this.writeFiles(this.devPath);
			}
			if (compress) {
				this.writeFiles(outPath);
				this.zipFileName = uuid + ".zip";
				try {
					// The empty readme goes into outputPath/zip/; writeStringToFile creates that
					// folder before zipIt writes the archive there.
					FileUtils.writeStringToFile(new File(this.outputPath + "/zip/readme.md"), "");
				} catch (IOException e) {
					logger.error(ErrorCodes.INVALID_ZIP_FORMAT, e.getMessage(), e);
				}
				ZipOutPut zipper = new ZipOutPut();
				zipper.zipIt(this.outputPath + "/zip/" + this.zipFileName, outPath);
			}
		}
	}

	/**
	 * Writes a copy of the spec under api-docs, the inventory as pretty JSON, a
	 * "-paths.properties" file per recorded operation and a Test.java file per generated unit
	 * test. By this point version equals mainVersion again, so the spec name matches the
	 * producerApiDoc set in the main pass. An IOException is logged as a warning and stops the
	 * remaining steps.
	 */
	private void writeFiles(String outPath) {
		try {

			//write out the api docs
			File swaggerIn = new File(this.source);
			String spec = FileUtils.readFileToString(swaggerIn, UTF_ENCODING);
			File swaggerOut = new File(outPath + "/api-docs/" + serviceId + "-" + version + "-swagger.json");
			FileUtils.writeStringToFile(swaggerOut, spec, UTF_ENCODING);

			if (this.inventory != null) {
				// Parent folders are created first so the inventory file can be written into a
				// fresh output folder.
				File invOut = new File(outPath + "/inventory/" + serviceId + "-" + version + "-inventory.json");
				if (!invOut.exists()) {
					invOut.getParentFile().mkdirs();
					invOut.createNewFile();
				}

				ObjectMapper mapper = JSONHelper.createObjectMapper();
				JsonNode tmp = mapper.convertValue(this.inventory, JsonNode.class);
				mapper.writerWithDefaultPrettyPrinter().writeValue(invOut, tmp);
			}

			for (Map.Entry<String, List<String>> entry : this.operationResponsePaths.entrySet()) {
				StringBuilder out = new StringBuilder();
				// Each response path becomes one "path=null" line. For example, the paths data.id
				// and data.name give "data.id=null" and "data.name=null".
				for (String item : entry.getValue()) {
					out.append(item);
					out.append("=null\n");
				}

				File invOut = new File(outPath+TEST_DATA_LOCATION + entry.getKey() + "-paths.properties");
				FileUtils.writeStringToFile(invOut, out.toString(), UTF_ENCODING);
			}

			Map<String, String> tests = UnitTestCreator.createUnitTests(this.operationsByService, this.swagger, this.serviceId, this.version);
			for (Map.Entry<String, String> entry : tests.entrySet()) {
				File testOut = new File(outPath + "/src/test/java/" + entry.getKey() + "Test.java");
				FileUtils.writeStringToFile(testOut, entry.getValue(), UTF_ENCODING);

			}

		} catch (IOException ex) {
			logger.warn("Could read or write swagger spec", ex);
		}
	}
	/**
	 * Copies only the spec. jsonToPojo reads this copy, so it must run before jsonToPojo.
	 */
	private void writeFilesforInventoryGenerated(String outPath) {
		try {

			//write out the api docs

			File swaggerIn = new File(this.source);
			String spec = FileUtils.readFileToString(swaggerIn, UTF_ENCODING);
			File swaggerOut = new File(outPath + "/api-docs/"  + serviceId +"-"+ version + "-swagger.json");
			FileUtils.writeStringToFile(swaggerOut, spec, UTF_ENCODING);

		} catch (IOException ex) {
			logger.warn("Could read or write swagger spec", ex);
		}
	}

	/**
	 * Takes the first path segment, plus the second segment with a dash when it is not a
	 * "{param}". For example, "/accounts/{id}" gives "accounts", and "/accounts/summary/{id}"
	 * gives "accounts-summary". The key must start with "/" and have a first segment, or parts[1]
	 * is out of range.
	 */
	private String getResourceFromPath(String key) {
		String[] parts = key.split("/");
		String resource = parts[1];
		if (parts.length > 2 && !parts[2].startsWith("{")) {
			resource += "-" + parts[2];
		}
		return resource;
	}

	private List<Resource> getResourceFromPath(Path key) {

		List<Resource> resources = key.getResources();

		return resources;
	}

	/**
	 * set a preloaded inventory
	 *
	 */
	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

	private void showMsg(String msg) {
		this.showMsg(msg, false);
	}

	/**
	 * A message is logged when display is on and it either does not need verbose, or verbose is on
	 * too.
	 */
	private void showMsg(String msg, boolean needsVerbose) {
		if (this.display && ((needsVerbose && this.verbose) || !needsVerbose)) {
			logger.info(msg);
		}
	}

	/**
	 * @return the devPath
	 */
	public String getDevPath() {
		return devPath;
	}

	/**
	 * @param devPath the devPath to set
	 */
	public void setDevPath(String devPath) {
		this.devPath = devPath;
	}

	/**
	 * get a list of paths we generated for a particular response
	 * @return
	 */
	public Map<String, List<String>> getOperationResponsePaths(){
		return this.operationResponsePaths;
	}

	/**
	 * return the camelServices we've generated
	 * @return
	 */
	public Map<String, CamelService> getCamelServices() {
		return this.camelServices;
	}

	/**
	 * return the camelServices for minor versions we've generated
	 * @return
	 */
	public Map<String, CamelService> getMinorCamelService() {
		return this.minorCamelService;
	} 
	/**
	 * return the camelServices for major versions we've generated
	 * @return
	 */
	public Map<String, CamelService> getMajorCamelService() {
		return this.majorCamelService;
	}

	/**
	 * Get a property from the inventory for a certain operation
	 * @param key
	 * @param pathFromInventory
	 * @return
	 */
	public static String getPropertyFromInventory(String key,Path pathFromInventory)
	{
		// Casts the stored value to String. Returns null when the path has no properties or the
		// key is absent. The path itself must not be null.
		String value = null;
		if (pathFromInventory.getProperties() != null && !pathFromInventory.getProperties().isEmpty()) {
			value = (String) pathFromInventory.getProperties().get(key);
		}	
		return value;
	}

	/**
	 * create the camel services from the preloaded inventory and write the files out
	 *
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws InterruptedException
	 */
	public void processUsingInventory() throws MalformedURLException, IOException, InterruptedException {

		this.showMsg("Processing using inventory : " + this.inventory);
		// As in process, an explicit version wins. Otherwise the inventory version gets a "v"
		// prefix, so "2.1.0" becomes "v2.1.0".
		if ((this.version == null || this.version.isEmpty()) && this.inventory.getVersion() != null) {
			String version = this.inventory.getVersion();
			if (version != null && !version.isEmpty()) {
				if (!version.startsWith("v")) {
					version = "v" + version;
				}
				this.version = version;
			}
		}

		if (this.version == null || this.version.isEmpty()) {
			throw new IllegalArgumentException("version is not present in inventory or in arguments");
		}
		List<Path> paths = this.inventory.getPaths();
		List<String> resources = new ArrayList<String>();

		for (Path key : paths) {

			String res = getResourceFromPath(key.getUrl());
			if (!resources.contains(res)) {
				resources.add(res);
			}
		}

		createCamelServicesFromInventory(paths, resources);

		if (this.version == null || this.version.isEmpty()) {
			if (this.inventory != null) {
				this.version = this.inventory.getVersion();
			}
		}


		mainVersion = this.version;
		try
		{
			// As in process: "v2.1.0" gives minor "v2.1" and major "v2". A version with no dot
			// makes the catch log and skips both passes.
			String[] mainVersionSplit = mainVersion.split("\\.");
			String minorVersion = mainVersionSplit[0].concat("."+mainVersionSplit[1]);
			String majorVersion = mainVersionSplit[0];

			if (minorVersion != null && !minorVersion.isEmpty()) {
				this.version= minorVersion;
				operationIds.removeAll(operationIds);
				minorService=true;
				createCamelServicesFromInventory(paths, resources);
				minorService=false;
			}

			if (majorVersion != null && !majorVersion.isEmpty()) {
				this.version = majorVersion;
				operationIds.removeAll(operationIds);
				majorService=true;
				createCamelServicesFromInventory(paths, resources);
			}
			this.version = mainVersion;
		}
		catch(Exception e )
		{
			logger.error(3005, "error in forming minor and major generic service xml from version"+this.version,e);
		}

		String uuid = UUID.randomUUID().toString();
		String outPath = null;
		if (this.outputPath != null && !this.outputPath.isEmpty()) {
			outPath = this.outputPath;
			if (compress) {
				outPath += "/out/" + uuid + "/";
			}
			OutputWriter.writeOutput(this.camelServices, outPath,this.serviceId);
			if (this.minorCamelService.size() > 0) {
				OutputWriter.writeOutput(this.minorCamelService, outPath,this.serviceId);
			}
			if (this.majorCamelService.size() > 0) {
				OutputWriter.writeOutput(this.majorCamelService, outPath,this.serviceId);
			}
			if (!this.devPath.isEmpty()) {
				OutputWriter.writeOutput(this.camelServices, this.devPath,this.serviceId);
				this.writeFiles(this.devPath);
			}
			if (compress) {
				// The spec copy is written before jsonToPojo reads it from the same staging
				// folder, and the generated models land inside the folder that is zipped next.
				this.writeFilesforInventoryGenerated(outPath);
				jsonToPojo(uuid);
				this.zipFileName = uuid + ".zip";
				try {
					FileUtils.writeStringToFile(new File(this.outputPath + "/zip/readme.md"), "", UTF_ENCODING);
				} catch (IOException e) {
					logger.error(ErrorCodes.INVALID_ZIP_FORMAT, e.getMessage(), e);

				}
				ZipOutPut zipper = new ZipOutPut();
				zipper.zipIt(this.outputPath + "/zip/" + this.zipFileName, outPath);
			}
		}
	}
	/**
	 * Runs swagger-codegen for Java on the staged spec. version must be back at the main version
	 * here so the file name matches the one writeFilesforInventoryGenerated wrote.
	 */
	public void jsonToPojo(String uuid) throws IOException,InterruptedException {
		// The models folder and the spec are those of the output folder, outputPath/out/<uuid>/,
		// where the spec must already be written.
		String currentDirectory = this.outputPath + "/out/" + uuid;
		String models = currentDirectory + "/models/";
		File outputPojoDirectory = new File(models );
		outputPojoDirectory.mkdirs();
		String swaggerPath = currentDirectory + "/api-docs/" + serviceId + "-" + version + "-swagger.json";
		CodegenConfigurator configurator = new CodegenConfigurator();
		configurator.setInputSpec(swaggerPath);
		configurator.setOutputDir(models);
		configurator.setLang("java");
		final ClientOptInput clientOptInput = configurator.toClientOptInput();
		DefaultGenerator generator = new DefaultGenerator();
		generator.opts(clientOptInput).generate();
	}
}
