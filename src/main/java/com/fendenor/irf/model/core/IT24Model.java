/*
 * Declares the metadata lookups that turn screen, query and activity definitions into
 * VersionModel, EnquiryModel, ProductGroupActivityResult and JsonNode forms. T24Model implements
 * the activity, arrangement, evidence and questionnaire builders. It leaves the screen, query and
 * artefact lookups to subclasses such as T24ModelOffline, which reads them from files. Most
 * lookups come in pairs, one taking extra request context or incoming headers; the offline
 * implementation forwards these to the plain form and ignores the extra argument.
 */
package com.fendenor.irf.model.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.ofs.aa.model.IRecordHelper;
import com.fendenor.irf.ofs.aa.model.ProductGroupActivityResult;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IT24Model {
	public abstract EnquiryModel getQueryMetaData(String queryId);

	public abstract VersionModel getScreenMetaData(String screenId);

	/**
	 * Resolves the product's group first and returns the activity results for that group; this
	 * form uses the action "properties", while the overload with an action argument lets the
	 * caller choose.
	 */
	public abstract List<ProductGroupActivityResult> getActivityMetaData(
			String productId, String activity, IRecordHelper recordHelper,
			Map<String, Object> exchangeProperties);

	/**
	 * Builds activity results from an already fetched JSON response whose "body" array holds one
	 * entry per result.
	 */
	public abstract List<ProductGroupActivityResult> getActivityMetaData(
			JSONObject json);

	/**
	 * Returns the first screen id of the form "application,suffix" that has metadata, or null;
	 * results are cached per application.
	 */
	public abstract String getScreenIdForArrangementApplication(String application);

	public abstract String getScreenIdForArrangementApplication(String application,
			RequestContext requestContext);

	public abstract VersionModel createArrangementActivityMetaData();

	public abstract VersionModel createArrangementActivityMetaData(String id);

	public abstract VersionModel createEvidenceMetaData(String id);

	public abstract VersionModel createQuestionnaireMetaData(String id);

	public abstract JsonNode getSelectionArtefacts(String enquiryPath)
			throws Exception;

	public abstract JsonNode getSelectionArtefacts(String enquiryPath,
			Map<String, Object> inComingHeaders) throws Exception;

	public abstract JsonNode getGenericSelectionArtefacts(String enquiryPath)
			throws Exception;

	public abstract JsonNode getGenericSelectionArtefacts(String enquiryPath,
			Map<String, Object> inComingHeaders) throws Exception;

	public abstract JsonNode getArtefactList(String fileExtension,
			Map<String, Object> inComingHeaders) throws Exception;

	/**
	 * Works like getActivityMetaData but starts from a known product group, so no product lookup
	 * is needed.
	 */
	public abstract List<ProductGroupActivityResult> getActivityMetaDataFromProductGroup(
			String productGroupId, String activity, IRecordHelper recordHelper,
			String action, Map<String, Object> exchangeProperties);

	public abstract List<ProductGroupActivityResult> getActivityMetaData(
			String productId, String activity, IRecordHelper recordHelper,
			String action, Map<String, Object> exchangeProperties);

	public abstract VersionModel getScreenMetaData(String screenId, RequestContext reqContext);

	public abstract EnquiryModel getQueryMetaData(String queryId,
			RequestContext reqContext);

	public abstract JsonNode getFieldArtefacts(String version) throws Exception;

	public abstract JsonNode getFieldArtefacts(String version,
			Map<String, Object> inComingHeaders) throws Exception;

	public abstract JsonNode getGenericFieldArtefacts(String version)
			throws Exception;

	public abstract JsonNode getGenericFieldArtefacts(String version,
			Map<String, Object> inComingHeaders) throws Exception;

	public abstract String getProductGroupFromProduct(String productId, IRecordHelper recordHelper);

}
