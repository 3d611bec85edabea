/*
 * Turns one OpenAPI 3 spec into Apache Camel Spring XML contexts, one per resource, with mock
 * responses and optional output files. Paths are grouped into resources by their first one or two
 * segments. For each resource, a REST definition is built whose verbs forward to direct-vm routes;
 * the content of those routes comes from a matching inventory Path, or else a mock responder.
 * process runs the build up to three times: once for the full version, then once for the
 * "major.minor" version and once for the major version. The last two passes are marked generic and
 * link to main-pass routes through mainEndPointToRoute, so the main pass must come first. The
 * passes share version, root, the pass flags and operationIds. Call setInventory before process,
 * and read getZipFileName after it.
 */
package com.fendenor.irf.oas.swaggerv3.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.api.factory.CamelRouteHelper;
import com.fendenor.irf.api.importer.BasePathAndMethod;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.microservices.camel.MicroservicesRouteCreator;
import com.fendenor.irf.oa.camel.GenericActivityRouteCreator;
import com.fendenor.irf.oa.camel.OriginationRouteCreator;
import com.fendenor.irf.oas.importer.CamelService;
import com.fendenor.irf.oas.importer.GenericServicesCreator;
import com.fendenor.irf.oas.importer.OpenAPIImporter;
import com.fendenor.irf.oas.importer.OutputWriter;
import com.fendenor.irf.oas.importer.PublicRouteCreator;
import com.fendenor.irf.oas.importer.ZipOutPut;
import com.fendenor.irf.util.error.ErrorCodes;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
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
import org.apache.camel.schema.spring.ConstantExpression;
import org.apache.camel.schema.spring.DeleteVerbDefinition;
import org.apache.camel.schema.spring.ExpressionSubElementDefinition;
import org.apache.camel.schema.spring.FromDefinition;
import org.apache.camel.schema.spring.GetVerbDefinition;
import org.apache.camel.schema.spring.ObjectFactory;
import org.apache.camel.schema.spring.OnExceptionDefinition;
import org.apache.camel.schema.spring.PostVerbDefinition;
import org.apache.camel.schema.spring.ProcessDefinition;
import org.apache.camel.schema.spring.PutVerbDefinition;
import org.apache.camel.schema.spring.RestBindingMode;
import org.apache.camel.schema.spring.RestConfigurationDefinition;
import org.apache.camel.schema.spring.RestDefinition;
import org.apache.camel.schema.spring.RestOperationParamDefinition;
import org.apache.camel.schema.spring.RestParamType;
import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.SetPropertyDefinition;
import org.apache.camel.schema.spring.ToDefinition;
import org.apache.camel.schema.spring.VerbDefinition;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State gathered by process accumulates in fields and is not reset when process starts; only
 * operationIds is emptied, between passes.
 */
public class SwaggerOpenApiImporter {

    /**
     * Opening beans element that declares the Spring beans and camel namespaces; it wraps the
     * marshalled camelContext fragment, and XML_FOOTER closes it.
     */
    private  static String XML_HEADER = "<beans xmlns=\"http://www.springframework.org/schema/beans\"\n"
        + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
        + "    xmlns:camel=\"http://camel.apache.org/schema/spring\"\n" + "    xsi:schemaLocation=\"\n"
        + "       http://www.springframework.org/schema/beans    \n"
        + "       http://www.springframework.org/schema/beans/spring-beans.xsd\n"
        + "       http://camel.apache.org/schema/spring\n"
        + "       http://camel.apache.org/schema/spring/camel-spring.xsd\">";

    private  static String XML_FOOTER = "\n</beans>";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Handed to OpenAPIV3Parser.read, and also opened as a local file by writeFiles to copy the
     * spec verbatim.
     */
    private final String source;

    /**
     * Master switch for showMsg; when false, nothing is logged through it.
     */
    private final boolean display;

    /**
     * Gates only the messages that showMsg is given with verbose set, such as generated XML and
     * mock bodies.
     */
    private final boolean verbose;

    /**
     * When true, output goes under outputPath/out/<uuid>/ together with the spec and test files,
     * and is then zipped into outputPath/zip/<uuid>.zip.
     */
    private final boolean compress;

    private final String outputPath;

    /**
     * Changes during process: the full version, then the minor form, then the major form, and then
     * it is restored; route names and bean ids read it at each step.
     */
    private String version;

    /**
     * The version of the main pass while the minor and major passes run.
     */
    private String mainVersion;

    /**
     * Used in bean ids, in the swagger and inventory file names and by OutputWriter.
     */
    private final String serviceId;

    /**
     * Prefix of every REST path; when empty, the first createRoutesFromSwagger call appends a base
     * path from the server URL, and all later resources and passes reuse that result.
     */
    private String root;

    /**
     * Parsed model set by process; addVerb writes renamed operation ids back into it, so later
     * passes see those ids.
     */
    private OpenAPI openApi;

    /**
     * Optional; operation ids are matched against its Paths to pick processors, and without it
     * every operation is served by the mock responder.
     */
    private Inventory inventory;

    /**
     * Main-pass services keyed by resource; mocks are added only to these.
     */
    private final Map<String, CamelService> camelServices = new HashMap<>();

    /**
     * Services of the minor pass, flagged generic, keyed by resource.
     */
    private final Map<String, CamelService> minorCamelService = new HashMap<>();

    /**
     * Services of the major pass, flagged generic, keyed by resource.
     */
    private final Map<String, CamelService> majorCamelService = new HashMap<>();

    /**
     * Filled only in the main pass, for operations that have an inventory Path, and read by
     * GenericServicesCreator.createLatestToD in the generic passes.
     */
    private Map<BasePathAndMethod, String> mainEndPointToRoute = new HashMap<>();

    /**
     * At most one of these flags is true while a pass runs; majorService stays true after the
     * major pass ends.
     */
    private Boolean minorService = false;

    private Boolean majorService = false;

    /**
     * Operation ids already used in the current pass; process empties it before each generic pass,
     * so duplicates are detected within a single pass only.
     */
    private final List<String> operationIds = new ArrayList<>();

