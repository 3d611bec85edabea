/*
 * Builds a Swagger GET path for a query resource. createPath loads the enquiry model for the
 * resource key and company, turns URL placeholders into path parameters, and turns the other
 * selections plus three paging fields into query parameters. It then adds header parameters and
 * the responses. The 200 schema comes from createEnquiryResponseSpec, which builds a "body" array
 * of column properties, and a "data" object when there are header or footer columns, through
 * createQueryPropertyMap and createMapFromColumns. The URL's domain and a stack of its literal
 * segments are passed down so that vocabulary descriptions can depend on where the endpoint sits,
 * and every model definition goes into the caller's shared definitions map.
 */
package com.fendenor.irf.oas.creator;

import com.fendenor.irf.api.factory.SwaggerPathHelper;
import com.fendenor.irf.inventory.model.QuerySelection;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.query.ColumnModel;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Static-only helper; the private constructor blocks instantiation.
 */
public final class EnquiryPathCreator {

	private EnquiryPathCreator() {
	}

	/**
	 * Suffix added to the description to form both the response model name and the response
	 * description.
	 */
	private static final String RESPONSE = "Response";
	private static final String QUERY_HEADER = "QueryHeader";

	/**
	 * Creates the enquiry response spec.
	 *
	 * @param em
	 *            the em
	 * @param description
	 *            the description
	 * @param definitions
	 *            the definitions
	 * @return the response
	 */
	public static Response createEnquiryResponseSpec(EnquiryModel em,
			String description, Map<String, Model> definitions, String id, String domain, Stack<String> urlResourceStack) {

		Response exampleResponse = new Response();
		// The returned map always has "body", and has "data" only when the enquiry model has
		// header or footer columns.
		Map<String, Property> props = createQueryPropertyMap(em, domain, urlResourceStack);
		// The schema is later cast to RefModel, so createModel is expected to register the model
		// in definitions and return a reference to it.
		Model schema = SwaggerPathHelper.createModel(props, description
				+ RESPONSE, Resource.ResourceType.Query, definitions, id + "_Response", domain);
		// Header and footer columns go under "data". The same property is copied onto the
		// QueryHeader definition that createModel wrote beside the response model.
		if (props.containsKey("data")) {

			Model model = definitions.get(((RefModel) schema).getSimpleRef() + QUERY_HEADER);

			Map<String, Property> properties = model.getProperties();
			properties.put("data", props.get("data"));
			model.setProperties(properties);
			// Putting the model back under the same key replaces the earlier entry.
			definitions.put(((RefModel) schema).getSimpleRef() + QUERY_HEADER, model);
		}
		// The response points at the registered model by reference instead of embedding the
		// property map inline.
		Property responseSchema = SwaggerPathHelper.createSchemaRef(schema);
		exampleResponse.setDescription(description + RESPONSE);
		exampleResponse.setSchema(responseSchema);
		return exampleResponse;
	}

