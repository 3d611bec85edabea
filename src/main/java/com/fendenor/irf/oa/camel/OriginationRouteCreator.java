package com.fendenor.irf.oa.camel;

import com.fendenor.irf.api.factory.CamelRouteHelper;
import com.fendenor.irf.api.factory.ICamelRouteCreator;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.oa.ApplicationDefinition;
import com.fendenor.irf.oa.Form;
import com.fendenor.irf.oa.OriginationInspector;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.util.URLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.schema.spring.ConstantExpression;
import org.apache.camel.schema.spring.HeaderExpression;
import org.apache.camel.schema.spring.ProcessDefinition;
import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.SetPropertyDefinition;

/**
 * @category Route creator
 * @Description A class which creates a camel route for resource which has origination definition
 *
 */
public class OriginationRouteCreator implements ICamelRouteCreator {

	/**
	 * The route gets these properties in order: the definition id, optional flags, action and
	 * role, recordid, and then, for any method but GET, the field and mapping properties. The
	 * single originationProcessor always comes last.
	 */
	@Override
	public void createProcessor(RouteDefinition routeDef, Resource pathResource, 
			Path pathFromInventory) {

		//Create a new record helper
		RecordHelper recordHelper = new RecordHelper(pathFromInventory.getCompanyId());

		//Get the origination definition
		ApplicationDefinition applicationDefinition = OriginationInspector.process(pathResource.getKey(), 
				recordHelper, pathResource.getRole(), pathFromInventory.getMethod().toString());

		//Get the forms
		List<Form> forms = applicationDefinition.getForms();

		//Default the request and response payload ids to the form ids
		if(pathResource.getRequestPayloadIds() == null || pathResource.getRequestPayloadIds().isEmpty()){
			// This mutates the caller's Resource. Request and response payload ids fall back to
			// the form ids only when they are null or empty.
			pathResource.setRequestPayloadIds(applicationDefinition.getFormIds());
		}
		if(pathResource.getResponsePayloadIds() == null || pathResource.getResponsePayloadIds().isEmpty()){
			pathResource.setResponsePayloadIds(applicationDefinition.getFormIds());
		}

		//Get the path arguments
		List<String> pathParamList = URLHelper.parseURLArguments(pathFromInventory.getUrl());

		//Create the field list
		List<String> fieldList = new ArrayList<String>();

		//Add a set property 'origination definition id'
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("originationDefinitionId", pathResource.getKey()));

