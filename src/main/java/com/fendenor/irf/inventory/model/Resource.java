/*
 * Describes one inventory resource by ResourceType and key, together with its product, product
 * group, product line, activity and role, its query selections and fields, its request and
 * response payload versions and their ids, and flags for simulation, consent, mapping removal and
 * dynamic routes. Jackson omits null properties, and the selection and field lists are also left
 * out when empty; resourceType and key are XML attributes and each selection is a repeated
 * "selection" element. Every list starts as an empty ArrayList, so getters return a list rather
 * than null until a setter replaces it.
 */
package com.fendenor.irf.inventory.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fendenor.irf.inventory.screen.VersionModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Resource {
	
	/**
	 * Kinds of resource; the constant name is what toString prints before the key.
	 */
	public enum ResourceType {
		Query,
		Screen,
		Activity,
		Origination,
		Provider,
		InsightQuery,
		NeedsAnalysis,
		Evidence,
		Microservice,
		Published
	}

	private ResourceType resourceType;
	private String	key;
	/**
	 * NON_EMPTY here is stricter than the class-level NON_NULL, so an empty selection list is left
	 * out of JSON as well.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	private List<QuerySelection> selections = new ArrayList<QuerySelection>();
	private String product;
	private String productGroup;
	private String productLine;
	private String activity;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String actualActivity;
	public String getActualActivity() {
		return actualActivity;
	}

	public void setActualActivity(String actualActivity) {
		this.actualActivity = actualActivity;
	}

	private String role;
	public Path.MethodType getMethod() {
		return method;
	}

	public void setMethod(Path.MethodType method) {
		this.method = method;
	}

	private List<VersionModel> requestPayload = new ArrayList<VersionModel>();
	private List<VersionModel> responsePayload = new ArrayList<VersionModel>();
    /**
     * These flags default to false and change only through their setters.
     */
    private boolean simulation = false;
    private boolean consentManaged = false;
    private String activityVersion;
    /**
     * Unlike the other flags, its accessor is named get rather than is; Jackson still maps it to
     * the property productResponseSameAsRequest.
     */
    private boolean productResponseSameAsRequest; 
    private String routeId;
    private String providerOperationId;
    /**
     * When null, Jackson drops it; when present, Condition's own NON_EMPTY rule leaves out its
     * empty strings.
     */
    private Condition condition;
    //optional attribute to remove mapping.
    private boolean removeMapping=false;
    private Path.MethodType method;
    private boolean createDynamicRoute;
    
    public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@XmlAttribute
	public ResourceType getResourceType() {
		return resourceType;
	}
	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}
	
	@XmlAttribute
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Returns the live list, so callers adding to it change this resource; in XML each entry
	 * becomes a "selection" element.
	 */
	@XmlElement(name="selection")
	public List<QuerySelection> getSelections() {
		return selections;
	}
	public void setSelections(List<QuerySelection> selections) {
		this.selections = selections;
	}
	/**
	 * Formats as type name and key, for example Query:ACCOUNTS for a Query resource with key
	 * ACCOUNTS.
	 */
	@Override
	public String toString() {
		return resourceType.toString() + ":" + key;
	}

	public String getProduct() {
		return product;
	}
	public void setProduct(String product) {
		this.product = product;
	}
	public String getActivity() {
		return activity;
	}
	public void setActivity(String activity) {
		this.activity = activity;
	}
	
	public String getProductGroup() {
		return productGroup;
	}
	public void setProductGroup(String productGroup) {
		this.productGroup = productGroup;
	}
	
	public String getProductLine() {
		return productLine;
	}
	public void setProductLine(String productLine) {
		this.productLine = productLine;
	}
	/**
	 * Field list, also omitted from JSON when empty; getFields returns the live list.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	private List<Field> fields = new ArrayList<Field>();

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public List<VersionModel> getRequestPayload() {
		return requestPayload;
	}

	public void setRequestPayload(List<VersionModel> requestPayload) {
		this.requestPayload = requestPayload;
	}

	public List<VersionModel> getResponsePayload() {
		return responsePayload;
	}

	public void setResponsePayload(List<VersionModel> responsePayload) {
		this.responsePayload = responsePayload;
	}
	
	public boolean isSimulation() {
		return simulation;
	}
	
	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public boolean isRemoveMapping() {
		return removeMapping;
	}

	public void setRemoveMapping(boolean removeMapping) {
		this.removeMapping = removeMapping;
	}

	public void setSimulation(boolean simulation) {
		this.simulation = simulation;
	}
	
	public boolean isConsentManaged() {
		return consentManaged;
	}
	
	public void setConsentManaged(boolean consentManaged) {
		this.consentManaged = consentManaged;
	}
	
	public String getActivityVersion() {
		return activityVersion;
	}

	public void setActivityVersion(String activityVersion) {
		this.activityVersion = activityVersion;
	}

	public boolean getProductResponseSameAsRequest() {
		return productResponseSameAsRequest;
	}

	public void setProductResponseSameAsRequest(boolean productResponseSameAsRequest) {
		this.productResponseSameAsRequest = productResponseSameAsRequest;
	}
	/**
	 * Id lists kept next to the payload lists; like them they start empty, and since only NON_NULL
	 * applies they are written to JSON even when empty.
	 */
	private List<String> requestPayloadIds = new ArrayList<String>();
	private List<String> responsePayloadIds = new ArrayList<String>();

	public List<String> getRequestPayloadIds() {
		return requestPayloadIds;
	}

	public void setRequestPayloadIds(List<String> requestPayloadIds) {
		this.requestPayloadIds = requestPayloadIds;
	}

	public List<String> getResponsePayloadIds() {
		return responsePayloadIds;
	}

	public void setResponsePayloadIds(List<String> responsePayloadIds) {
		this.responsePayloadIds = responsePayloadIds;
	}

	public String getProviderOperationId() {
		return providerOperationId;
	}

	public void setProviderOperationId(String providerOperationId) {
		this.providerOperationId = providerOperationId;
	}

	public boolean isCreateDynamicRoute() {
		return createDynamicRoute;
	}

	public void setCreateDynamicRoute(boolean createDynamicRoute) {
		this.createDynamicRoute = createDynamicRoute;
	}
}