    /**
     * When not empty, process also writes the main services and the spec, inventory and path files
     * to this directory.
     */
    private String devPath = "";

    /**
     * Set only when compress is true and an output path is given; null otherwise.
     */
    private String zipFileName;
    
    /**
     * Maps an operation id, as read from the spec before any default or suffix is applied, to the
     * response paths that writeFiles emits as a properties file.
     */
    private final Map<String, List<String>> operationResponsePaths = new HashMap<>();
    
    /**
     * Collects every processed operation per resource, across all passes.
     */
    private final Map<String, List<Operation>> operationsByService = new HashMap<>();
    
    /**
     * Directory below the output path where the -paths.properties files are written.
     */
    public static final String TEST_DATA_LOCATION = "/src/test/resources/test-data/";
    
    private static final String  UTF_ENCODING = "UTF-8";
    
	/**
	 * Used both as the name of the direct endpoint of the mock route and as the ref of the
	 * processor bean that route calls.
	 */
	private static final String MOCK_RESPONDER_BEAN = "mockResponder";
	
    /**
     * Only stores its arguments; an empty version or root is resolved later, in process and
     * createRoutesFromSwagger.
     */
    public SwaggerOpenApiImporter(final String source, final boolean display, final boolean verbose,
            final boolean compress, final String outputPath, String version, String root, String group,
            String serviceId) {
        this.source = source;
        this.display = display;
        this.verbose = verbose;
        this.compress = compress;
        this.outputPath = outputPath;
        this.root = root;
        this.version = version;
        this.serviceId = serviceId;
    }