	/**
	 * Creates the path.
	 *
	 * @param r
	 *            the r
	 * @param definitions
	 *            the definitions
	 * @return the path
	 */
	public static Path createPath(Resource r, com.fendenor.irf.inventory.model.Path p, Map<String, Model> definitions) {
		// The resource key both selects the enquiry metadata and prefixes the response definition
		// id, as in key + "_Response".
		String id = r.getKey();
		String url = p.getUrl();

		// create request context for given company id
		RequestContext requestContext = new RequestContext();
		requestContext.setCompanyId(p.getCompanyId());
	
		EnquiryModel enquiryModel = ModelFactory.getInstance().getQueryMetaData(
				id, requestContext);
		// The domain is the second element of the split, e.g. "/holdings/accounts/{accountId}"
		// splits to "", "holdings", "accounts", "{accountId}", giving "holdings"; a URL without a
		// leading slash would yield its second segment instead.
		String domain = url.split("/")[1];
		Path path = new Path();
		Operation op = new Operation();
		op.setOperationId(p.getOperationId());

		List<String> produces = new ArrayList<String>();
		produces.add("application/json");
		op.setProduces(produces);
		op.setSummary(p.getSummary());
		op.setDescription(p.getDescription());

		// Deprecation is set only when the property exists; its value must be a String and only
		// the exact text "true" marks it deprecated.
		if (null != p.getProperties() && p.getProperties().containsKey("deprecated")) {
			op.setDeprecated(((String) p.getProperties().get("deprecated")).equals("true"));
		}

		List<String> tags = new ArrayList<String>();
		if (null != p.getTags() && p.getTags().length > 0) {
			tags = Arrays.asList(p.getTags());
		}
		op.setTags(tags);

		path.setGet(op);
		String definitionName = SwaggerPathHelper.getDefIdentifier(p
				.getOperationId());
		List<String> args = URLHelper.parseURLArguments(url);
		// Placeholders of letters, digits and hyphens are removed before splitting, e.g.
		// "/holdings/accounts/{accountId}/balances" becomes "", "holdings", "accounts", "",
		// "balances".
		List<String> urlResourceStackList = Arrays.asList(url.replaceAll("\\{[A-Za-z0-9-]+\\}","").split("/"));

		Stack<String> urlResourceStack = new Stack<String>();
		// Pushing from the last segment back leaves the first literal segment on top ("holdings",
		// then "accounts", then "balances"); empty pieces are skipped.
		for (int i = urlResourceStackList.size()-1; i >= 0 ; i--) {
			if (urlResourceStackList.get(i) != null && !urlResourceStackList.get(i).isEmpty())
				urlResourceStack.push(urlResourceStackList.get(i));
		}
		// Each URL argument becomes a path parameter; with no matching selection it stays an
		// untyped-format string without a description.
		if (args != null && !args.isEmpty()) {
			for (String arg : args) {
				PathParameter pp = new PathParameter();
				String baseType = "string";
				String format = null;

				// Every selection is checked, so when several share the argument's name the last
				// match sets the final type, format and description.
				for (QuerySelection qs : r.getSelections()) {
					String param = qs.getParam();
					if (param != null) {
						if (param.equals(arg)) {
							VocabularyEntry entry = VocabularyLoader.getInstance().search("retail", qs.getParam());
							if (entry != null) {
								// A context-dependent description tree for the parameter takes
								// precedence over the entry's domain-specific and general texts.
								if (VocabularyLoader.getInstance().getDescriptions().containsKey(qs.getParam())){
									Stack<String> descriptionStack = new Stack<String>();
									List<String> urlArr = Arrays.asList(url.split("/"));
									// Collects the literal segments before this placeholder,
									// nearest first, so the URL's first segment ends on top; e.g.
									// for "/holdings/accounts/{accountId}" the stack is "holdings"
									// over "accounts". If the placeholder is absent, indexOf gives
									// -1 and the stack stays empty.
									int index = urlArr.indexOf("{"+qs.getParam()+"}");
									for (int i = index-1; i >= 0; i--) {
										if (!urlArr.get(i).contains("{") && !urlArr.get(i).isEmpty())
											descriptionStack.push(urlArr.get(i));
									}
									pp.setDescription(VocabularyLoader.getInstance().getDescriptions().get(qs.getParam()).findDescription((Stack<String>) descriptionStack.clone(), new Stack<String>()));
								}
								else {
									// A domain-specific description is used only when the map has
									// an entry for this URL's domain; otherwise the general
									// description applies.
									if (entry.getDomainSpecificDescriptions() != null && entry.getDomainSpecificDescriptions().keySet().size() > 0) {
										if (entry.getDomainSpecificDescriptions().containsKey(domain)) {
											String desc = entry
													.getDomainSpecificDescriptions()
													.get(domain);
											pp.setDescription(desc);
										} else {
											pp.setDescription(entry
													.getDescription());
										}
									} else {
										pp.setDescription(entry.getDescription());
									}
								}
							} else if (qs.getDescription() != null && !qs.getDescription().isEmpty()) { 
								pp.setDescription(qs.getDescription());
							}

							// Maps inventory types to Swagger types: date and timestamp become
							// strings with a format, amount and numeric become number, integer
							// gets int32, anything unlisted becomes string.
							baseType = qs.getType();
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
				}
				// Format is set only for the date, timestamp and integer cases.
				pp.setType(baseType);

				if (format != null) {
					pp.setFormat(format);

				}
				pp.setName(arg);
				op.getParameters().add(pp);
			}
		}

		String[] allowed = new String[] { "string", "number", "integer", "boolean", "array", "file" };
		List<String> allowedList = new ArrayList<String>();
		for (String a : allowed) {
			allowedList.add(a);
		}

		// Selections whose names are not URL arguments become query parameters, in selection
		// order, after all path parameters.
		for (QuerySelection qs : r.getSelections()) {
			String param = qs.getParam();
			if (param != null && !param.isEmpty()) {
				if (!args.contains(param)) {
					QueryParameter qp = createQueryParameter(qs, allowedList, domain, urlResourceStack);
					op.getParameters().add(qp);
				}
			}
		}
		
		// The paging parameters follow the resource's own selections and are skipped only when a
		// URL argument has the same name.
		List<QuerySelection> standardParameters = getStandardQueryParameters();
		for (QuerySelection qs : standardParameters) {
			
			String param = qs.getParam();
			if (param != null && !param.isEmpty()) {
				if ( !args.contains(param)) {
					QueryParameter qp = createQueryParameter(qs, allowedList, domain, urlResourceStack);
					op.getParameters().add(qp);
				}
			}
			
		}
		
		// Common headers go on every operation; the enquiry-specific ones are added only for Query
		// resources.
		SwaggerPathHelper.createHeaderParameter(op);
		if (r.getResourceType() == Resource.ResourceType.Query)
			SwaggerPathHelper.createEnquirySpecficHeaderParameter(op);

		// The definition identifier derived from the operation id serves as both the response
		// description and the model name prefix.
		Response exampleResponse = createEnquiryResponseSpec(enquiryModel,
				definitionName, definitions, id, domain, urlResourceStack);

		// A LinkedHashMap keeps "200" first; the error codes follow in the HashMap's iteration
		// order, which is not fixed.
		op.setResponses(new LinkedHashMap<>());
		op.getResponses().put("200", exampleResponse);

		// Each value is a two-element array handed to createErrorSpec; "default" gets two empty
		// strings.
		Map<String, String[]> errorList = new HashMap<>();
		errorList.put("400", new String[] { "Business", "for bad requests" });
		errorList.put("500", new String[] { "System", "caused by server" });
		errorList.put("default", new String[] { "", "" });

		for (Map.Entry<String, String[]> err : errorList.entrySet()) {
			Response errorResponse = SwaggerPathHelper.createErrorSpec(definitions, err.getValue());
			op.getResponses().put(err.getKey(), errorResponse);
		}
		return path;

	}

	/**
	 * Creates the query property map.
	 * 
	 * @param em
	 *            the EnquiryModel
	 * @param domain
	 * 			  the Domain name used to get description
	 * @return the properties create from list of columns
	 */
	private static Map<String, Property> createQueryPropertyMap(EnquiryModel em, String domain, Stack<String> urlResourceStack) {
		// map holds the properties of one body row, and mainMap holds the top-level "body" and
		// "data" entries.
		Map<String, Property> map = new LinkedHashMap<>();
		Map<String, Property> mainMap = new LinkedHashMap<>();
		  ArrayProperty arrayProperty = new ArrayProperty();
		// A null enquiry model still yields a valid schema: one row object with a single string
		// "placeholder" property.
		if (em == null) {

			StringProperty p = new StringProperty();
			map.put("placeholder", p);
			ObjectProperty objectProperty = new ObjectProperty();
			objectProperty.setProperties(map);
			arrayProperty.setItems(objectProperty);
			mainMap.put("body", arrayProperty);
		} else {

			List<ColumnModel> sortedList = em.getColumns();

			map = createMapFromColumns(sortedList, domain, urlResourceStack);

			// Header columns come first and footer columns after them in one list, which becomes a
			// single "data" object rather than an array.
			if (!em.getFooterColumns().isEmpty() || !em.getHeaderColumns().isEmpty()) {
				List<ColumnModel> listFinal = new ArrayList<>();
				if (!em.getHeaderColumns().isEmpty()) {
					listFinal.addAll(em.getHeaderColumns());
				}
				if (!em.getFooterColumns().isEmpty()) {
					listFinal.addAll(em.getFooterColumns());
				}
				Map<String, Property> datamap = createMapFromColumns(listFinal, domain, urlResourceStack);

				ObjectProperty dataObjectProperty = new ObjectProperty();
				dataObjectProperty.setProperties(datamap);

				mainMap.put("data", dataObjectProperty);

			}

		}

		// This runs in both branches; for a null model it rebuilds "body" from the same
		// placeholder map, so the result matches the earlier put.
		ObjectProperty objectProperty = new ObjectProperty();
		objectProperty.setProperties(map);
		arrayProperty.setItems(objectProperty);
		mainMap.put("body", arrayProperty);

		return mainMap;
	}

	/**
	 * Creates the map from columns.
	 *
	 * @param columns
	 *            the columns
	 * @return the map
	 */
	private static Map<String, Property> createMapFromColumns(List<ColumnModel> columns, String domain, Stack<String> urlResourceStack) {

		Map<String, Property> map = new LinkedHashMap<String, Property>();
		Map<String, List<ColumnModel>> groups = new LinkedHashMap<String, List<ColumnModel>>();
		Map<String, List<ColumnModel>> subGroups = new LinkedHashMap<String, List<ColumnModel>>();
		boolean keyPresent = false;
		// Sorts the passed list in place by ColumnModel's natural order, which sets the order the
		// LinkedHashMaps keep.
		Collections.sort(columns);
		// keyPresent is true when any column's groupBy is exactly "key" or "record"; it decides
		// whether grouped columns are emitted plainly or each wrapped as an array.
		for (ColumnModel keyColumn : columns) {
			if (null != keyColumn.getGroupBy() && !keyColumn.getGroupBy().isEmpty()) {
				if (keyColumn.getGroupBy().matches("key|record")) {
					keyPresent = true;
					break;
				}
			}
		}

		for (ColumnModel cm : columns) {
			// Only this grouping pass skips columns with an empty column number; the final
			// top-level loop does not.
			if (cm.getColumnNumber().isEmpty()) {
				continue;
			} 
			Property duplicateColumn = map.get(cm.getLabel());
			
			if (duplicateColumn != null) {
				continue;
			}
			
			if (null != cm.getGroupBy()) {
				if (!cm.getGroupBy().isEmpty()) {
					
					// Columns grouped by "key" or "record" are never placed in a group.
					if (!cm.getGroupBy().matches("key|record")) {
						if (!cm.getSubGroupBy().isEmpty() && null != cm.getSubGroupBy()) {
							// The subgroup key joins group and subgroup with a space, e.g.
							// "Orders" and "Lines" give "Orders Lines"; the group is registered
							// too, so it is emitted even when all its columns are in subgroups.
							String subgroup = cm.getGroupBy() + " " + cm.getSubGroupBy();
							if (subGroups.get(subgroup) == null) {
								subGroups.put(subgroup, new ArrayList<ColumnModel>());
							}
							if (groups.get(cm.getGroupBy()) == null) {
								groups.put(cm.getGroupBy(), new ArrayList<ColumnModel>());
							}

							subGroups.get(subgroup).add(cm);

						} else {
							if (groups.get(cm.getGroupBy()) == null) {
								groups.put(cm.getGroupBy(), new ArrayList<ColumnModel>());
							}
							groups.get(cm.getGroupBy()).add(cm);
						}
					}
				}
			}

		}

		// Each group becomes an array property named after the group, whose item object holds its
		// columns and any subgroup arrays.
		Iterator<Map.Entry<String, List<ColumnModel>>> it = groups.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, List<ColumnModel>> entry = it.next();
			ArrayProperty ap = new ArrayProperty();
			ap.setName(entry.getKey());
			VocabularyEntry vocab = VocabularyLoader.getInstance().search("retail", ap.getName());
			if (vocab != null) {
				ap.setDescription(vocab.getDescription());
			}
			Property p = new ObjectProperty();
			ObjectProperty items = new ObjectProperty();
			Map<String, Property> props2 = new LinkedHashMap<String, Property>();

			for (ColumnModel cm : entry.getValue()) {
				p = SwaggerPathHelper.createProperty(cm.getDataType().toLowerCase(), cm.getLength(),
						cm.getLabel(), domain, urlResourceStack);
				// Without a key column, each direct group column becomes an array whose item
				// object carries the column's type and whose description comes from the column
				// property.
				if (!keyPresent && (cm.getSubGroupBy().isEmpty() || cm.getSubGroupBy() == null))  { // key is not present
					ArrayProperty arp = new ArrayProperty();
					arp.setName(cm.getLabel());
					ObjectProperty prp = new ObjectProperty();
					prp.setType(p.getType());
					arp.setItems(prp);
					arp.setDescription(p.getDescription());
					props2.put(arp.getName(), arp);
				} else {
					if (p != null) {
						props2.put(p.getName(), p);
					}
				}

			}
			List<String> subGroupList = new ArrayList<String>();
			boolean hasSubGroups = false;
			//create the sub group objects
			Set<String> subGroupKeyList = subGroups.keySet();
			// Subgroups belong to this group when the first space-separated word of their key
			// equals the group name, ignoring case.
			for (String s : subGroupKeyList) {
				String[] groupKey = s.split(" ");
				String groupName = groupKey[0];
				if (groupName.equalsIgnoreCase(entry.getKey())) {
					subGroupList.add(s);
					hasSubGroups = true;
				}
			}
			if (hasSubGroups) {
				for (String subGrouper : subGroupList) {
					List<ColumnModel> sv = subGroups.get(subGrouper);
					if (sv != null) {
						ObjectProperty items3 = new ObjectProperty();
						Map<String, Property> props3 = new LinkedHashMap<String, Property>();

						for (ColumnModel cm : sv) {
							Property p1 = SwaggerPathHelper.createProperty(cm.getDataType()
									.toLowerCase(), cm.getLength(), cm.getLabel(), domain, urlResourceStack);
							if (!keyPresent) { // key is not present
								ArrayProperty arp = new ArrayProperty();
								arp.setName(cm.getLabel());
								ObjectProperty prp = new ObjectProperty();
								prp.setType(p1.getType());
								arp.setItems(prp);
								arp.setDescription(p1.getDescription());
								props3.put(arp.getName(), arp);

							} else {
								if (p1 != null) {
									props3.put(p1.getName(), p1);
								}
							}

						}
						// assign subgroup items props3

						String subGroupKey = subGrouper.split(" ")[1];
						// The subgroup name is the second space-separated word of the key.
						items3.setProperties(props3);
						ArrayProperty subs = new ArrayProperty();
						subs.setName(subGroupKey);
						VocabularyEntry vocab2 = VocabularyLoader.getInstance().search("retail", subs.getName());
						if (vocab2 != null) {
							if (vocab2.getDomainSpecificDescriptions() != null && vocab2.getDomainSpecificDescriptions().keySet().size() > 0) {
								if (vocab2.getDomainSpecificDescriptions().containsKey(domain)) {
									String desc2 = vocab2.getDomainSpecificDescriptions().get(domain);
									subs.setDescription(desc2);
								} else {
									subs.setDescription(vocab2.getDescription());
								}
							} else {
								subs.setDescription(vocab2.getDescription()); 
							}
						}
						subs.setItems(items3);
						// The subgroup array sits inside the group's item properties under the
						// subgroup name, replacing any column already stored under that name.
						props2.put(subGroupKey, subs);
					}
				}
			}
			items.setProperties(props2);
			ap.setItems(items);
			map.put(ap.getName(), ap);

		}

		// Top-level properties come from columns whose isInGroup flag is false, independent of the
		// groupBy checks above; a later column with the same name replaces an earlier one.
		for (ColumnModel cm : columns) {
			if (!cm.isInGroup()) {
				Property p = SwaggerPathHelper.createProperty(cm.getDataType()
						.toLowerCase(), cm.getLength(), cm.getLabel(), domain, urlResourceStack);
				if (p != null) {
					map.put(p.getName(), p);
				}
			}
		}
		return map;
	}


	/**
	 * Get the Standard Swagger parameters 
	 *
	 * @return the list of selectiosn 
	 */
	private static List<QuerySelection> getStandardQueryParameters() {

		// A new list on each call: page size, page start and page token, in that order.
		List<QuerySelection> list = new ArrayList<QuerySelection>();
		QuerySelection pageSize = new QuerySelection();
		pageSize.setParam("page_size");
		pageSize.setType("integer");
		pageSize.setDescription("The total number of records per page");
		list.add(pageSize);

		QuerySelection pageNumber = new QuerySelection();
		pageNumber.setParam("page_start");
		pageNumber.setType("integer");
		pageNumber.setDescription("The record from which the response should be displayed");
		list.add(pageNumber);

		QuerySelection tokenNumber = new QuerySelection();
		tokenNumber.setParam("page_token");
		tokenNumber.setType("string");
		tokenNumber.setDescription("Unique id expected to get as part of response from Transact on every enquiry request.");
		list.add(tokenNumber);

		return list;

	}
	/**
	 * Create QueryParameter from a querySelection object
	 *
	 * @param qs
	 *            the qs
	 * @param allowedList
	 *            the allowed list
	 * @return the query parameter
	 */
	private static QueryParameter createQueryParameter(QuerySelection qs, List<String> allowedList, String domain, Stack<String> urlResourceStack) {
		QueryParameter qp = new QueryParameter();
		// Description order: domain-specific text for this domain, then the context description
		// tree, then the general entry text; without a vocabulary entry, the selection's own
		// description.
		VocabularyEntry entry = VocabularyLoader.getInstance().search("retail", qs.getParam());
		String description = "";

		if (entry != null) {

			if (entry.getDomainSpecificDescriptions() != null && entry.getDomainSpecificDescriptions().keySet().size() > 0
					&& entry.getDomainSpecificDescriptions().containsKey(domain)) {
				description = entry.getDomainSpecificDescriptions().get(domain);
			} else if (VocabularyLoader.getInstance().getDescriptions().containsKey(qs.getParam())) {
				// Unlike path parameters, the tree gets the stack of the whole URL's literal
				// segments; a copy is passed so the shared stack stays as built for later
				// parameters and properties.
				description = VocabularyLoader.getInstance().getDescriptions().get(qs.getParam()).findDescription((Stack<String>) urlResourceStack.clone(), new Stack<String>());
			} else {
				description = entry.getDescription();
			}
		} else {
			description = qs.getDescription();
		}

		// Same type mapping as for path parameters, with "number" also accepted as number.
		String baseType = qs.getType();
		String format = null;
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
		case "number":
			baseType = "number";
			break;
		case "boolean":
			baseType = "boolean";
			break;
		case "integer":
			baseType = "integer";
			format = "int32";
			break;
		default:
			baseType = "string";
			break;
		}
		if (format != null) {
			qp.setFormat(format);
		}
		qp.setType(baseType);
		qp.setName(qs.getParam());
		// Whether the parameter is required comes straight from the selection.
		qp.setRequired(qs.isRequiredSelection());
		qp.setDescription(description);
		return qp;
	}
}
