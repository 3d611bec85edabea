/*
 * Builds activity and arrangement metadata on top of RouteInvoker, while leaving screen and query
 * lookups to subclasses. Activity requests are checked, turned into a product group through
 * Product when needed, and handed to ActivityAPIIntrospector; a JSON variant rebuilds the same
 * results from a response body. Screen ids for arrangement applications are found by probing
 * getScreenMetaData with fixed suffixes, and are cached per instance. Fixed VersionModel layouts
 * are built in code for arrangement activity, evidence and questionnaire records. The artefact
 * source is held in a static field, so every instance shares one adapter.
 */
package com.fendenor.irf.model.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.ofs.aa.model.ActivityAPIIntrospector;
import com.fendenor.irf.ofs.aa.model.IRecordHelper;
import com.fendenor.irf.ofs.aa.model.Product;
import com.fendenor.irf.ofs.aa.model.ProductGroupActivityResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class T24Model extends RouteInvoker implements IT24Model {
	/**
	 * Static, so setSource on any instance replaces the adapter seen by all of them, including the
	 * lazy lookup in T24ModelOffline.
	 */
	private static ISourceAdapter source;
	/**
	 * Filled by calling the abstract getLogger during construction, before subclass fields are
	 * initialised, so an implementation of getLogger cannot rely on its own instance fields here.
	 */
	private final Logger logger = getLogger();
	/**
	 * Maps an application name to its resolved screen id; a key with a null value records that no
	 * suffix matched, so the lookup is not repeated.
	 */
	private Map<String, String> propertyClassResponseScreens = new HashMap<String, String>();

	abstract protected Logger getLogger();
	

	public ISourceAdapter getSource() {
		return source;
	}

	public void setSource(ISourceAdapter source) {
		T24Model.source = source;
	}

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getActivityMetaData(java.lang.String, java.lang.String, com.fendenor.irf.ofs.aa.model.IRecordHelper, java.util.Map)
	 */
	@Override
	public List<ProductGroupActivityResult> getActivityMetaData(String productId, String activity, IRecordHelper recordHelper, Map<String, Object> exchangeProperties) {
		// Defaults the action to "properties" for callers that do not choose one.
		return getActivityMetaData(productId, activity, recordHelper, "properties", exchangeProperties);
	}
	

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getActivityMetaData(java.lang.String, java.lang.String, com.fendenor.irf.ofs.aa.model.IRecordHelper, java.lang.String, java.util.Map)
	 */
	@Override
	public List<ProductGroupActivityResult> getActivityMetaData(String productId, String activity, IRecordHelper recordHelper, String action,  Map<String, Object> exchangeProperties) {
		// Empty strings are rejected like null, with IllegalArgumentException, before any record
		// lookup.
		if(productId == null || productId.isEmpty()) {
			throw new IllegalArgumentException("product must be specified");	
		}
		if(activity == null || activity.isEmpty()) {
			throw new IllegalArgumentException("activity must be specified");	
		}
		
		Product product = new Product(productId, recordHelper);
		String productGroupId = product.getProductGroup();
		
		// A product without a group gives an empty, modifiable list instead of an exception.
		if(productGroupId == null || productGroupId.isEmpty()) {
			return new ArrayList<ProductGroupActivityResult>();
		}
		
		ActivityAPIIntrospector a = new ActivityAPIIntrospector(recordHelper);
		List<ProductGroupActivityResult> list = a.introspect(productGroupId, activity, action, exchangeProperties);
		
		return list;	
	}
	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getActivityMetaDataFromProductGroup(java.lang.String, java.lang.String, com.fendenor.irf.ofs.aa.model.IRecordHelper, java.lang.String, java.util.Map)
	 */
	@Override
	public List<ProductGroupActivityResult> getActivityMetaDataFromProductGroup(String productGroupId, String activity, IRecordHelper recordHelper, String action,  Map<String, Object> exchangeProperties) {
		if(productGroupId == null || productGroupId.isEmpty()) {
			throw new IllegalArgumentException("productGroupId must be specified");	
		}
		if(activity == null || activity.isEmpty()) {
			throw new IllegalArgumentException("activity must be specified");	
		}
		
		// Unlike the product-based form, the group id is used as given, so no Product lookup
		// happens here.
		ActivityAPIIntrospector a = new ActivityAPIIntrospector(recordHelper);
		List<ProductGroupActivityResult> list = a.introspect(productGroupId, activity, action, exchangeProperties);
		
		return list;	
	}
	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getActivityMetaData(org.json.JSONObject)
	 */
	@Override
	public List<ProductGroupActivityResult> getActivityMetaData(JSONObject json) {
		// Expects json to hold a "body" array; each entry is read by Jackson into a
		// ProductGroupActivityResult, and then its screen fields are added from the raw JSON.
		List<ProductGroupActivityResult> list = new ArrayList<ProductGroupActivityResult>();
		JSONArray body = json.getJSONArray("body");
		ObjectMapper om = new ObjectMapper();
		for (int i = 0; i < body.length(); i++) {
			JSONObject item = body.getJSONObject(i);
			try {
				ProductGroupActivityResult result = om.readValue(
						item.toString(), ProductGroupActivityResult.class);
				if (result.getScreen() != null) {
					JSONObject screen = item.getJSONObject("screen");
					JSONArray fields = screen.getJSONArray("fields");
					// Only entries with a "field" key become FieldModels; groupBy is optional,
					// while label and dataType are read with getString.
					for (int j = 0; j < fields.length(); j++) {
						JSONObject field = fields.getJSONObject(j);
						if (field.has("field")) {
							FieldModel fm;
							if (field.has("groupBy")) {
								fm = new FieldModel(field.getString("field"),
										field.getString("label"),
										field.getString("dataType"),
										field.getString("groupBy"));
							} else {
								fm = new FieldModel(field.getString("field"),
										field.getString("label"),
										field.getString("dataType"));
							}
							result.getScreen().addField(fm);
						}
					}

				}
				// Results without a screen, or whose screen has no fields, are dropped, so the
				// returned list holds only results that carry at least one field.
				if (result.getScreen() != null
						&& result.getScreen().getFields().size() > 0) {
					list.add(result);
				} 
			} catch (IOException e) {
				// An entry Jackson cannot read is logged with code 5008 and skipped, and the later
				// entries are still processed.
				logger.error(5008, e.getMessage(), e);
			}
		}

		return list;
	}
	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getScreenIdForArrangementApplication(java.lang.String)
	 */
	@Override
	public String getScreenIdForArrangementApplication(String application) {
		// A null context is passed on; how it is used depends on the subclass's getScreenMetaData.
		return getScreenIdForArrangementApplication(application, null);
	}
	

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getScreenIdForArrangementApplication(java.lang.String, com.fendenor.irf.model.RequestContext)
	 */
	@Override
	public String getScreenIdForArrangementApplication(String application, RequestContext requestContext) {
		String versionId = propertyClassResponseScreens.get(application);	
		if (versionId != null) {
			return versionId;
		}
		// containsKey is needed because get also returns null for a cached miss.
		if (propertyClassResponseScreens.containsKey(application)) {
			// This propertyRespClass was previously found to map "null"
			// version
			return null;
		}
		// Suffixes are tried in this order and the first with metadata wins; for application "X"
		// the ids tried are "X,AA", then "X,AA.SIMPLE", then "X,TC".
		String[] versions = { "AA", "AA.SIMPLE", "TC" };
		for (String version : versions) {
			versionId = application + "," + version;
			VersionModel vm = getScreenMetaData(versionId, requestContext);
			if (vm != null) {
				propertyClassResponseScreens.put(application, versionId);
				return versionId;
			}
		}
		// Because the miss is cached, a screen added later is not found by this instance.
		propertyClassResponseScreens.put(application, null);
		return null;
	}

	/**
	 * Built once by the no-argument builder and then returned to every later caller, so changes
	 * one caller makes to it are seen by all.
	 */
	private VersionModel versionModelForArrangementActivity = null;

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#createArrangementActivityMetaData()
	 */
	@Override
	public VersionModel createArrangementActivityMetaData() {
		if (versionModelForArrangementActivity != null) {
			return versionModelForArrangementActivity;
		}
		// Each field takes a source name, a property name, a data type and a group; CUSTOMER and
		// CUSTOMER.ROLE share the "parties" group, while the other fields pass an empty group.
		VersionModel vm = new VersionModel();
		vm.setId("AA.ARRANGEMENT.ACTIVITY");
		vm.addField(new FieldModel("ARRANGEMENT", "arrangementId", "String", ""));
		vm.addField(new FieldModel("ACTIVITY", "activityId", "String", ""));
		vm.addField(new FieldModel("EFFECTIVE.DATE", "effectiveDate", "Date", ""));
		vm.addField(new FieldModel("CUSTOMER", "partyId", "String", "parties"));
		vm.addField(new FieldModel("CUSTOMER.ROLE", "partyRole", "String", "parties"));
		vm.addField(new FieldModel("PRODUCT", "productId", "String", ""));
		vm.addField(new FieldModel("CURRENCY", "currencyId", "String", ""));
		vm.addField(new FieldModel("SIM.RUN.REF", "simulationId", "String", ""));
		versionModelForArrangementActivity = vm;
		return vm;
	}
	
	@Override
	public String getProductGroupFromProduct(String productId, IRecordHelper recordHelper) {
		// Returns whatever Product reports, including null or empty, without the checks that
		// getActivityMetaData applies.
		Product product = new Product(productId, recordHelper);
		return product.getProductGroup();
	}

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#createArrangementActivityMetaData(java.lang.String)
	 */
	@Override
	public VersionModel createArrangementActivityMetaData(String id) {
		// Unlike the no-argument form, this builds a new model on every call and uses the caller's
		// id.
		VersionModel vm = new VersionModel();
		vm.setId(id);

		vm.addField(new FieldModel("ACTIVITY", "activityId", "String", ""));
		vm.addField(new FieldModel("EFFECTIVE.DATE", "effectiveDate", "Date", ""));
		vm.addField(new FieldModel("CURRENCY", "currencyId", "String", ""));
		vm.addField(new FieldModel("CUSTOMER", "customerId", "String", "customers"));
		vm.addField(new FieldModel("CUSTOMER.NAME", "customerName", "String", "customers"));
		vm.addField(new FieldModel("CUSTOMER.ROLE", "customerRole", "String", "customers"));
		vm.addField(new FieldModel("PRODUCT", "productId", "String", ""));
		vm.addField(new FieldModel("PRODUCT.NAME", "productName", "String", ""));
		vm.addField(new FieldModel("PRODUCT.GROUP", "productGroupId", "String", ""));
		vm.addField(new FieldModel("PRODUCT.GROUP.NAME", "productGroupName", "String", ""));
		vm.addField(new FieldModel("PRODUCT.LINE", "productLineId", "String", ""));
		vm.addField(new FieldModel("PRODUCT.LINE.NAME", "productLineName", "String", ""));
		vm.addField(new FieldModel("REMARKS", "subArrangementName", "String", ""));
		vm.addField(new FieldModel("ARR.STATUS", "arrangementStatus", "String", ""));
		vm.addField(new FieldModel("MASTER.ARRANGEMENT", "masterArrangementId", "String", ""));
		vm.addField(new FieldModel("SUB.ARRANGEMENT", "subArrangementId", "String", "subArrangements subArrangement"));
		return vm;
	}

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#createEvidenceMetaData(java.lang.String)
	 */
	@Override
	public VersionModel createEvidenceMetaData(String id) {
		// Three-argument FieldModels carry no group, as in the JSON parser when groupBy is absent;
		// the two linked application fields share "linkedApplications", and only SIGNATURE.DATE
		// has a data type.
		VersionModel vm = new VersionModel();
		vm.setId(id);
		vm.addField(new FieldModel("CUSTOMER", "customerId", ""));
		vm.addField(new FieldModel("LINKED.APPL", "applicationType", "", "linkedApplications"));
		vm.addField(new FieldModel("LINKED.APPL.ID", "applicationId", "", "linkedApplications"));
		vm.addField(new FieldModel("SIGNATURE.DATE", "signatureDate", "DATE"));
		vm.addField(new FieldModel("SOFT.LINK", "softLinkId", "", "softLinkIds"));
		return vm;
	}

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#createQuestionnaireMetaData(java.lang.String)
	 */
	@Override
	public VersionModel createQuestionnaireMetaData(String id) {
		// Each call returns a new model with three fields that have no group and empty data types.
		VersionModel vm = new VersionModel();
		vm.setId(id);
		vm.addField(new FieldModel("CUSTOMER", "customerId", ""));
		vm.addField(new FieldModel("PURPOSE", "purposeId", ""));
		vm.addField(new FieldModel("APPLICATION", "applicationId", ""));
		return vm;
		}

}
