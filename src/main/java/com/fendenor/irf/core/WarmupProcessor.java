/*
 * Preloads model metadata by scanning the route definitions of every service Camel context in the
 * Spring application context. For each route it reads set-property steps. Target-like properties
 * are collected into a deduplicated list that is loaded afterward as version or enquiry models.
 * Activity, product and version properties trigger activity and version metadata loads through
 * ModelFactory for the request's companyId. It then answers with a JSON success message carrying
 * audit timings, or with a 400 error response if any step throws. getEnquiryModel and
 * getVersionModel are separate cache-checking loaders that process does not call.
 */
package com.fendenor.irf.core;

import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.Route;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.SetPropertyDefinition;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * 
 * This is a WarmupProcessor class which is used for preparing the cache which
 * is used go the metadata of the versions and enquiries
 *
 */
public class WarmupProcessor implements Processor  {
	private ApplicationContextProvider applicationContextProvider;

	public ApplicationContextProvider getApplicationContextProvider() {
		return applicationContextProvider;
	}

	private static String ENQUIRY_CACHE_NAME = "T24ENQUIRY";
	public static final String VERSION_CACHE_NAME = "T24VERSION";

	private final Logger logger = LoggerFactory.getLogger(WarmupProcessor.class);

	public void setApplicationContextProvider(ApplicationContextProvider applicationContextProvider) {
		this.applicationContextProvider = applicationContextProvider;
	}

