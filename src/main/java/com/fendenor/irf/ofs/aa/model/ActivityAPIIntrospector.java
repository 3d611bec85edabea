/*
 * Works out which AA property classes and properties an activity lets a product group input, and
 * attaches a screen model to each. introspect resolves the activity class, falling back to a key
 * built from the activity record, loads the product group and passes both to filter. filter picks
 * the input property classes that both share, resolves a VersionModel per class, then lists
 * matching product-line property classes followed by product group properties. introspectProduct
 * first maps a product to its group.
 */
package com.fendenor.irf.ofs.aa.model;

import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityAPIIntrospector {
    private final IRecordHelper recordHelper;

    public ActivityAPIIntrospector(IRecordHelper recordHelper) {
        this.recordHelper = recordHelper;
    }

    public List<ProductGroupActivityResult> filter(ActivityClass activityClass,
            ProductGroup productGroup, String action, Map<String, Object> exchangeProperties) {
        List<ProductGroupActivityResult> list = new ArrayList<>();
        List<String> processedClasses = new ArrayList<>();
        Map<String, VersionModel> propertyClasses = new HashMap<>();
        Map<String, String> customProperty = new HashMap<String, String>();
        Map<String, String> defaultProperty = new HashMap<String, String>();

        List<String> customPropertyVersionList = new ArrayList<>();
        // Exchange property values whose keys end in _request or _response are collected once each
        // as candidate custom version names; the values are cast to String.
        if (exchangeProperties != null) {
            for (String key : exchangeProperties.keySet()) {
                if (key.endsWith("_request")
                        && !customPropertyVersionList.contains(exchangeProperties.get(key))) {
                    customPropertyVersionList.add((String) exchangeProperties.get(key));
                }
                if (key.endsWith("_response")
                        && !customPropertyVersionList.contains(exchangeProperties.get(key))) {
                    customPropertyVersionList.add((String) exchangeProperties.get(key));
                }
            }
        }

        // Analyse version available for each property class
        for (String pc : activityClass.getPropertyClassList()) {
            // A class counts only if the product group lists it either directly or as a
            // product-line class; processedClasses stops a repeated class from being read twice.
            if (productGroup.getPropertyClassList().contains(pc)
                    || productGroup.getProductLinePropertyClass().contains(pc)) {
                if (!processedClasses.contains(pc)) {
                    processedClasses.add(pc);
                    PropertyClass thisPC = new PropertyClass(pc, recordHelper);
                    List<String> types = thisPC.getFieldList("TYPE");
                    if (!types.contains("TRACKING.ONLY"))   // Tracking only property classes are skipped
                    {
                        // The table name AA.ARR. plus the class serves as the version base for
                        // both maps, e.g. a class named X gives AA.ARR.X.
                        final String table = "AA.ARR." + pc;
                        // Create or copy defaultProperty versions
                        defaultProperty.put(pc, table);
                        //Create or copy customProperty versions
                        if (!customPropertyVersionList.isEmpty()) {
                            for (String propertyVersion : customPropertyVersionList) {
                                // A candidate matches when it contains the table name; the value
                                // stored is the table name, not the candidate itself.
                                if (propertyVersion.contains(table)
                                        && !customProperty.containsValue(propertyVersion)) {
                                    customProperty.put(pc, table);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Overriding default property with custom property where available
        Map<String, String> finalPropertyClass = new HashMap<String, String>();
        // When any custom match exists, only those classes are kept, so classes with no custom
        // version drop out entirely rather than falling back to their default.
        if (!customProperty.isEmpty()) {
            finalPropertyClass.putAll(customProperty);
        } else {
            finalPropertyClass.putAll(defaultProperty);
        }

        RequestContext requestContext = new RequestContext();
        requestContext.setCompanyId(recordHelper.getCompanyId());
        for (String propertyKey : finalPropertyClass.keySet()) {
            // The version base is always read from defaultProperty, which holds every kept class,
            // so custom matches change which classes are resolved, not the version used.
            String propertyVersion = defaultProperty.get(propertyKey);
            VersionModel vm = null;
            // For properties a bare model carrying only the id is built; any other action tries
            // the ,AA version, then ,AA.SIMPLE, then ,TC, keeping the first one found.
            switch (action) {
                case "properties":
                    vm = new VersionModel();
                    vm.setId(propertyVersion);
                    break;
                default:
                    vm = ModelFactory.getVersionModel(propertyVersion + ",AA", requestContext);
                    if (vm == null) {
                        vm = ModelFactory.getVersionModel(propertyVersion + ",AA.SIMPLE", requestContext);
                    }
                    if (vm == null) {
                        vm = ModelFactory.getVersionModel(propertyVersion + ",TC", requestContext);
                    }
                    break;
            }
            // Model found
            if (vm != null) {
                // Classes with no model are left out here, so they never reach the result lists
                // below.
                propertyClasses.put(propertyKey, vm);
            }
        }

        //Now lets prepare outgoing list
        for (String pC : activityClass.getPropertyClassList()) {
            // Product-line classes are listed under their own name, in activity class order, with
            // the class description as the display name.
            if (productGroup.getProductLinePropertyClass().contains(pC) && propertyClasses.containsKey(pC)) {
                PropertyClass thisPC = new PropertyClass(pC, recordHelper);
                ProductGroupActivityResult item = new ProductGroupActivityResult(pC, pC, propertyClasses.get(pC));
                item.setDisplayName(thisPC.getField("DESCRIPTION:1:1"));
                list.add(item);
            }
        }

        // Each product group property is listed under its property class's model unless its types
        // include PRODUCT.ONLY; a property whose class was not resolved is skipped.
        for (String p : productGroup.getPropertyList()) {
            Property thisP = new Property(p, recordHelper);
            String thisPC = thisP.getField("PROPERTY.CLASS:1:1");
            List<String> PropertyTypeList = thisP.getFieldList("PROPERTY.TYPE");
            if (propertyClasses.containsKey(thisPC) && !PropertyTypeList.contains("PRODUCT.ONLY")) {
                ProductGroupActivityResult item = new ProductGroupActivityResult(p, thisPC, propertyClasses.get(thisPC));
                item.setDisplayName(thisP.getField("DESCRIPTION:1:1"));
                list.add(item);
            }
        }
        return list;
    }

    public List<ProductGroupActivityResult> introspect(String productGroupId, String activityId, Map<String, Object> exchangeProperties) {
        // Uses the default action, which resolves full screen models.
        return introspect(productGroupId, activityId, "default", exchangeProperties);
    }

    public List<ProductGroupActivityResult> introspect(String productGroupId, String activityId, String action, Map<String, Object> exchangeProperties) {
        // Null or empty ids give an empty list without reading any record.
        if (productGroupId == null || productGroupId.isEmpty() || activityId == null || activityId.isEmpty()) {
            return new ArrayList<>();
        }

        //Read activity class
        ActivityClass activityClass = new ActivityClass(activityId, recordHelper);
        // An activity class with no user-input classes is replaced by one keyed product line,
        // process id and property class, read from the activity and its property; e.g. line L,
        // process P and class C give L-P-C.
        if (activityClass.getPropertyClassList().isEmpty()) {
            //If not found, fetch activity
            Activity activity = new Activity(activityId, recordHelper);
            Property property = new Property(activity.getPropertyId(), recordHelper);
            String newKey = activity.getProductLine() + "-" + activity.getProcessId()
                    + "-" + property.getField("PROPERTY.CLASS:1:1");
            activityClass = new ActivityClass(newKey, recordHelper);
        }

        //Read product group
        ProductGroup productGroup = new ProductGroup(productGroupId, recordHelper);

        //Call the filter
        return filter(activityClass, productGroup, action, exchangeProperties);
    }

    public List<ProductGroupActivityResult> introspectProduct(String product, String activity, Map<String, Object> exchangeProperties) {
        final Product p = new Product(product, recordHelper);
        return introspect(p.getProductGroup(), activity, exchangeProperties);
    }
}
