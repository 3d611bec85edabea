package com.fendenor.irf.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.inventory.query.ColumnModel;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.query.SelectionModel;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.IT24Model;
import com.fendenor.irf.model.core.T24ModelOffline;
import com.fendenor.irf.model.core.T24ModelOnline;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.error.ErrorCodes;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory for generating model classes out of json objects<br/>
 * <br/>
 * 
 */
public class ModelFactory {

    private final static Logger logger = LoggerFactory.getLogger(ModelFactory.class);

    private static Object lock = new Object();

    private static final String ERROR_INVALID_BODY = "MF-001,'body' of response must be an array";
    private static final String ERROR_BODY_IS_NULL = "MF-002,'body of response must not be null";
    private static final String ERROR_BODY_IS_EMPTY = "MF-003,'body' of response must not be empty";

    private static final String T24VERSION_CACHE_NAME = "T24VERSION";
    private static final String T24ENQUIRY_CACHE_NAME = "T24ENQUIRY";

    private static JSONObject validateBody(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("Model cannot be null");
        }
        JSONObject body = null;
        try {
            body = json.getJSONObject("body");
        } catch (Exception e) {
            throw new IllegalArgumentException(ERROR_INVALID_BODY, e);
        }
        if (body == null) {
            throw new IllegalArgumentException(ERROR_BODY_IS_NULL);
        }
        if (body.length() == 0) {
            throw new IllegalArgumentException(ERROR_BODY_IS_EMPTY);
        }
        return body;
    }

    /**
     * Create an enquiry model from the json meta data of an enquiry, returning only displayed columns.
     * 
     * @param json
     *            the json representing the meta data of a T24 enquiry.
     * @return an EnquiryModel object of the JSON
     */
    public static EnquiryModel createEnquiryModel(JSONObject json) {
        return ModelFactory.createEnquiryModel(json, true);
    }

    /**
     * Create an enquiry model from the json meta data of an enquiry.
     * 
     * @param json
     *            the json representing the meta data of a T24 enquiry.
     * @param onlyDisplayColumns
     *            if the onlyDisplayColumns parameter is true, only columns shown on screen are returned back.
     * @return an EnquiryModel object of the JSON
     */
    public static EnquiryModel createEnquiryModel(JSONObject json, boolean onlyDisplayColumns) {
        EnquiryModel em = new EnquiryModel();
        ObjectMapper om = new ObjectMapper();
        JSONObject mainbody = validateBody(json);
        // Any non-blank inheritSource value enables inheritance. An absent or blank value leaves
        // the model's default.
        if (mainbody.has("inheritSource") && StringUtils.isNotBlank(mainbody.getString("inheritSource"))) {
            em.setInheritSourceEnabled(true);
        }
        // Selections are optional. A missing selectionField or selectionLabel becomes an empty
        // string through optString.
        if (mainbody.has("selections")) {
            JSONArray selectionFields = mainbody.getJSONArray("selections");
            for (int i = 0; i < selectionFields.length(); i++) {
                JSONObject selField = selectionFields.getJSONObject(i);
                SelectionModel sm = new SelectionModel();
                sm.setSelectionField(selField.optString("selectionField"));
                sm.setSelectionLabel(selField.optString("selectionLabel"));
                em.addSelection(sm);
            }
        }

        // Columns are required. Because this lookup sits outside the try, a missing or non-array
        // value surfaces as a JSONException, not an IllegalArgumentException.
        JSONArray body = mainbody.getJSONArray("columns");
        // Iterate the columns array of the main body
        for (int i = 0; i < body.length(); i++) {
            JSONObject column = body.getJSONObject(i);
            try {
                // Convert every json column object into a ColumnModel class using jackson
                ColumnModel cm = om.readValue(column.toString(), ColumnModel.class);
                // An empty label falls back to fieldName. If fieldName is absent, the lookup
                // throws and the whole model is rejected below.
                if (cm.getLabel().isEmpty()) {
                    String name = column.getString("fieldName");
                    cm.setLabel(name);
                }
                // The comments value is split on single spaces into grouping settings, and the
                // meaning depends on singleMulti.
                if (column.has("comments")) {
                    String[] parts = column.getString("comments").split(" ");
                    // Multi-value columns take "A" as groupBy only, and "A B" as groupBy plus
                    // subGroupBy. Any other part count sets nothing. singleMulti is not yet
                    // defaulted here, so an empty value falls to the single-value branch, which
                    // matches the "S" set afterwards.
                    if (cm.getSingleMulti().equals("M")) {
                        if (parts.length == 1) {
                            cm.setGroupBy(parts[0]);
                        } else if (parts.length == 2) {
                            cm.setGroupBy(parts[0]);
                            cm.setSubGroupBy(parts[1]);
                        }
                    } else {
                        // Single-value columns take two parts as group and delimiter. Four parts
                        // add the subgroup and its delimiter, e.g. "ACCOUNT , CCY -" gives group
                        // ACCOUNT by "," and subgroup CCY by "-". Any other count keeps the first
                        // part with a space delimiter.
                        if (parts.length == 2) {
                            cm.setGroupBy(parts[0]);
                            cm.setGroupDelimiter(parts[1]);
                        } else if (parts.length == 4) {
                            cm.setGroupBy(parts[0]);
                            cm.setGroupDelimiter(parts[1]);
                            cm.setSubGroupBy(parts[2]);
                            cm.setSubGroupDelimiter(parts[3]);
                        } else {
                            cm.setGroupBy(parts[0]);
                            cm.setGroupDelimiter(" ");
                        }
                    }
                }
                if (cm.getSingleMulti().isEmpty()) {
                    cm.setSingleMulti("S");
                }
                // Only an empty-string columnNumber marks a column as hidden. Hidden columns are
                // kept only when onlyDisplayColumns is false.
                if (!"".equals(cm.getColumnNumber()) || !onlyDisplayColumns) {
                    em.addColumn(cm);
                }
            } catch (Exception e) {
                // Any failing column aborts the whole enquiry model. The cause is logged here
                // because the rethrown exception carries only its message.
                logger.warn("parseColumns", e);
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        return em;
    }

    /**
     * Labels are pretty printed by default.
     */
    public static VersionModel createVersionModel(JSONObject json, RequestContext requestContext) {
        return ModelFactory.createVersionModel(json, false, requestContext);
    }

    public static VersionModel createVersionModel(JSONObject json) {
        return ModelFactory.createVersionModel(json, false, null);
    }

    /**
     * Creates a versionModel from the json screen meta data of a T24 Version, including the fields of its children.
     * 
     * @param json
     *            the json containing the screen metadata of a T24 Version
     * @param dismissPrettyPrintLabel
     *            if true, labels containing a ' ' or a '.' are not pretty printed
     * @return an object of VersionModel representing the screen meta data of a T24 Version
     */
    public static VersionModel createVersionModel(JSONObject json, boolean dismissPrettyPrintLabel,
            RequestContext requestContext) {
        if (json == null) {
            throw new IllegalArgumentException("Model cannot be null");
        }
        logger.debug(json.toString());
        // Validate that a body is present and raise an IllegalArgumentException if not
        if (!json.has("body")) {
            throw new IllegalArgumentException("'body' must be set in version model");
        }
        // body may be a single object or an array of objects, and both are normalised into one
        // array. Any other type yields an empty array and so an empty VersionModel. An array
        // element that is not an object throws.
        Object responseBody = json.get("body");
        JSONArray bodyArray = new JSONArray();

        if (responseBody instanceof JSONObject) {
            bodyArray.put(responseBody);
        }

        if (responseBody instanceof JSONArray) {
            JSONArray jsonAray = (JSONArray) responseBody;
            for (int i = 0; i < jsonAray.length(); i++) {
                bodyArray.put(jsonAray.getJSONObject(i));
            }
        }
        VersionModel vm = new VersionModel();
        for (int j = 0; j < bodyArray.length(); j++) {
            JSONObject body = bodyArray.getJSONObject(j);
            if (body == null) {
                throw new IllegalArgumentException("body cannot be null");
            }
            if (body.length() == 0) {
                throw new IllegalArgumentException("body cannot be empty");
            }
            // This must be set before processFields, which reads it to decide whether labels get
            // pretty printed.
            vm.setDismissPrettyPrintLabel(dismissPrettyPrintLabel);
            processFields(body, vm);
            // Only the fields of each child version are merged, appended after this body's own
            // fields. The child's no-input and mandatory lists are not copied. Entries with no
            // child or an empty child are skipped. Children are fetched directly, bypassing the
            // version cache.
            if (body.has("children")) {
                JSONArray children = body.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    if (children.getJSONObject(i).has("child")) {
                        if (children.getJSONObject(i).getString("child") == null
                                || children.getJSONObject(i).getString("child").isEmpty()) {
                            continue;
                        }
                        String kid = children.getJSONObject(i).getString("child");
                        VersionModel vm2 = getInstance().getScreenMetaData(kid, requestContext);
                        if (vm2 != null) {
                            for (FieldModel field : vm2.getFields()) {
                                vm.addField(field);
                            }
                        }
                    }
                }
            }
        }
        return vm;
    }

    /**
     * Fills the model from one body. A non-array section is logged and ignored, while a single
     * failing field rethrows as IllegalArgumentException and is not caught by the outer
     * JSONException handler.
     */
    private static void processFields(JSONObject body, VersionModel em) {
        ObjectMapper om = new ObjectMapper();
        if (body.has("fields")) {
            try {
                JSONArray fields = body.getJSONArray("fields");
                // Iterate the fields array of the body
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject column = fields.getJSONObject(i);
                    try {
                        // Convert every json field object into a FieldModel class using jackson
                        FieldModel cm = om.readValue(column.toString(), FieldModel.class);
                        // "*" fields, enrichment-only fields and fields without a name are not mapped
                        if ("*".equals(cm.getRawFieldName()) || "ENRICHMENT.ONLY".equals(cm.getDataType())
                                || (cm.getField() == null)) {
                            continue;
                        }
                        // if the label is empty on the json, we replace it with the original
                        // field name
                        if ((cm.getLabel() == null) || cm.getLabel().isEmpty()) {
                            // An empty label is derived from the field name.
                            cm.setLabel(URLHelper.prettyPrintT24Field(cm.getField()));
                        }
                        // unless pretty printing of the label is dismissed
                        if (!em.isDismissPrettyPrintLabel()
                                && (cm.getLabel().contains(" ") || cm.getLabel().contains("."))) {
                            // field is not easy parseable e.g. holding a . or a ' ' then try to
                            // pretty print the label
                            cm.setLabel(URLHelper.prettyPrintT24Field(cm.getLabel()));
                        }
                        // trim the label just in case someone has added some spaces after the
                        // string
                        cm.setLabel(cm.getLabel().trim());
                        // Labels are final by this point, so the mandatory pass below records the
                        // displayed label.
                        em.addField(cm);
                    } catch (Exception e) {
                        logger.warn("parseVersionColumns", e);
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            } catch (JSONException e) {
                logger.error(ErrorCodes.JSON_EXCEPTION, e.getMessage());
            }
        }
        if (body.has("noInputFields")) {
            try {
                JSONArray fields = body.getJSONArray("noInputFields");
                // Iterate the fields array of the body
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject object = fields.getJSONObject(i);
                    // Entries without a noInputField key are skipped, and names are stored as
                    // given.
                    if (object.has("noInputField")) {
                        em.addNoInputFields(object.getString("noInputField"));
                    }
                }
            } catch (JSONException e) {
                logger.error(ErrorCodes.JSON_EXCEPTION, e.getMessage());
            }
        }
        // This pass must follow field mapping because it marks fields already in the model.
        // Matching on the raw name ignores case. It also reaches fields from earlier bodies and
        // their children, but not this body's children, which are added later. A name listed twice
        // adds its label twice.
        if (body.has("mandatoryFields")) {
            try {
                JSONArray fields = body.getJSONArray("mandatoryFields");
                // Iterate the fields array of the body
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject object = fields.getJSONObject(i);
                    if (object.has("mandatoryField")) {
                        List<FieldModel> columnfields = em.getFields();
                        for (FieldModel f : columnfields) {
                            if (f.getRawFieldName().equalsIgnoreCase(object.getString("mandatoryField"))) {
                                f.setMandatory(true);
                                em.addMandatoryFields(f.getLabel());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                logger.error(ErrorCodes.JSON_EXCEPTION, e.getMessage());
            }
        }
    }

    /**
     * model_offline ("true" in any case) is read only when the first instance is created. Later
     * changes to the property have no effect.
     */
    public static IT24Model getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // check system property "model_offline" and return offline MD model if
                    // true
                    String offline = System.getProperty("model_offline");
                    if (offline != null && offline.equalsIgnoreCase("true")) {
                        instance = new T24ModelOffline();
                        logger.info("Offline Model loaded");
                    } else {
                        instance = new T24ModelOnline();
                        logger.info("Online Model loaded");
                    }
                }
            }
        }
        return instance;
    }

    private static volatile IT24Model instance;

    private ModelFactory() {
    }

    public static VersionModel getVersionModel(String versionId) {
        return getVersionModel(versionId, null);
    }

    public static VersionModel getVersionModel(String versionId, RequestContext requestContext) {
        // A null or empty id returns null without touching the cache or the model.
        if (versionId == null || versionId.isEmpty()) {
            return null;
        }
        String key = versionId;
        // Generic metadata is cached under its own key so it never overlays the regular entry. The
        // fetch still uses the plain versionId, with the flag carried by requestContext.
        if (requestContext != null && requestContext.isGenericMetadata()) {
            key = "generic_" + versionId;
        }
        Cache c = Cache.getInstance();
        Object o = c.get(T24VERSION_CACHE_NAME, "model_" + key);
        if (o != null) {
            logger.debug(
                    "Getting Metadata of version " + key + " from " + T24VERSION_CACHE_NAME + " cache");
            return (VersionModel) o;
        } else {
            logger.debug("Getting Metadata of version " + key + " from  T24");
            VersionModel em = getInstance().getScreenMetaData(versionId, requestContext);
            c.put(T24VERSION_CACHE_NAME, "model_" + key, em);
            return em;
        }
    }

    public static EnquiryModel getEnquiryModel(String enquiryId, RequestContext requestContext) {
        Cache c = Cache.getInstance();
        // The cache key ignores requestContext, so every context shares one entry per enquiryId.
        Object o = c.get(T24ENQUIRY_CACHE_NAME, "model_" + enquiryId);
        if (o != null) {
            logger.debug("Getting Metadata of enquiry " + enquiryId + " from " + T24ENQUIRY_CACHE_NAME
                    + " cache");
            return (EnquiryModel) o;
        } else {
            logger.debug("Getting Metadata of enquiry " + enquiryId + " from T24");
            EnquiryModel em = getInstance().getQueryMetaData(enquiryId, requestContext);
            c.put(T24ENQUIRY_CACHE_NAME, "model_" + enquiryId, em);
            return em;
        }
    }
}