	@Override
	public void process(Exchange exchange) throws Exception {

		AuditData audit = new AuditData().triggerAuditEvent(AuditData.AuditEvent.REQUEST_BEGIN);
		try {
			ApplicationContext context = applicationContextProvider.getApplicationContext();
			String[] names = context.getBeanDefinitionNames();
			// companyId comes from the incoming header and scopes both the RecordHelper used for
			// activity metadata and the RequestContext used for model loads.
			String companyId = exchange.getIn().getHeader("companyId", String.class);
			List<String> modelList = new ArrayList<String>();
			RecordHelper recordHelper = new RecordHelper(companyId);
			RequestContext requestContext = new RequestContext();
			requestContext.setCompanyId(companyId);
			
			for (String name : names) {
				Object o = context.getBean(name);
				if (o instanceof CamelContext) {
					if ((name.contains(".service.") || name.contains("-service-")) && !(name.contains(".router"))) {
						CamelContext camelContext = (CamelContext) o;
						Collection<Route> routes = camelContext.getRoutes();
						for (Route route : routes) {
							// These are reset for each route, so values never carry over between
							// routes; within a route a later property of the same name overwrites
							// an earlier one.
							String t24Model = null;
							String productId = null;
							String activityId = null;
							String activityApplication = null;
							String simulation = null;
							String activityVersion=null;
							RouteDefinition rDef = route.getRouteContext().getRoute();
							for (ProcessorDefinition<?> pr : rDef.getOutputs()) {
								if (pr instanceof SetPropertyDefinition) {
									SetPropertyDefinition propertyDefinition = (SetPropertyDefinition) pr;
									// Properties named target or containing _request, _response or
									// responseScreens hold model ids and go to modelList; every
									// other name is checked against the activity-related names
									// below and otherwise ignored.
									if (!("target".equals(propertyDefinition.getPropertyName()))
											&& !(propertyDefinition.getPropertyName().contains("_request"))
											&& !(propertyDefinition.getPropertyName().contains("_response"))
											&& !(propertyDefinition.getPropertyName()
													.contains("responseScreens"))) {
										if ("activity".equals(propertyDefinition.getPropertyName())) {
											activityId = propertyDefinition.getExpression().getExpression();
										} else if ("product".equals(propertyDefinition.getPropertyName())
												&& !"header".equals(propertyDefinition.getExpression().getLanguage())) {
											productId = propertyDefinition.getExpression().getExpression();
										} else if ("activityApplication".equals(propertyDefinition.getPropertyName())) {
											activityApplication = propertyDefinition.getExpression().getExpression();
										} else if ("activityVersion".equals(propertyDefinition.getPropertyName())) {
											activityVersion = propertyDefinition.getExpression().getExpression();
										} else if ("simulation".equals(propertyDefinition.getPropertyName())) {
											simulation = propertyDefinition.getExpression().getExpression();
										}
									} else {
										t24Model = propertyDefinition.getExpression().getExpression();
										if (!modelList.contains(t24Model)) {
											modelList.add(t24Model);
										}
									}
								}

							}
							if (activityId != null && productId != null) {
								// Both activity and product are required; product expressions
								// containing $.body.product are skipped.
								if (!productId.contains("$.body.product")) {
									ModelFactory.getInstance().getActivityMetaData(productId, activityId, recordHelper,
											"default", null);
								}
							}
							if (activityVersion!=null) {
								// simulation counts only when it equals true ignoring case; the
								// version id passed to getVersionModel is built from it,
								// activityVersion and activityApplication.
								String target = CamelHelper.getActivityApplicationVersion(("true".equalsIgnoreCase(simulation)), activityVersion, activityApplication);
								ModelFactory.getVersionModel(target, requestContext);
							}
						}
					}
				}
			}

			// Gets(Caches) the EnquiryModel and VersionModel.
			if (modelList.size() > 0) {
				for (String target : modelList) {
					// Ids containing a comma are loaded as version models and all others as
					// enquiry models, so A,B is a version and A an enquiry.
					if (target.contains(",")) {
						ModelFactory.getVersionModel(target, requestContext);
					} else {
						ModelFactory.getEnquiryModel(target, requestContext);
					}
				}

			}
			// RESPONSE_END is triggered before audit.toJSON so the emitted audit covers building
			// the response.
			audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END)
					.triggerAuditEvent(AuditData.AuditEvent.RESPONSE_BEGIN);
			JSONObject response = new JSONObject();
			JSONObject bodyResponse = new JSONObject();
			bodyResponse.put("messages", "Warmup service is sucessfully completed");
			audit.triggerAuditEvent(AuditData.AuditEvent.RESPONSE_END);
			JSONObject headerResponse = new JSONObject();
			headerResponse.put("audit", audit.toJSON());
			headerResponse.put("status", "success");
			response.put("body", bodyResponse);
			response.put("header", headerResponse);

			// The response code is copied from the incoming header, whatever it held.
			exchange.getMessage().setHeader(Exchange.HTTP_RESPONSE_CODE,
					exchange.getIn().getHeader(Exchange.HTTP_RESPONSE_CODE));
			exchange.getMessage().setBody(JSONHelper.convertToJackson(response));
			exchange.getMessage().setHeader("Content-Type", "application/json");

		} catch (Exception e) {
			// Any failure, including one in the lookups above, logs only the message text and
			// produces a 400 response.
			logger.error("failed to initiate warmup service: " + e.getMessage());
			CamelResponseHelper.createErrorResponse(exchange, "failed to initiate warmup service", 400);
		}
	}

	public void getEnquiryModel(String enquiryId) {

		Cache c = Cache.getInstance();
		// Keys are model_ plus the id under the T24ENQUIRY cache; a hit returns without loading,
		// and a miss loads the metadata and stores it.
		Object o = c.get(ENQUIRY_CACHE_NAME, "model_" + enquiryId);
		if (o != null) {
			logger.debug("Getting Metadata of enquiry " + enquiryId + " from " + ENQUIRY_CACHE_NAME + " cache");
			return;
		}
		logger.debug("Getting Metadata of enquiry " + enquiryId + " from T24");
		EnquiryModel em = ModelFactory.getInstance().getQueryMetaData(enquiryId, null);
		c.put(ENQUIRY_CACHE_NAME, "model_" + enquiryId, em);
	}

	public void getVersionModel(String id) {

		Cache c = Cache.getInstance();
		// Same pattern as getEnquiryModel, under the T24VERSION cache with screen metadata.
		Object o = c.get(VERSION_CACHE_NAME, "model_" + id);
		if (o != null) {
			logger.debug("Getting Metadata of version " + id + " from " + VERSION_CACHE_NAME + " cache");
			return;
		}
		logger.debug("Getting Metadata of version " + id + " from  T24");
		VersionModel em = ModelFactory.getInstance().getScreenMetaData(id, null);
		c.put(VERSION_CACHE_NAME, "model_" + id, em);

	}

}
