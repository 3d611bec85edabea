/*
 * Builds the Swagger path entry for one HTTP method of a screen-backed resource path. It loads the
 * screen's VersionModel by the resource key and the path's company id, then fills one Operation
 * with typed path parameters, a request body schema for POST and most PUT calls, an optional
 * delete body, a validate_only query flag and a 200 response plus error responses. Body and
 * response schemas both come from createScreenPropertyMap, which turns the screen's groupBy and
 * subGroup fields into arrays of objects. The mandatory-field list is shared with it and shrinks
 * as required fields are placed inside groups, and the definitions map is passed through to
 * SwaggerPathHelper for every model.
 */
package com.fendenor.irf.api.factory;

import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class VersionPathCreator {
	
	/**
	 * Resource type names for which processFieldModel guesses a data type from the field label
	 * when the field has no raw data type; every other resource type falls back to alphanumeric.
	 */
	private static String[] allowedResourceTypes = { "Origination", "NeedsAnalysis", "Evidence" };

	/**
	 * Only static members exist, so no instance is ever needed.
	 */
	private VersionPathCreator() {
	}

	/**
	 * Everything is built on one new Operation. The ignore list and mandatory list gathered first
	 * only affect the request body, while the URL-derived stack feeds description lookups in both
	 * body and response. vm may be null when no screen metadata is found, and every later use
	 * checks for that.
	 */
	public static Path createPath(Resource resourceModel, com.fendenor.irf.inventory.model.Path resourcePath,
			Map<String, Model> definitions) {

		// Identify the resource and load its screen metadata
		String id = resourceModel.getKey();
		String url = resourcePath.getUrl();

		// The context carries only the company id from the path, so the screen metadata lookup is
		// scoped to that company.
		RequestContext requestContext = new RequestContext();
		requestContext.setCompanyId(resourcePath.getCompanyId());

		VersionModel vm = ModelFactory.getInstance().getScreenMetaData(id, requestContext);

		List<String> ignorelist = new ArrayList<>();
		// The domain is the first segment after the leading slash, e.g. "/party/customers/{id}"
		// splits to ["", "party", ...] giving "party"; a URL without a second segment makes this
		// index fail.
		String domain = resourcePath.getUrl().split("/")[1];
		ArrayList<String> mandatoryFieldList = new ArrayList<>();
		Path path = new Path();

		// fields mapped to path parameters are left out of the payload
		List<Field> fields = resourceModel.getFields();
		// Each field's target name is skipped in the request body, both for grouped fields and for
		// ungrouped ones.
		for (Field f : fields) {
			ignorelist.add(f.getTarget());
		}


		if (null != vm && !vm.getNoInputFields().isEmpty()) {
			for (String noInput : vm.getNoInputFields()) {
				ignorelist.add(noInput);
			}
		}
		// The screen's mandatory names are copied into a local list because
		// createScreenPropertyMap removes names from it as it places them in group required lists.
		if (null != vm && !vm.getMandatoryFields().isEmpty()) {
			for (String mandatoryfield : vm.getMandatoryFields()) {
				mandatoryFieldList.add(mandatoryfield);
			}
		}

		Operation operation = new Operation();
		// Add operation meta data
		operation.setOperationId(resourcePath.getOperationId());
		operation.setSummary(resourcePath.getSummary());
		operation.setDescription(resourcePath.getDescription());
		// Deprecation is set only when the key exists, and only the exact text "true" makes it
		// true, so "TRUE" yields false.
		if ((null != resourcePath.getProperties()) && (resourcePath.getProperties().containsKey("deprecated")))
			operation.setDeprecated((resourcePath.getProperties().get("deprecated")).equals("true"));

		List<String> tags = new ArrayList<>();
		// Tags default to an empty list instead of null.
		if (null != resourcePath.getTags() && resourcePath.getTags().length > 0)
			tags = Arrays.asList(resourcePath.getTags());

		operation.setTags(tags);
		List<String> produces = new ArrayList<>();
		produces.add("application/json");
		operation.setProduces(produces);

		// The operation is stored under the method name, and the checks below also attach it to
		// the matching GET, POST, PUT or DELETE slot.
		path.set(resourcePath.getMethod().toString().toUpperCase(), operation);

		if (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.GET)
			path.setGet(operation);

		if (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.POST)
			path.setPost(operation);

		if (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.PUT)
			path.setPut(operation);

		if (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.DELETE)
			path.setDelete(operation);

		// get path params.
		List<String> args = URLHelper.parseURLArguments(url);

		// stack of the url's resource segments without the {parameters}
		List<String> urlResourceStackList = Arrays.asList(url.replaceAll("\\{[A-Za-z0-9-]+\\}", "").split("/"));
		// Walking the segments from last to first leaves the first segment on top, e.g.
		// "/party/customers/{id}/limits" becomes "/party/customers//limits" and pushes limits,
		// customers, party, skipping the empty pieces; the regex removes only braces holding
		// letters, digits and hyphens.
		Stack<String> urlResourceStack = new Stack<String>();
		for (int i = urlResourceStackList.size() - 1; i >= 0; i--) {
			if (urlResourceStackList.get(i) != null && !urlResourceStackList.get(i).isEmpty()) {
				urlResourceStack.push(urlResourceStackList.get(i));
			}
		}

		// The parameter list is created only when the URL has arguments; later parameters are
		// added with addParameter.
		if (args != null && !args.isEmpty()) {
			operation.setParameters(new ArrayList<>());

			// Each URL argument defaults to a plain string, and only a resource field whose
			// parameter name equals the argument can give it a description and a type.
			for (String arg : args) {
				PathParameter pp = new PathParameter();
				String baseType = "string";
				String format = null;
				for (Field fld : resourceModel.getFields()) {
					String param = fld.getParameterName();
					if (param != null && param.equals(arg)) {
						// Descriptions come from the "retail" vocabulary; when no entry is found
						// the parameter has no description, though its type can still be set
						// below.
						VocabularyEntry entry = VocabularyLoader.getInstance().search("retail",
								fld.getParameterName());
						if (entry != null) {
							// When a description tree exists for the parameter, it is chosen by
							// the non-parameter segments before the parameter, nearest pushed
							// first, e.g. "/party/customers/{customerId}" gives a stack with party
							// on top and customers below. If the literal "{name}" is not in the
							// URL, indexOf is -1 and the stack stays empty.
							if (VocabularyLoader.getInstance().getDescriptions().containsKey(fld.getParameterName())) {
								// build the urlResoure stack and pass it here.
								Stack<String> descriptionStack = new Stack<String>();
								List<String> urlArr = Arrays.asList(url.split("/"));
								int index = urlArr.indexOf("{" + fld.getParameterName() + "}");
								for (int i = index - 1; i >= 0; i--) {
									if (!urlArr.get(i).contains("{") && !urlArr.get(i).isEmpty()) {
										descriptionStack.push(urlArr.get(i));
									}
								}

								pp.setDescription(VocabularyLoader.getInstance().getDescriptions()
										.get(fld.getParameterName()).findDescription(descriptionStack.clone(), new Stack<String>()));

							} else {
								// Without a description tree, a description specific to the URL
								// domain is preferred over the general one.
								if (entry.getDomainSpecificDescriptions() != null
										&& entry.getDomainSpecificDescriptions().keySet().size() > 0) {
									if (entry.getDomainSpecificDescriptions().containsKey(domain)) {
										pp.setDescription(entry.getDomainSpecificDescriptions().get(domain));
									} else {
										pp.setDescription(entry.getDescription());
									}
								} else {
									pp.setDescription(entry.getDescription());
								}
							}
						}
						// The labelled block takes the data type of the first screen field whose
						// name matches the field target, ignoring case; with no match, no vm or no
						// target, the type stays "string".
						lookupField: {
							if (vm != null && fld.getTarget() != null && fld.getTarget().isEmpty() == false) {
								List<FieldModel> f = vm.getFields();
								for (FieldModel md : f) {
									if (md.getField().equalsIgnoreCase(fld.getTarget())) {
										baseType = md.getDataType();
										break lookupField;
									}
								}

							}
						}

						// Screen data types map to Swagger types ignoring case, e.g. "timestamp"
						// gives string with format date-time, "amount" and "numeric" give number
						// with no format, and any unknown type gives string.
						switch (baseType.toLowerCase()) {
						case "date":
							baseType = "string";
							format = "date";
							break;
						case "timestamp":
							baseType = "string";
							format = "date-time";
							break;
						case "amount":
							baseType = "number";
							break;
						case "numeric":
							baseType = "number";
							break;
						case "integer":
							baseType = "integer";
							format = "int32";
							break;
						case "boolean":
							baseType = "boolean";
							break;
						default:
							baseType = "string";
							break;
						}
					}
				}

				// A format is set only when the type mapping chose one.
				if (format != null) {
					pp.setFormat(format);
				}
				pp.setType(baseType);
				pp.setName(arg);
				operation.getParameters().add(pp);
			}
		}

		// The definition name from the operation id is the base title for the body, delete and
		// response models.
		String definitionName = SwaggerPathHelper.getDefIdentifier(resourcePath.getOperationId());
		// POST always gets a required body; PUT gets one only when its function is set and is not
		// "authorize" in any case, so a PUT with no function has no body.
		if ((resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.POST) || 
			(resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.PUT && resourcePath.getFunction() != null
					&& !resourcePath.getFunction().equalsIgnoreCase("authorize"))) {
			BodyParameter bodyParameter = new BodyParameter();
			bodyParameter.setName("payload");
			bodyParameter.setDescription("body Payload");
			bodyParameter.setRequired(true);

			// The local mandatory list is passed in and consumed, so the names left in it after
			// grouping are what reach the body model.
			Model schema = createScreenModel(vm, definitionName, definitions, ignorelist, domain, mandatoryFieldList,
					urlResourceStack, resourceModel.getResourceType());
			bodyParameter.setSchema(schema);
			operation.addParameter(bodyParameter);
		}

		// DELETE gets an optional body whose model title is the definition name plus "Delete".
		if (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.DELETE) {
			BodyParameter bodyParameter = new BodyParameter();
			bodyParameter.setName("payload");
			bodyParameter.setDescription("body Payload");
			bodyParameter.setRequired(false);
			String temp = null;
			Model schema = SwaggerPathHelper.createDeleteModel(definitionName + "Delete", Resource.ResourceType.Screen,
					definitions, temp, domain);
			bodyParameter.setSchema(schema);
			operation.addParameter(bodyParameter);
		}

		// setting the validOnly attribute as a query param for versions
		if (!(resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.GET)) {
			if (resourcePath.getFunction() != null && !resourcePath.getFunction().equalsIgnoreCase("authorize")) {
				QueryParameter validateOnly = new QueryParameter();
				validateOnly.setName("validate_only");
				validateOnly.setType("boolean");
				validateOnly.setDescription("The identifier to indicate if it is set to only validate or not.");
				operation.addParameter(validateOnly);
			}
		}

		// create screen response
		Response exampleResponse = createVersionResponseSpec(vm, definitionName, definitions, domain, urlResourceStack,
				resourceModel.getResourceType());

		// add header parameters to the operation
		SwaggerPathHelper.createHeaderParameter(operation);

		// add the response to the output
		operation.setResponses(new LinkedHashMap<String, Response>());
		// The responses map keeps insertion order with "200" first, but the error codes come from
		// a HashMap, so the order of "400", "500" and "default" is not fixed.
		operation.getResponses().put("200", exampleResponse);

		Map<String, String[]> errorList = new HashMap<String, String[]>();

		// Element 0 is the error type used in model names and descriptions, element 1 is text
		// appended to the message description; the default pair is empty, giving a model title of
		// just "ScreenErrorResponse".
		String[] businessExceptionArr = { "Business", "for bad requests" };
		String[] systemExceptionArr = { "System", "caused by server" };
		String[] defaultExceptionArr = { "", "" };

		errorList.put("400", businessExceptionArr);
		errorList.put("500", systemExceptionArr);
		errorList.put("default", defaultExceptionArr);

		for (java.util.Map.Entry<String, String[]> err : errorList.entrySet()) {
			Response errorResponse = createScreenErrorResponse(definitions, err.getValue());
			operation.getResponses().put(err.getKey(), errorResponse);
		}

		return path;
	}

	/**
	 * Builds a schema of an errorDetails array of {fieldName, code, message} objects plus a type
	 * string. Each field's description is its vocabulary description followed by a suffix, which
	 * is empty except for message, or fixed text when the vocabulary has no entry.
	 */
	private static Response createScreenErrorResponse(Map<String, Model> definitions, String[] errResp) {
		Response response = new Response();

		ArrayProperty errorDetails = new ArrayProperty();
		errorDetails.setName("errorDetails");

		Map<String, Property> map = new LinkedHashMap<String, Property>();
		String[] errorFields = { "fieldName", "code", "message" };
		Map<String, String> errFields = new HashMap<String, String>();
		errFields.put("fieldName", "");
		errFields.put("code", "");
		errFields.put("message", errResp[1]);

		for (String err : errorFields) {
			VocabularyEntry vocabEntry = VocabularyLoader.getInstance().search("retail", err);
			StringProperty st = new StringProperty();
			if (vocabEntry != null) {
				st.setDescription(vocabEntry.getDescription() + errFields.get(err));
			} else {
				// Comparing with == matches here because err and the literal are both interned
				// string literals.
				if (err == "fieldName") {
					st.setDescription("The name of the field");
				} else if (err == "code") {
					st.setDescription("The identifier of the error message");
				} else {
					st.setDescription("The actual Transact error message " + errResp[1]);
				}

			}
			map.put(err, st);
		}

		ObjectProperty errorItem = new ObjectProperty();
		errorItem.setProperties(map);
		errorDetails.setItems(errorItem);

		Map<String, Property> errorMap = new LinkedHashMap<String, Property>();
		errorMap.put("errorDetails", errorDetails);

		StringProperty st = new StringProperty();
		st.setDescription("The identifier of error type: " + errResp[0]);
		errorMap.put("type", st);

		// For the "400" pair the title is "BusinessScreenErrorResponse" and the name
		// "BusinessversionErrorResponse"; the same titles are built on every call with the same
		// definitions map.
		Model scheme = SwaggerPathHelper.createModel(errorMap, errResp[0] + "ScreenErrorResponse",
				Resource.ResourceType.Screen, definitions, errResp[0] + "versionErrorResponse", "");
		Property responseSchema = SwaggerPathHelper.createSchemaRef(scheme);

		response.setDescription(errResp[0] + "ScreenErrorResponse");
		response.setSchema(responseSchema);

		return response;
	}

	/**
	 * Property map first, then the model: with no screen metadata the model has only a placeholder
	 * property, no version id and no mandatory list.
	 */
	private static Model createScreenModel(VersionModel vm, String title, Map<String, Model> definitions,
			List<String> ignorelist, String domain, ArrayList<String> mandatoryFieldList,
			Stack<String> urlResourceStack, Resource.ResourceType resourceType) {
		Map<String, Property> props = createScreenPropertyMap(vm, ignorelist, domain, mandatoryFieldList,
				urlResourceStack, resourceType);
		if (vm == null) {
			return SwaggerPathHelper.createModel(props, title, Resource.ResourceType.Screen, definitions, null,
					domain);
		}
		return SwaggerPathHelper.createModel(props, title, Resource.ResourceType.Screen, definitions, vm.getId(),
				mandatoryFieldList, domain);
	}

	/**
	 * The response model title is the description plus "Response", and its name is the version id
	 * plus "_Response", or null when there is no screen metadata.
	 */
	private static Response createVersionResponseSpec(VersionModel versionModel, String desc,
			Map<String, Model> definitions, String domain, Stack<String> urlResourceStack,
			Resource.ResourceType resourceType) {
		Response exampleResponse = new Response();

		Map<String, Property> props = createScreenPropertyMap(versionModel, new ArrayList<String>(), domain,
				new ArrayList<String>(), urlResourceStack, resourceType);
		String modelName = null;
		if (versionModel != null) {
			modelName = versionModel.getId() + "_Response";
		}
		Model scheme = SwaggerPathHelper.createModel(props, desc + "Response", Resource.ResourceType.Screen,
				definitions, modelName, domain);
		Property responseSchema = SwaggerPathHelper.createSchemaRef(scheme);
		exampleResponse.setDescription(desc + "Response");
		exampleResponse.setSchema(responseSchema);
		return exampleResponse;
	}

	/**
	 * Only a missing or empty raw data type is replaced; a non-empty raw type is passed to
	 * createProperty unchanged.
	 */
	private static Property processFieldModel(FieldModel cm, String domain, Stack<String> urlResourceStack,
			Resource.ResourceType resourceType) {
		// Set the input types
		String dataType = cm.getRawDataType();
		if (dataType == null || dataType.isEmpty()) {
			if (Arrays.asList(allowedResourceTypes).contains(resourceType.name())) {
				String tmp = cm.getLabel().toLowerCase();
				// Label checks run in order date, amount, percent, integer and the last match
				// wins, e.g. "ratepercentamount" becomes amount then numeric. "updatedate",
				// "yeartodate" and "monthtodate" are not treated as dates.
				if (tmp.contains("date") && !tmp.contains("update") && !"yeartodate".equals(tmp)
						&& !"monthtodate".equals(tmp)) {
					dataType = "date";
				}
				if (tmp.contains("amount")) {
					dataType = "amount";
				}
				if (tmp.contains("percent")) {
					dataType = "numeric";
				}
				if (tmp.contains("integer")) {
					dataType = "integer";
				}
				if (dataType == null || dataType.isEmpty()) {
					dataType = "alphanumeric";
				}
			} else {
				dataType = "alphanumeric";
			}
		}

		// Mandatory fields get a minimum length of 1, all others 0.
		int minLength = cm.isMandatory() ? 1 : 0;

		return SwaggerPathHelper.createProperty(dataType, cm.getMaxLength(), cm.getLabel(), minLength,
				cm.getAllowedValues(), domain, urlResourceStack, cm.getHyperLink());
	}

	/**
	 * Create a representation of the version model for a given swagger
	 * model/definitions.
	 * 
	 * 
	 * @param versionModel:
	 *            An object representation of a version model.
	 * @return Propery map: A list of all the fields along with their data type.
	 */
	public static Map<String, Property> createScreenPropertyMap(VersionModel versionModel, List<String> ignorelist,
			String domain, Stack<String> urlResourceStack, Resource.ResourceType resourceType) {
		// A fresh empty mandatory list is used, so no group or subgroup gets required names and
		// the caller has no list to lose entries from.
		return createScreenPropertyMap(versionModel, ignorelist, domain, new ArrayList<String>(), urlResourceStack,
				resourceType);
	}

	/**
	 * Fields with a groupBy become array properties keyed by group name, and subgroup fields
	 * become nested arrays inside their group's item object. Fields not in a group follow as flat
	 * properties, so groups come first in the returned order. Mandatory names found in
	 * mandatoryFieldList are moved out of it into each group's required list.
	 */
	public static Map<String, Property> createScreenPropertyMap(VersionModel versionModel, List<String> ignorelist,
			String domain, ArrayList<String> mandatoryFieldList, Stack<String> urlResourceStack,
			Resource.ResourceType resourceType) {
		Property p;
		Map<String, Property> map = new LinkedHashMap<String, Property>();
		// Field grouping create multiple grouping array lists.

		Map<String, List<FieldModel>> groups = new LinkedHashMap<String, List<FieldModel>>();

		Map<String, List<FieldModel>> subGroups = new LinkedHashMap<String, List<FieldModel>>();

		// With no screen metadata the map holds a single string property named "placeholder".
		if (versionModel == null) {
			p = new StringProperty();
			map.put("placeholder", p);
		} else {

			String field;

			for (FieldModel fm : versionModel.getFields()) {
				field = fm.getField();
				// strip a multi-value suffix such as "-1.2" from the field name
				if (field.contains("-") && field.substring(field.indexOf("-") + 1).matches("^\\d+(\\.\\d+)*$")) {
					field = field.substring(0, field.indexOf("-"));
				}

				// The group entry is created even when the field goes to a subgroup, so every
				// subgroup's parent group is iterated below.
				if ((fm.getGroupBy() != null && !fm.getGroupBy().isEmpty()) && !ignorelist.contains(field)) {
					String groupKey = fm.getGroupBy();
					if (groups.get(groupKey) == null) {
						groups.put(groupKey, new ArrayList<FieldModel>());
					}

					if (fm.getSubGroup() != null && !fm.getSubGroup().isEmpty()) {
						// logic if groupmap has subgroups

						String subGroupKey = fm.getSubGroup();
						// Subgroups are keyed as group and subgroup joined by a space; the later
						// split on a space recovers them only while neither name contains a space.
						if (subGroups.get(groupKey + " " + subGroupKey) == null) {
							subGroups.put(groupKey + " " + subGroupKey, new ArrayList<FieldModel>());
						}

						subGroups.get(groupKey + " " + subGroupKey).add(fm);

					} else {
						groups.get(groupKey).add(fm);
					}
				}
			}

			Iterator<Map.Entry<String, List<FieldModel>>> it = groups.entrySet().iterator();
			List<FieldModel> list = versionModel.getFields();

			ArrayList<String> groupMandList;
			ArrayList<String> subGroupMandList;
			// for every map entry iterate through all the fields under each
			// Parent group
			while (it.hasNext()) {
				groupMandList = new ArrayList<>();
				// The subgroup required list is created once per group and passed to every
				// subgroup of that group.
				subGroupMandList = new ArrayList<>();
				Map.Entry<String, List<FieldModel>> entry = it.next();
				ArrayProperty ap = new ArrayProperty();
				ap.setName(entry.getKey());
				VocabularyEntry vocab = null;
				// Group descriptions prefer a domain-specific description, then a description tree
				// chosen by a copy of the URL resource stack, then the general description; with
				// no vocabulary entry there is none.
				vocab = VocabularyLoader.getInstance().search("retail", ap.getName());

				if (vocab != null) {
					if (vocab.getDomainSpecificDescriptions() != null
							&& vocab.getDomainSpecificDescriptions().keySet().size() > 0) {
						if (vocab.getDomainSpecificDescriptions().containsKey(domain)) {
							ap.setDescription(
									vocab.getDomainSpecificDescriptions().get(domain));
						} else {
							ap.setDescription(vocab.getDescription());
						}
					} else {
						if (VocabularyLoader.getInstance().getDescriptions().containsKey(ap.getName())) {
							ap.setDescription(VocabularyLoader.getInstance().getDescriptions().get(ap.getName())
									.findDescription(urlResourceStack.clone(), new Stack<String>()));
						} else {
							ap.setDescription(vocab.getDescription());
						}
					}

				}
				ObjectProperty items = new ObjectProperty();
				Map<String, Property> props2 = new LinkedHashMap<String, Property>();
				for (FieldModel cm2 : entry.getValue()) {
					// for each field model
					p = processFieldModel(cm2, domain, urlResourceStack, resourceType);
					if (p != null) {
						props2.put(p.getName(), p);
					}
					// A mandatory field placed directly in the group is required there only if its
					// label is still in the shared list, and is then removed so it is not required
					// again elsewhere.
					if (cm2.isMandatory() && null == cm2.getSubGroup() && mandatoryFieldList.contains(cm2.getLabel())) {
						groupMandList.add(cm2.getLabel());
						mandatoryFieldList.remove(cm2.getLabel());
					}
				}
				boolean hasSubGroups = false;
				List<String> subGroupList = new ArrayList<String>();
				// keys of all subgroups, as "group subgroup"
				Set<String> subGroupKeyList = subGroups.keySet();
				// Every subgroup key is checked against this group, matching the part before the
				// space while ignoring case.
				for (String s : subGroupKeyList) {
					String groupName = s.split(" ")[0];
					if (groupName.equalsIgnoreCase(entry.getKey())) {
						subGroupList.add(s);
						hasSubGroups = true;
					}
				}

				if (hasSubGroups) {
					// iterate through and look for fields that have the same
					// subgroup
					for (String s : subGroupList) {
						List<FieldModel> sv = subGroups.get(s);
						// create schemas for each subgroup

						if (sv != null) {
							ObjectProperty items2 = new ObjectProperty();
							Map<String, Property> props3 = new LinkedHashMap<String, Property>();

							for (FieldModel fm : sv) {
								// for each field model
								p = processFieldModel(fm, domain, urlResourceStack, resourceType);
								if (p != null) {
									props3.put(p.getName(), p);
								}
								// Subgroup fields are required by the same rule as group fields,
								// matched on label and removed from the shared list.
								if (fm.isMandatory() && mandatoryFieldList.contains(fm.getLabel())) {
									subGroupMandList.add(fm.getLabel());
									mandatoryFieldList.remove(fm.getLabel());
								}
							}

							String subGroupKey = s.split(" ")[1];

							items2.setProperties(props3);
							items2.setRequiredProperties(subGroupMandList);

							ArrayProperty subs = new ArrayProperty();
							subs.setName(subGroupKey);

							VocabularyEntry vocab2 = null;
							vocab2 = VocabularyLoader.getInstance().search("retail", subs.getName());
							if (vocab2 != null) {
								// Unlike groups, subgroups try the description tree before the
								// domain-specific description.
								if (VocabularyLoader.getInstance().getDescriptions().containsKey(subs.getName())) {
									subs.setDescription(VocabularyLoader.getInstance().getDescriptions()
											.get(subs.getName()).findDescription(urlResourceStack.clone(), new Stack<String>()));
								} else {
									if (vocab2.getDomainSpecificDescriptions() != null
											&& vocab2.getDomainSpecificDescriptions().keySet().size() > 0) {
										if (vocab2.getDomainSpecificDescriptions().containsKey(domain)) {
											subs.setDescription(
													vocab2.getDomainSpecificDescriptions().get(domain));
										} else {
											subs.setDescription(vocab2.getDescription());
										}
									} else {
										subs.setDescription(vocab2.getDescription());
									}
								}
							}

							subs.setItems(items2);
							// The subgroup array sits inside the group's item object under the
							// subgroup name, replacing any field property with that name.
							props2.put(subGroupKey, subs);
						}

					}
				}
				items.setProperties(props2);
				items.setRequiredProperties(groupMandList);
				ap.setItems(items);

				// Groups are keyed by group name, and an ungrouped field added later with the same
				// property name replaces it.
				map.put(ap.getName(), ap);
			}

			// for every field model which is not part of a group or is not a
			// hideField, process it
			for (FieldModel cm2 : list) {
				// Ungrouped fields are filtered by their full field name, multi-value suffix
				// included, unlike the stripped name used in the grouping loop.
				if (!cm2.isInGroup() && !ignorelist.contains(cm2.getField())) {
					p = processFieldModel(cm2, domain, urlResourceStack, resourceType);
					if (p != null) {
						map.put(p.getName(), p);
					}
				}
			}
		}

		return map;
	}
}