    /**
     * Must be called before process for inventory-driven routes, generic links and inventory
     * output to be produced.
     */
    public void setInventory(final Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Non-verbose message: logged whenever display is true.
     */
    private void showMsg(final String msg) {
        showMsg(msg, false);
    }

    /**
     * Parses the spec, settles the version, runs the main, minor and major passes, and then writes
     * the collected services, optionally zipping them.
     */
    public void process() {
        openApi = new OpenAPIV3Parser().read(source);
        // The parser returns null for a spec it cannot read; that becomes an
        // IllegalArgumentException here.
        if (openApi == null) {
            throw new IllegalArgumentException("spec could not be parsed: " + source);
        }
        // A version argument takes priority; otherwise info.version from the spec is used with a
        // "v" prefix added, so "1.2.3" becomes "v1.2.3" while "v2.0.0" is kept.
        if ((version == null || version.isEmpty()) && openApi.getInfo() != null) {
            String versionFromSpec = openApi.getInfo().getVersion();
            if (versionFromSpec != null && !versionFromSpec.isEmpty()) {
                if (!versionFromSpec.startsWith("v")) {
                    version = "v" + versionFromSpec;
                } else {
                    version = versionFromSpec;
                }
            }
        }
        if (version != null && !version.isEmpty()) {
            final Map<String, PathItem> paths = openApi.getPaths();
            List<String> resources = new ArrayList<>();
            // Collects the distinct resource keys in path order; for example "/party/{id}" and
            // "/party/customers" give "party" and "party-customers".
            for (String key : paths.keySet()) {
                String resource = getResourceFromPath(key);
                if (!resources.contains(resource))
                    resources.add(resource);
            }

            // The main pass runs first because it fills camelServices and mainEndPointToRoute,
            // which the generic passes depend on.
            createCamelServicesFromSwagger(paths, resources);
            if ((version == null || version.isEmpty()) && inventory != null) {
                version = inventory.getVersion();
            }
            // Keeps the full version so the generic passes can link to main-pass routes and name
            // the main spec file.
            mainVersion = version;
            try {
                // "v1.2.3" splits into v1, 2 and 3, giving minor "v1.2" and major "v1"; with no
                // dot, index 1 throws, the catch logs the error and neither generic pass runs.
                String[] mainVersionSplit = mainVersion.split("\\.");
                String minorVersion = mainVersionSplit[0].concat("." + mainVersionSplit[1]);
                String majorVersion = mainVersionSplit[0];
                if (minorVersion != null && !minorVersion.isEmpty()) {
                    version = minorVersion;
                    // removeAll with the list itself empties it, so ids can be reused in the new
                    // pass.
                    operationIds.removeAll(operationIds);
                    minorService = true;
                    // Minor pass: the flag sends its services to minorCamelService and switches
                    // addVerb to generic linking.
                    createCamelServicesFromSwagger(paths, resources);
                    minorService = false;
                }
                if (majorVersion != null && !majorVersion.isEmpty()) {
                    version = majorVersion;
                    operationIds.removeAll(operationIds);
                    majorService = true;
                    // Major pass: its services go to majorCamelService.
                    createCamelServicesFromSwagger(paths, resources);
                }
                // Restored so writeFiles names the spec and inventory files after the full
                // version.
                version = mainVersion;
            } catch (Exception e) {
                logger.error(3005, "error in forming minor and major generic service xml from version" + version, e);

            }

            // One random id names both the output subdirectory and the zip file.
            final String uuid = UUID.randomUUID().toString();
            String outPath = null;
            // Without an output path nothing is written; the services stay only in memory.
            if (outputPath != null && !outputPath.isEmpty()) {
                outPath = outputPath;
                if (compress)
                    outPath = outPath + "/out/" + uuid + "/";

                // Main, minor and major services are all written to the same directory.
                OutputWriter.writeOutput(camelServices, outPath, serviceId);
                if (minorCamelService.size() > 0) {
                    OutputWriter.writeOutput(minorCamelService, outPath, serviceId);
                }
                if (majorCamelService.size() > 0) {
                    OutputWriter.writeOutput(majorCamelService, outPath, serviceId);
                }
                if (!devPath.isEmpty()) {
                    OutputWriter.writeOutput(camelServices, devPath, serviceId);

                    writeFiles(devPath);
                }
                // Compressed output: the spec, inventory and path files go into the uuid
                // directory, which is then zipped.
                if (compress) {
                    writeFiles(outPath);
                    zipFileName = uuid + ".zip";
                    try {
                        // Writing the empty readme also creates outputPath/zip, since FileUtils
                        // makes missing parent directories before the zip is written there.
                        FileUtils.writeStringToFile(new File(outputPath + "/zip/readme.md"), "",
                                UTF_ENCODING);
                    } catch (IOException e) {
                        logger.error(5010, e.getMessage(), e);
                    }
                    ZipOutPut zipper = new ZipOutPut();
                    zipper.zipIt(outputPath + "/zip/" + zipFileName, outPath);
                }
            }
        } else {
            // Reached when neither the arguments nor the spec info carry a version.
            throw new IllegalArgumentException("version is not present in spec or in arguments");
        }
    }

    /**
     * For each resource, gathers its paths, registers a CamelService for the current pass, builds
     * routes and wraps the marshalled context in the Spring beans document.
     */
    private void createCamelServicesFromSwagger(Map<String, PathItem> paths, List<String> resources) {
        for (String resource : resources) {
            // thePaths and myPaths stay index-aligned; createRoutesFromSwagger reads
            // thePaths.get(i) for the i-th PathItem.
            List<String> thePaths = new ArrayList<>();
            List<PathItem> myPaths = new ArrayList<>();
            for (String path : paths.keySet()) {
                String resourceKey = getResourceFromPath(path);
                if (resourceKey.equals(resource)) {
                    myPaths.add(paths.get(path));
                    thePaths.add(path);
                }
            }
            // The service is registered before routes are built because addMock looks it up in
            // camelServices by resource while the main-pass routes are created.
            CamelService service = null;
            if (version != null && !version.isEmpty())
                service = new CamelService(resource, version);
            else
                service = new CamelService(resource, openApi.getInfo().getVersion());
            // A resource key seen again in the same pass replaces the earlier service in the map.
            if (minorService) {
                service.setisGeneric(true);
                minorCamelService.put(resource, service);
            } else if (majorService) {
                service.setisGeneric(true);
                majorCamelService.put(resource, service);
            } else {
                camelServices.put(resource, service);
            }

            // write out the camel context file
            CamelContextFactoryBean bean = createRoutesFromSwagger(myPaths, resource, thePaths);
            // A null bean, for example when root is null, leaves the service without a camel
            // context.
            if (bean != null) {
                // REST runs on the servlet component with automatic JSON binding and CORS enabled.
                RestConfigurationDefinition restConfig = new RestConfigurationDefinition();
                restConfig.setBindingMode(RestBindingMode.AUTO);
                restConfig.setComponent("servlet");
                restConfig.setEnableCORS(true);
                String swaggerPath;
                // The minor and major services name the spec of the main version, the one writeFiles
                // writes.
                if (version != null && !version.isEmpty())
                    swaggerPath = serviceId + "-" + (minorService || majorService ? mainVersion : version) + "-swagger.json";
                else
                    swaggerPath = serviceId + "-" + openApi.getInfo().getVersion() + "-swagger.json";

                restConfig.setProducerApiDoc(swaggerPath);
                // A context-wide handler: any java.lang.Exception is marked handled and passed to
                // the processor bean "exceptionHandler".
                OnExceptionDefinition exception = new OnExceptionDefinition();
                ExpressionSubElementDefinition bool = new ExpressionSubElementDefinition();
                ConstantExpression cexp = new ConstantExpression();
                ProcessDefinition pd = new ProcessDefinition();
                pd.setRef("exceptionHandler");
                cexp.setValue("true");
                bool.setConstant(cexp);
                exception.getException().add("java.lang.Exception");
                exception.setHandled(bool);
                exception.getAopOrAggregateOrBean().add(pd);
                bean.getOnException().add(exception);
                bean.setRestConfiguration(restConfig);
                // The marshaller writes a fragment without an XML declaration, so the declaration
                // and the beans wrapper are added around it here.
                String output = createXML(bean);
                output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + XML_HEADER + output + XML_FOOTER;
                service.setCamelContext(output);

                showMsg(output, true);
            }
        }
    }

    /**
     * Builds one camel context holding a single RestDefinition for the resource, plus one route
     * per verb and any extra routes; returns null when there are no paths, or when root or version
     * is null.
     */
    public CamelContextFactoryBean createRoutesFromSwagger(List<PathItem> paths, String resource, List<String> thePaths) {

        if (paths == null || paths.isEmpty() || root == null || version == null) {
            return null;
        }

        // When no root is given, derive it from the server url of the swagger spec.
        if (root == null || root.isEmpty()) {
            final Server server = openApi.getServers().get(0);
            String basePath = getBasePathFromUrl(server.getUrl(), minorService || majorService ? mainVersion : version);
            if (basePath != null && basePath.endsWith("/")) {
                basePath = basePath.substring(0, basePath.length() - 1);
            }
            // Only the last segment is kept, so "/api/party" becomes "/party".
            if (basePath != null && basePath.lastIndexOf("/") != -1)
                basePath = basePath.substring(basePath.lastIndexOf("/"));
            if (null != basePath && !basePath.isEmpty()) {
                // Remove the api context from the service Id while creating the camel service.
                if (basePath.indexOf("/api") != -1)
                    basePath = basePath.substring(basePath.indexOf("/api"));
                basePath = basePath.replaceFirst("\\/api", "");
                // In the generic passes the base path goes through versionReplacer with a pattern
                // for three-part "v" versions and the current, shorter version.
                if (minorService || majorService) {
                    GenericServicesCreator gc = new GenericServicesCreator();
                    String regex = "(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})";
                    basePath = gc.versionReplacer(regex, version, basePath);
                }
                // Removes any "<version>/" segment left in the base path.
                basePath = basePath.replaceAll(version + "\\/", "");
                if (basePath.endsWith("/")) {
                    basePath = basePath.substring(0, basePath.length() - 1);
                }
                // From now on root is not empty, so later calls skip this derivation and reuse the
                // same prefix.
                root = root + basePath;
            }
        }

        // An inventory without a type, combined with an empty version, produces no context.
        if (inventory != null && (inventory.getInventoryType() == null || inventory.getInventoryType().equals(""))
                && (version == null || version.isEmpty())) {
            return null;
        }
        CamelContextFactoryBean bean = new CamelContextFactoryBean();
        // For resource "party-customers", serviceId "crm" and version "v1.2.3", the id is
        // "party-customers-crm.service.v1.2.3".
        bean.setId(resource + "-" + serviceId + ".service." + version);
        final RestDefinition rest = new RestDefinition();
        rest.setProduces("application/json");
        rest.setId(resource + ".service.restlet");
        // Hyphens become path separators: "party-customers" turns into "party/customers/" and then
        // "party/customers"; empty pieces are skipped.
        String endPath = resource;
        if (endPath.contains("-")) {
            String[] parts = endPath.split("-");
            endPath = "";
            for (String part : parts) {
                if (!part.isEmpty())
                    endPath = endPath + part + "/";
            }
        }
        if (endPath.endsWith("/")) {
            endPath = endPath.substring(0, (endPath.length() - 1));
        }
        if (version != null && !version.isEmpty()) {
            // With root "/party", the example above gives the REST path
            // "/party/v1.2.3/party/customers".
            rest.setPath(root + "/" + version + "/" + endPath);
        } else {
            rest.setPath(root + "/" + endPath);
        }
        // i follows paths so that thePaths.get(i) is the spec key of the current PathItem.
        int i = 0;
        for (PathItem path : paths) {
            List<RouteDefinition> routeList = new ArrayList<>();
            // Only GET, POST, DELETE and PUT are handled, in that order, with default actions
            // "get", "create", "delete" and "update"; any extra routes from addVerb come after
            // that verb's route.
            if (path.getGet() != null) {
                GetVerbDefinition verb = new GetVerbDefinition();
                RouteDefinition routeDef = addVerb(resource, rest, path.getGet(), verb, thePaths.get(i), "get",
                        routeList);
                bean.getRoute().add(routeDef);
                if (!routeList.isEmpty())
                    bean.getRoute().addAll(routeList);
                // Cleared so that the next verb does not add the same extra routes a second time.
                routeList.clear();
            }
            if (path.getPost() != null) {
                PostVerbDefinition verb = new PostVerbDefinition();
                RouteDefinition routeDef = addVerb(resource, rest, path.getPost(), verb, thePaths.get(i), "create",
                        routeList);
                bean.getRoute().add(routeDef);
                if (!routeList.isEmpty())
                    bean.getRoute().addAll(routeList);
                routeList.clear();
            }
            if (path.getDelete() != null) {
                DeleteVerbDefinition verb = new DeleteVerbDefinition();
                RouteDefinition routeDef = addVerb(resource, rest, path.getDelete(), verb, thePaths.get(i), "delete",
                        routeList);
                bean.getRoute().add(routeDef);
                if (!routeList.isEmpty())
                    bean.getRoute().addAll(routeList);
                routeList.clear();
            }
            if (path.getPut() != null) {
                PutVerbDefinition verb = new PutVerbDefinition();
                RouteDefinition routeDef = addVerb(resource, rest, path.getPut(), verb, thePaths.get(i), "update",
                        routeList);
                bean.getRoute().add(routeDef);
                if (!routeList.isEmpty())
                    bean.getRoute().addAll(routeList);
                routeList.clear();
            }
            i++;
        }
        // Only the main context gets the mock route, so direct:mockResponder is defined once per
        // resource.
        if (!minorService && !majorService) {
            // This route is the location for the responding mock data processor
            RouteDefinition routeDef = new RouteDefinition();
            routeDef.setId("direct.mockResponder");
            FromDefinition fromDef = new FromDefinition();
            fromDef.setUri("direct:" + MOCK_RESPONDER_BEAN);
            ProcessDefinition pdef = new ProcessDefinition();
            pdef.setRef(MOCK_RESPONDER_BEAN);
            routeDef.getAopOrAggregateOrBean().add(pdef);
            routeDef.getFrom().add(fromDef);
            bean.getRoute().add(routeDef);
        }
        // The REST definition is added last and holds every verb that addVerb appended.
        bean.getRest().add(rest);
        return bean;
    }

    /**
     * Decodes the URL, takes its path and removes the version and a trailing slash; returns null,
     * after logging, when the URL cannot be decoded or parsed.
     */
    private String getBasePathFromUrl(String url, String version) {
        try {
            URI uri = new URI(URLDecoder.decode(url, UTF_ENCODING));
            String basePath = uri.getPath();
            if (basePath.contains(version)) {
                basePath = basePath.replace(version, "");
                if (basePath.endsWith("/")) {
                    basePath = basePath.substring(0, basePath.length() - 1);
                }
            }
            return basePath;
        } catch (UnsupportedEncodingException e) {
            logger.error(2004, e.getMessage());
            return null;
        } catch (URISyntaxException e) {
            logger.error(2004, e.getMessage());
            return null;
        }
    }

    /**
     * Show message
     *
     * @param msg
     *            to show
     * @param verbose
     *            mode or display any way
     */
    private void showMsg(final String msg, final boolean verbose) {
        // Logged only when display is on and either the message is not verbose or verbose mode is
        // on.
        if (display && (verbose && this.verbose || !verbose)) {
            logger.info(msg);
        }
    }

    /**
     * Builds the resource key from the first segment, joined by "-" to the second unless the
     * second is a {parameter}: "/party/customers/{id}" gives "party-customers", and "/party/{id}"
     * gives "party". A key of "/" alone splits into no elements, so parts[1] throws.
     */
    private String getResourceFromPath(final String key) {
        final String[] parts = key.split("/");
        String resource = parts[1];
        if (parts.length > 2 && !parts[2].startsWith("{")) {
            resource = resource + "-" + parts[2];
        }
        return resource;
    }

    /**
     * Adds one REST verb for the operation, picks a unique action id and builds its direct-vm
     * route. In the main pass the route gets inventory processors or a mock; in the generic passes
     * it links to the latest or main route.
     */
    private RouteDefinition addVerb(final String resource, final RestDefinition rest, final Operation op,
            final VerbDefinition verb, final String path, final String defaultAction, List<RouteDefinition> routeList) {
        OperationOpenAPIResponsePathsCreator otc = new OperationOpenAPIResponsePathsCreator();
        // Response paths are computed from the component schemas and kept for the test-data files
        // that writeFiles writes.
        List<String> paths = otc.createPathsForTesting(op, openApi.getComponents().getSchemas());
        
        String action = op.getOperationId();
        // Recorded under the id exactly as the spec holds it, before the default name or suffix
        // below.
        operationResponsePaths.put(action, paths);
        if (action == null || action.isEmpty()) {
            // Without an id in the spec, the verb and resource are joined, for example
            // "getparty-customers".
            action = defaultAction + resource;
        }
        // Looked up before any suffix is added, and matched case-insensitively.
        final Path pathFromInventory = getPathFromInventory(action);
        // Duplicate ids get a numeric suffix. If "getParty" is already taken and "getParty1" is
        // not, the result is "getParty1".
        if (operationIds.contains(action)) {
            int i = 0;
            while (operationIds.contains(action + (i + 1))) {
                i++;
            }
            action = action + (i + 1);
        }
        // Writing the id back into the shared model means later passes start from this renamed id.
        operationIds.add(action);
        op.setOperationId(action);
        
        // Appends to the resource's list across all passes, creating the list on first use.
        List<Operation> ops = operationsByService.get(resource);
        if(ops==null) {
        	ops = new ArrayList<>();
        }
        ops.add(op);
        operationsByService.put(resource, ops);

        // The URI is the path relative to the resource: "/party/{id}" with resource "party" gives
        // "/{id}", "/party/customers/{id}" with "party-customers" also gives "/{id}", and "/party"
        // gives "/".
        String uri = "/";
        if (path.length() > resource.length() + 1) {
            uri = path.substring(resource.length() + 1, path.length());
        }

        verb.setUri(uri);
        verb.setId(action);
        showMsg("Processing: " + action + ", with uri: " + resource + "/" + uri);

        // Only path parameters are declared on the verb; query, header and cookie parameters are
        // not.
        final List<Parameter> parameters = op.getParameters();
        if (null != parameters) {
            for (Parameter param : parameters) {
                if ("path".equals(param.getIn())) {
                    RestOperationParamDefinition paramDef = new RestOperationParamDefinition();
                    paramDef.setType(RestParamType.PATH);
                    paramDef.setName(param.getName());
                    paramDef.setRequired(param.getRequired());
                    verb.getParam().add(paramDef);
                }
            }
        }

        // link to direct
        final ToDefinition to = new ToDefinition();
        // For example "direct-vm:party.v1.2.3.getParty"; direct-vm endpoints reach across Camel
        // contexts in the same JVM, which lets generic contexts call main-pass routes.
        to.setUri("direct-vm:" + resource + "." + version + "." + action);
        verb.setTo(to);
        rest.getVerbOrDeleteOrGet().add(verb);

        if (!minorService && !majorService && pathFromInventory != null) {
            // collate these to have in final part of the script
            BasePathAndMethod mainRoute = new BasePathAndMethod();
            // The key combines the full spec path, the inventory HTTP method and the main version.
            mainRoute.setBasePath(path);
            mainRoute.setRestMethod(pathFromInventory.getMethod().toString());
            mainRoute.setVersion(version);

            mainEndPointToRoute.put(mainRoute, "direct-vm:" + resource + "." + version + "." + action);
        }
        // create the direct route
        final RouteDefinition routeDef = new RouteDefinition();

        // The route consumes the same direct-vm endpoint that the verb targets.
        routeDef.setId("direct-vm." + resource + "." + version + "." + action);
        final FromDefinition fromDef = new FromDefinition();

        fromDef.setUri("direct-vm:" + resource + "." + version + "." + action);
        routeDef.getFrom().add(fromDef);
        StringBuilder returnLatestVersion = new StringBuilder("");
        // Minor pass: createLatestToD receives the minor services, the main endpoint map, the path
        // and the method, and extends this route.
        if (minorService) {
            GenericServicesCreator creator = new GenericServicesCreator();
            if (null != pathFromInventory) {
                creator.createLatestToD(routeDef, minorCamelService, mainEndPointToRoute, path, version,
                        pathFromInventory.getMethod().toString(), majorService, minorService, returnLatestVersion);
            }
        }

        // Major pass: the same call, but with the major services.
        if (majorService) {
            GenericServicesCreator creator = new GenericServicesCreator();
            if (null != pathFromInventory) {
                creator.createLatestToD(routeDef, majorCamelService, mainEndPointToRoute, path, version,
                        pathFromInventory.getMethod().toString(), majorService, minorService, returnLatestVersion);
            }
        }
        // Without an inventory path, the minor and major routes pass on to this operation's main route.
        if ((minorService || majorService) && null == pathFromInventory) {
            final ToDefinition toMain = new ToDefinition();
            // mainVersion points the call at the main-pass route with the same action.
            toMain.setUri("direct-vm:" + resource + "." + mainVersion + "." + action);
            routeDef.getAopOrAggregateOrBean().add(toMain);
        }
        // Only main-pass routes get processors or mocks; generic routes only forward.
        if (!majorService && !minorService) {
            String resourceType = null;
            if (pathFromInventory != null) {
                

                // Set before the resource processors, so the property is already on the exchange
                // when they run.
                if (pathFromInventory.getOperationSecurity() != null
                        && !pathFromInventory.getOperationSecurity().isEmpty()) {
                    routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper
                            .createSetProperty("operationSecurity", pathFromInventory.getOperationSecurity()));
                }

                String isBulk = OpenAPIImporter.getPropertyFromInventory("isBulk", pathFromInventory);
                if (!StringUtils.isBlank(isBulk)) {
                    routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("isBulk", isBulk));
                }
                // Each inventory resource adds its processor in list order, and resourceType ends
                // up as the last matching kind; provider routing applies only to Standard paths.
                for (Resource pathResource : pathFromInventory.getResources()) {
                    if ("query".equalsIgnoreCase(pathResource.getResourceType().toString())) {
                        OpenAPIImporter.createEnquiryProcessor(routeDef, pathResource, pathFromInventory);
                        resourceType = "Query";
                    } else if ("screen".equalsIgnoreCase(pathResource.getResourceType().toString())) {
                        OpenAPIImporter.createVersionProcessor(routeDef, pathResource, pathFromInventory);
                        resourceType = "Screen";
                    } else if ("activity".equalsIgnoreCase(pathResource.getResourceType().toString())) {
                        OpenAPIImporter.createActivityProcessor(routeDef, pathResource, pathFromInventory);
                        resourceType = "Activity";
                    } else if ("origination".equalsIgnoreCase(pathResource.getResourceType().toString())) {
                        OriginationRouteCreator orc = new OriginationRouteCreator();
                        orc.createProcessor(routeDef, pathResource, pathFromInventory);
                        resourceType = "Origination";
                    } else if ("evidence".equalsIgnoreCase(pathResource.getResourceType().toString())
                            || "needsanalysis".equalsIgnoreCase(pathResource.getResourceType().toString())) {
                        GenericActivityRouteCreator orc = new GenericActivityRouteCreator(
                                pathResource.getResourceType().toString());
                        orc.createProcessor(routeDef, pathResource, pathFromInventory);
                        resourceType = "GenericActivity";
                    } else if ("provider".equalsIgnoreCase(pathResource.getResourceType().toString())
                            && Path.ServiceType.Standard.equals(pathFromInventory.getType())
                            ) {
                        PublicRouteCreator prc = new PublicRouteCreator();
                        prc.createPublicRouter(routeDef, pathResource, pathFromInventory.getOperationId(),
                                pathFromInventory.getUrl());
                        resourceType = "Public";
                    } else if ("microservice".equalsIgnoreCase(pathResource.getResourceType().toString())) {
                        MicroservicesRouteCreator mrc = new MicroservicesRouteCreator();
                        mrc.createProcessor(routeDef, pathResource, pathFromInventory);
                        resourceType = "Microservice";
                    }
                }
                // Multicast and Orchestrate paths return extra routes, which
                // createRoutesFromSwagger adds after this one, and they set resourceType to
                // "Public".
                if (pathFromInventory.getType() != null) {
                    if (pathFromInventory.getType().equals(Path.ServiceType.Multicast)) {
                        PublicRouteCreator prc = new PublicRouteCreator();
                        routeList.addAll(prc.createPublicMulticastRouter(routeDef, pathFromInventory.getResources(),
                                pathFromInventory.getOperationId(), pathFromInventory.getUrl()));
                        resourceType = "Public";
                    } else if (pathFromInventory.getType().equals(Path.ServiceType.Orchestrate)) {
                        PublicRouteCreator prc = new PublicRouteCreator();
                        routeList.addAll(prc.createPublicOrchestrationRouter(routeDef, pathFromInventory.getResources(),
                                pathFromInventory.getOperationId(), pathFromInventory.getUrl()));
                        resourceType = "Public";
                    }
                }

            } else {
                // With no inventory path, the route sets the mockTarget property from
                // OutputWriter.getMockPath and then calls the mock responder.
                final ToDefinition toDef = new ToDefinition();

                toDef.setUri("direct:"+MOCK_RESPONDER_BEAN);
                SetPropertyDefinition shd = new SetPropertyDefinition();
                shd.setPropertyName("mockTarget");
                ConstantExpression ce = new ConstantExpression();
                ce.setValue(OutputWriter.getMockPath(resource, action, version));
                shd.setConstant(ce);
                routeDef.getAopOrAggregateOrBean().add(shd);
                routeDef.getAopOrAggregateOrBean().add(toDef);
            }

            // look for success response in responses for mock
            final String[] mockSuccess = { "200", "201", "204" };
            ApiResponse response = null;
            Map<String, Schema> properties = new HashMap<>();
            Map<String, Schema> headerproperties = new HashMap<>();
            Map<String, Schema> componentSchemas = openApi.getComponents().getSchemas();
            // The first of 200, 201 and 204 that exists is used; once one is found, later codes
            // are not checked.
            for (final String key : mockSuccess) {
                if (response == null && op.getResponses() != null) {
                    response = op.getResponses().get(key);
                }
            }
            // Mocks are tagged with the part before the first "-", so "party-customers" gives
            // "mock-party".
            String mockRef = resource;
            if (resource.contains("-")) {
                mockRef = resource.substring(0, resource.indexOf("-"));
            }
            // Only application/json content produces a mock.
            if (response != null && response.getContent() != null
                    && response.getContent().get("application/json") != null) {
                // Without examples, the mock is built from the schema; with examples, the first one
                // is used as it stands.
                if ((response.getContent().get("application/json").getExamples() == null
                        || response.getContent().get("application/json").getExamples().isEmpty())) {

                    ObjectSchema mockSchema = new ObjectSchema();
                    Schema<?> headerResponseSchema = null;
                    // Extract response schema from swagger file
                    Schema<?> schema = response.getContent().get("application/json").getSchema();
                    // For a bare $ref such as "#/components/schemas/Party", "PartyBody" is tried
                    // first and "Party" is the fallback.
                    if (schema.getProperties() == null && schema.get$ref() != null) {
                        String refUrl = schema.get$ref().substring(schema.get$ref().lastIndexOf("/") + 1);
                        Schema<?> responseSchema = componentSchemas.get(refUrl + "Body");
                        responseSchema = checkingRefSchema(responseSchema, componentSchemas, schema);
                        if (responseSchema != null) {
                            properties.putAll(getProperties(responseSchema, "body"));
                        }
                        // The header schema name is "<name>ArrangementHeader" for activities and
                        // "<name><resourceType>Header" otherwise, such as "PartyQueryHeader";
                        // without an inventory path there is no header.
                        if (resourceType != null && resourceType.equalsIgnoreCase("activity")) {
                            headerResponseSchema = componentSchemas
                                    .get(schema.get$ref().substring(schema.get$ref().lastIndexOf("/") + 1) + "ArrangementHeader");
                        } else if (resourceType != null) {
                            headerResponseSchema = componentSchemas
                                    .get(schema.get$ref().substring(schema.get$ref().lastIndexOf("/") + 1) + resourceType + "Header");
                        }
                        if (headerResponseSchema != null) {
                            headerproperties.putAll(getProperties(headerResponseSchema, "header"));
                        }

                    } else {
                        // An inline schema supplies its own properties; null properties lead to an
                        // empty mock.
                        if ("object".equalsIgnoreCase(schema.getType())) {
                            ObjectSchema obj = (ObjectSchema) schema;
                            properties = obj.getProperties();
                        } else {
                            properties = schema.getProperties();
                        }
                    }

                    mockSchema.setProperties(properties);

                    // The header mock is built below by reusing mockSchema with its properties
                    // swapped, and is nested under "headerData".
                    JSONObject mock = getMock(mockSchema);

                    mock.put("ref", "mock-" + mockRef);
                    if(headerproperties !=null && !headerproperties.isEmpty() ){
                        mockSchema.setProperties(headerproperties);
                        JSONObject header = getMock(mockSchema);
                        mock.put("headerData", header);
                    }
                    addMock(resource, action, mock.toString());
                } else if (response.getContent() != null) {

                    // The first example key the map yields is taken.
                    Object mockKey = response.getContent().get("application/json").getExamples().keySet()
                            .toArray()[0];

                    Object o2 = ((Example) response.getContent().get("application/json").getExamples().get(mockKey)).getValue();
                    // Map examples are copied entry by entry into JSON and tagged with "ref"; any
                    // other value is stored through toString without a tag.
                    if (o2 instanceof LinkedHashMap) {
                        LinkedHashMap<String, Object> map = createMap(o2);
                        JSONObject json = new JSONObject();
                        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, Object> x = it.next();
                            json.put(x.getKey(), x.getValue());

                        }
                        json.put("ref", "mock-" + mockRef);

                        addMock(resource, action, json.toString());
                    } else {
                        String mock = o2.toString();
                        addMock(resource, action, mock);
                    }
                }
            }
        }

        return routeDef;
    }

    /*
     * Get response properties by passing the response schema and property object as parameter
     */
    public Map<String, Schema> getProperties(Schema<?> responseSchema, String property) {
        Map<String, Schema> properties = new HashMap<>();
        if (responseSchema instanceof ArraySchema) {
            Schema<?> item = ((ArraySchema) responseSchema).getItems();
            properties = item.getProperties();
        } else if (responseSchema != null) {
            properties = responseSchema.getProperties();
        }

        switch (property) {
            case "header":
                Map<String, Schema> headerProperties = new HashMap<>();
                Schema<?> dataFields = properties.get("data");
                if (dataFields != null && dataFields.getType().equalsIgnoreCase("array")) {
                    ObjectSchema obj = (ObjectSchema) ((ArraySchema) dataFields).getItems();
                    headerProperties = obj.getProperties();
                }
                if (dataFields != null && dataFields.getType().equalsIgnoreCase("object")) {
                    ObjectSchema obj = (ObjectSchema) dataFields;
                    headerProperties = obj.getProperties();
                }
                // An empty map when "data" is missing or is neither an array nor an object.
                return headerProperties;
            case "body":
                if (null != properties)
                    return properties;
                else
                    return new HashMap<>();
            default:
                return new HashMap<>();
        }
    }
    
    /**
     * Retrieve the Schema object for reference url
     *
     * @param responseSchema
     * @param componentSchemas
     * @param refSchema
     * @return
     */
    private Schema<?> checkingRefSchema(Schema<?> responseSchema, Map<String, Schema> componentSchemas,
                                        Schema refSchema) {
        if (responseSchema == null) {
            responseSchema = componentSchemas
                    .get(refSchema.get$ref().substring(refSchema.get$ref().lastIndexOf("/") + 1));
            return responseSchema;
        }
        return responseSchema;
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> createMap(Object o) {
        return (LinkedHashMap<String, Object>) o;
    }

    /**
     * Copies the spec verbatim, serializes the inventory as pretty JSON and writes one properties
     * file per operation, each response path followed by "=null". Any IOException is logged as a
     * warning, and the remaining files are skipped.
     */
    private void writeFiles(String outPath) {
        try {
            // swagger spec
            File swaggerIn = new File(source);
            String spec = FileUtils.readFileToString(swaggerIn, UTF_ENCODING);
            // The name matches the producerApiDoc set on the REST configuration, because process
            // restores the full version before this runs.
            File swaggerOut = new File(outPath + "/api-docs/" + serviceId + "-" + version + "-swagger.json");
            FileUtils.writeStringToFile(swaggerOut, spec, UTF_ENCODING);
            // inventory
            if (inventory != null) {
                File invOut = new File(outPath + "/inventory/" + serviceId + "-" + version + "-inventory.json");
                // The directories and file are created explicitly, because writing through
                // ObjectMapper does not create missing parent directories.
                if (!invOut.exists()) {
                    invOut.getParentFile().mkdirs();
                    invOut.createNewFile();
                }
                final ObjectMapper mapper = JSONHelper.createObjectMapper();
                final JsonNode tmp = mapper.convertValue(inventory, JsonNode.class);
                mapper.writerWithDefaultPrettyPrinter().writeValue(invOut, tmp);
            }

            // the paths
            for (Map.Entry<String, List<String>> entry : operationResponsePaths.entrySet()) {
                StringBuilder out = new StringBuilder();
                for (String item : entry.getValue()) {
                    out.append(item);
                    out.append("=null\n");
                }
                // For example "getParty-paths.properties" under src/test/resources/test-data/.
                File invOut = new File(outPath + TEST_DATA_LOCATION + entry.getKey() + "-paths.properties");
                FileUtils.writeStringToFile(invOut, out.toString(), UTF_ENCODING);
            }

        } catch (IOException ex) {
            logger.warn("Could read or write swagger spec", ex);
        }

    }

    /**
     * Stores the mock under the final action id in the main service of the resource; that service
     * must already be registered.
     */
    private void addMock(final String resource, final String key, final String mock) {
        camelServices.get(resource).addMockResponse(key, mock);
        showMsg(key + "=" + mock, true);
    }

    /**
     * Returns an empty JSON object unless the schema has type "object", which ObjectSchema sets by
     * default.
     */
    private JSONObject getMock(final ObjectSchema mockSchema) {
        JSONObject mock = new JSONObject();
        if(mockSchema!=null && "object".equalsIgnoreCase(mockSchema.getType())) {
            mock =  parseOpenAPIMockObject(mockSchema);
        }

        return mock;
    }


    @SuppressWarnings("rawtypes")
    private JSONObject parseOpenAPIMockObject(ObjectSchema mockSchema) {
        JSONObject json = new JSONObject();
        if(null!=mockSchema.getProperties() && !mockSchema.getProperties().isEmpty()) {
            Iterator<Map.Entry<String, Schema>> it = mockSchema.getProperties().entrySet().iterator();
            JSONObject mock = null;
            while(it.hasNext()) {
                Map.Entry<String, Schema> entry = it.next();
                Schema p = entry.getValue();
                if (!entry.getKey().isEmpty()) {
                    if ("object".equalsIgnoreCase(p.getType())) {
                        ObjectSchema obj = (ObjectSchema) p;
                        mock = parseOpenAPIMockObject(obj);
                        json.put(entry.getKey(), mock);
                    } else {
                        mock = parseSimpleType(p,entry.getKey());
                        json.put(entry.getKey(), mock.get(entry.getKey()));
                    }
                }
            }
        } 
        return json;
    }

    /**
     * Returns the first inventory Path whose operation id matches while ignoring case, or null
     * when there is no inventory or no match.
     */
    private Path getPathFromInventory(final String operationId) {
        if (inventory == null) {
            return null;
        }
        for (final Path path : inventory.getPaths()) {
            if (path.getOperationId().equalsIgnoreCase(operationId)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Returns a one-key object holding a sample value: an array with one sample element, an enum's
     * first value or the current date or date-time for strings, "string" as the fallback, 1 for
     * numbers, true for booleans, and otherwise the type name.
     */
    private JSONObject parseSimpleType(Schema schema, String key){
        JSONObject json = new JSONObject();
        if("array".equalsIgnoreCase(schema.getType())) {
            ArraySchema arraySchema = (ArraySchema) schema;
            Schema item = arraySchema.getItems();
            if("object".equalsIgnoreCase(item.getType())) {
                ObjectSchema obj = (ObjectSchema) item;
                JSONObject mock = parseOpenAPIMockObject(obj);
                JSONArray arr = new JSONArray();
                arr.put(mock);
                json.put(key,arr);
                return json;
            }else {
                // A non-object item is sampled from its properties; an array of plain strings has
                // none, so it gives [{}].
                Map prop = item.getProperties();
                JSONArray arr = new JSONArray();
                JSONObject mock = new JSONObject();
                if(null!=prop) {
                    for(Object s : prop.keySet()) {
                        mock.put((String) s, parseSimpleType((Schema)prop.get(s),(String)s).get((String) s));
                    }
                }
                arr.put(mock);
                json.put(key, arr);
                return json;
            }

        }else if("string".equalsIgnoreCase(schema.getType())) {
            String mock = null;
            // Only an unformatted StringSchema uses its enum; other formats fall through to
            // "string".
            if(schema.getFormat()==null && schema instanceof StringSchema) {
                StringSchema sp = (StringSchema) schema;
                if(sp.getEnum()!=null && !sp.getEnum().isEmpty())
                    mock = (String) sp.getEnum().get(0);
            }else {
                if ("date-time".equalsIgnoreCase(schema.getFormat())) {
                    DateTime dateTime = DateTime.now();
                    // ISO date-time without milliseconds, taken from the current clock, so the
                    // mock changes on every run.
                    mock = ISODateTimeFormat.dateTimeNoMillis().print(dateTime);
                }
                if ("date".equalsIgnoreCase(schema.getFormat())) {
                    DateTime dateTime = DateTime.now();
                    mock = ISODateTimeFormat.date().print(dateTime);
                }
            }
            if(mock==null)
                mock = "string";
            json.put(key, mock);
            return json;
        }else if("integer".equalsIgnoreCase(schema.getType()) || "number".equalsIgnoreCase(schema.getType()) || 
                "float".equalsIgnoreCase(schema.getFormat()) || "double".equalsIgnoreCase(schema.getFormat())) {
            json.put(key, 1);
            return json;
        }else if("boolean".equalsIgnoreCase(schema.getType())) {
            json.put(key, true);
            return json;
        }else {
            // A null type is written back to the schema as "string", which changes the shared
            // model.
            if(null==schema.getType())
                schema.setType("string");
            json.put(key, schema.getType());
            return json;
        }

    }


    /**
     * Marshals the context inside a camelContext element in fragment mode, so there is no XML
     * declaration, with formatted output; returns null if JAXB fails, after logging.
     */
    private String createXML(final CamelContextFactoryBean bean) {

        final ObjectFactory of = new ObjectFactory();
        final JAXBElement<CamelContextFactoryBean> wrap = of.createCamelContext(bean);
        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(CamelContextFactoryBean.class);
            final Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            // output pretty printed
            jaxbMarshaller.setProperty("jaxb.fragment", true);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            final ByteArrayOutputStream boas = new ByteArrayOutputStream();
            jaxbMarshaller.marshal(wrap, boas);
            return boas.toString();
        } catch (final JAXBException e) {
            logger.error(ErrorCodes.JAXB_ERROR, e.getMessage());
            return null;
        }
    }

    /**
     * Null unless process produced compressed output.
     */
    public String getZipFileName() {
        return this.zipFileName;
    }

}