		if (pathResource.isConsentManaged()) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("consent_managed", "true"));
		}
		String clientType = getPropertyFromInventory("clientType", pathFromInventory);
		if (clientType != null && !clientType.equalsIgnoreCase("INTERNAL")) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("CLIENT_TYPE", clientType));
		}
		if(pathFromInventory.getMethod() == Path.MethodType.PUT) {
			routeDef.getAopOrAggregateOrBean().add(
					CamelRouteHelper.createSetProperty("ignoreReplace",
							getPropertyFromInventory(
									"ignoreReplace", pathFromInventory)));
		}

		//Add two properties action and role
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("action", "usePurposeAPI"));
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("role", pathResource.getRole()));
		// No constants come from the definition here, so resource constants start at
		// constantMapping1.
		int constantidx=0;

		//Create a new map mapping
		Map<String, Field> mapping = new HashMap<String, Field>();
		// Fields are keyed by target, so when targets are duplicated the last field wins. The
		// record id lookup that follows depends on this map.
		for (Field field : pathResource.getFields()) {
			mapping.put(field.getTarget(), field);
		}

		//Create record id property
		createRecordIdProperty(routeDef, pathFromInventory, pathParamList, mapping);

		//If method is not get type then execute the following block
		if(pathFromInventory.getMethod() != Path.MethodType.GET)
		{
			//Loop through forms and process them
			for (Form form : forms) {
				// All forms write into one list, so field numbering runs on across forms instead
				// of restarting at field1 for each form.
				processForm(routeDef, pathParamList, fieldList, form);
			}

			//Add fields to the route definition
			int fieldNo = 1;
			for(String filedToAdd:fieldList) {
				routeDef.getAopOrAggregateOrBean().add(
						CamelRouteHelper.createSetProperty("field"+fieldNo, filedToAdd));
				fieldNo++;
			}

			int pmidx = 0;

			//Loop through resource fields
			for (Field field: pathResource.getFields()) {
				// The recordid target is left out because createRecordIdProperty has already
				// emitted it as a header property.
				if(!"recordid".equals( field.getTarget() )){
					SetPropertyDefinition  spd = new SetPropertyDefinition();
					ConstantExpression he = new ConstantExpression();

					//If the field is a constant then create a constant mapping property
					if(field.getConstant() != null && !field.getConstant().isEmpty()){
						constantidx++;
						spd.setPropertyName("constantMapping"+constantidx);
						he.setValue(field.getConstant()+">>"+field.getTarget());

					}else{ //else create a parameter mapping property
						pmidx++;
						spd.setPropertyName("parameterMapping"+pmidx);
						he.setValue(field.getParameterName()+">>"+field.getTarget());
					}
					spd.setConstant(he);
					routeDef.getAopOrAggregateOrBean().add(spd);
				}
			}
		}
		//Add the 'origination processor' to the route definition
		ProcessDefinition pd = new ProcessDefinition();
		pd.setRef("originationProcessor");
		routeDef.getAopOrAggregateOrBean().add(pd);
	}

	/**
	 * @Description This method creates a record id property for a path and adds it to the route definition
	 * @param routeDef
	 * @param pathFromInventory
	 * @param pathParamList
	 * @param mapping
	 */
	private void createRecordIdProperty(RouteDefinition routeDef,
			Path pathFromInventory, List<String> pathParamList, Map<String, Field> mapping) {

		//Get the record id field
		Field recordIdField = mapping.get("recordid");

		//If there is no record id field, the path parameter list is not empty and the method type is not post then, create a new 'recordIdField' object
		if(recordIdField == null && !pathParamList.isEmpty() && pathFromInventory.getMethod() != Path.MethodType.POST) {
			// With no explicit recordid field, a non-POST path with URL arguments uses the first
			// argument as the record id.
			recordIdField= new Field();
			recordIdField.setTarget("recordid");
			recordIdField.setParameterName(pathParamList.get(0));
		}

		if(recordIdField != null) {

			//Get record id field parameter name
			String recordIdArg = recordIdField.getParameterName();

			//Create a set property definition
			SetPropertyDefinition spd = new SetPropertyDefinition();
			spd.setPropertyName("recordid");

			//Add a header expression to  the set property with value as the parameter name
			HeaderExpression he = new HeaderExpression();
			// The value names a message header, so the record id is resolved from that header at
			// run time.
			he.setValue(recordIdArg);
			spd.setHeader(he);
			routeDef.getAopOrAggregateOrBean().add(spd);
		}
	}

	/**
	 * @Description This method processes a form
	 * @param routeDef
	 * @param pathParamList
	 * @param fieldList
	 * @param form
	 */
	private void processForm(RouteDefinition routeDef,
			List<String> pathParamList, List<String> fieldList, Form form) {
		// This flag is overwritten for every field, so nothing carries over from one field to the
		// next.
		boolean pathParam = false;

		//Loop through form formlets
		for (VersionModel requestVersion: form.getFormlets()) {
			String propertyKey = requestVersion.getId();

			//Property key
			propertyKey = URLHelper.prettyPrintT24Field(propertyKey);

			VersionModel vm = requestVersion;
			// Formlets that are null or have no fields are skipped, which keeps the get(0) below
			// from failing on an empty list.
			if (vm != null && !vm.getFields().isEmpty()) {

				//Take the application from the parent group of the first field
				String actualApplication = ((FieldModel) vm.getFields().get(0)).getParentGroup();
				// The target is built from the first field's parent group. A parent group X gives
				// OA.APP.X,OA.API.UPDATE.1.0.0 followed by _ and the raw field name.
				String application = "OA.APP."+ actualApplication;

				//The version number is fixed
				String theVersion = ",OA.API.UPDATE.1.0.0";

				//Loop through the fields
				for(FieldModel fm : vm.getFields()) {
					pathParam = CamelRouteHelper.isPathParm(pathParamList, fm.getLabel());
					String formId = URLHelper.prettyPrintT24Field(form.getId());

					//Build the mapping string
					String toAdd = (pathParam?"$.path.":"$.body."+formId+"."+ propertyKey +".") + fm.getLabel() + ">>" + application + theVersion + "_" + fm.getRawFieldName();
					// Only body fields are grouped. With groupBy G and subGroup S the segment
					// becomes G[mv].S[sv]; without a sub-group it is just G[mv].
					if(!pathParam && null != fm.getGroupBy() && !"".equals(fm.getGroupBy())){
						String group = fm.getGroupBy();
						group = group + "[mv]";
						if(null != fm.getSubGroup() && !fm.getSubGroup().isEmpty()){
							group = group + "." + fm.getSubGroup()+ "[sv]";
						}
						toAdd = "$.body."+formId+"."+ propertyKey  + "." + group + "." + fm.getLabel() + ">>" + application + theVersion + "_" + fm.getRawFieldName();
					}
					//Add the string to the field list
					fieldList.add(toAdd);
				}
			}
		}
	}

	/**
	 * Get property value as string
	 *
	 * @param key
	 * @param pathFromInventory
	 *            Inventory path
	 * @return property value
	 */
	protected static String getPropertyFromInventory(String key, Path pathFromInventory) {
		String value = null;

		// The result is null when the path has no properties or lacks the key. A value that is not
		// a String fails the cast with ClassCastException.
		if (pathFromInventory.getProperties() != null && !pathFromInventory.getProperties().isEmpty()) {
			
			value = (String) pathFromInventory.getProperties().get(key);
		}
		return value;
	}
}
