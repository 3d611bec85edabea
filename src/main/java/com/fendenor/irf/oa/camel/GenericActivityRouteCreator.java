package com.fendenor.irf.oa.camel;

import com.fendenor.irf.api.factory.CamelRouteHelper;
import com.fendenor.irf.api.factory.ICamelRouteCreator;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.oa.GenericActivityInspector;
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
 * @Description This class creates a route for a path which will call a generic activity
 *
 */
public class GenericActivityRouteCreator implements ICamelRouteCreator {

	private String type;

	public GenericActivityRouteCreator(String type) {
		this.type = type;
	}

	@Override
	public void createProcessor(RouteDefinition routeDef, Resource pathResource, Path pathFromInventory) {
		RecordHelper recordHelper = new RecordHelper(pathFromInventory.getCompanyId());
		GenericActivityInspector genericActivityInspector = new GenericActivityInspector(
				type, pathResource.getKey(), recordHelper);

		//Add target ID property to the route
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("targetId", genericActivityInspector.getTargetId()));

		//Add target application property to the route
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("activityApplication", genericActivityInspector.getTargetApplication()));

		//Get the path parameters
		List<String> pathParamList = URLHelper.parseURLArguments(pathFromInventory.getUrl());

		
		// The consent_managed property is added only for consent-managed resources; otherwise it
		// is left out of the route rather than set to false.
		if (pathResource.isConsentManaged()) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("consent_managed", "true"));
		}
		//Assign activity version to the path
		if (pathResource.getActivityVersion() == null
				|| pathResource.getActivityVersion().isEmpty()) {
			// This writes back into the shared Resource, so the activityVersion property added
			// further down sees the inspector's version when the resource had none. Both steps
			// must stay in this order.
			pathResource.setActivityVersion(genericActivityInspector.getActivityVersion());
		}
		String clientType = OriginationRouteCreator.getPropertyFromInventory("clientType", pathFromInventory);
		// A missing clientType, or INTERNAL in any letter case, adds no CLIENT_TYPE property.
		if (clientType != null && !clientType.equalsIgnoreCase("INTERNAL")) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("CLIENT_TYPE", clientType));
		}
		// Only PUT routes carry ignoreReplace, and its value is null when the inventory path has
		// no such property.
		if(pathFromInventory.getMethod() == Path.MethodType.PUT) {
			routeDef.getAopOrAggregateOrBean().add(
					CamelRouteHelper.createSetProperty("ignoreReplace",
							OriginationRouteCreator.getPropertyFromInventory(
									"ignoreReplace", pathFromInventory)));
		}

		//Add activity version property
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("activityVersion", pathResource.getActivityVersion()));

		//Create a new Map
		Map<String, Field> mapping = new HashMap<String, Field>();

		//Below block will be executed if method is not get
		if(pathFromInventory.getMethod() != Path.MethodType.GET){
			//Create a activity name property
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("activity", pathResource.getActivity()));

			//Add constant mapping fields
			int constantidx=0;
			// Numbering starts at 1. The resource constants below keep counting from here, so with
			// two inspector constants the first resource constant becomes constantMapping3 and no
			// name is reused.
			for(FieldModel field : genericActivityInspector.getConstantFields() ){
				constantidx++;
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("constantMapping"+constantidx, field.getLabel()+">>"+field.getField()));
			}

			//Get the header field models
			int activityFieldIdx = 1;
			for (FieldModel fieldModel : genericActivityInspector.getHeaderFields()){
				String label = fieldModel.getLabel();
				String rawFieldName = fieldModel.getRawFieldName();
				String toAdd = "$.body." + label + ">>" + rawFieldName;
				if(null != fieldModel.getGroupBy() && !"".equals(fieldModel.getGroupBy())){
					String group = fieldModel.getGroupBy();
					if(null != fieldModel.getSubGroup() && !fieldModel.getSubGroup().isEmpty()){
						// A sub-group makes a two-level path. For groupBy G, subGroup S and label
						// amt this gives $.body.G[mv].S[sv].amt>>raw. The trailing dot is what
						// lets the label be appended directly.
						group = group + "[mv]." + fieldModel.getSubGroup() + "[sv].";
					}else{
						group = group + "[mv].";
					}
					toAdd = "$.body." + group + label + ">>" + rawFieldName;
				}
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("activityfield"+activityFieldIdx, toAdd));
				activityFieldIdx++;
			}

			//Get the version model
			VersionModel requestVersion = genericActivityInspector.getVersionModel();
			VersionModel vm = requestVersion;
			List<String> fieldList = new ArrayList<String>();
			if (vm != null && !vm.getFields().isEmpty()) {
				//Loop through the fields
				for(FieldModel fm : vm.getFields()) {
					boolean pathParam = CamelRouteHelper.isPathParm(pathParamList,
							fm.getLabel());
					// The key depends only on the target id, so it has the same value for every
					// field of the version.
					String propertyKey = URLHelper.prettyPrintT24Field(genericActivityInspector.getTargetId());

					//Initiate the to add string
					String toAdd = (pathParam ? "$.path." : "$.body."+propertyKey+".") + fm.getLabel() + ">>"
							+ genericActivityInspector.getTargetId() + "_" + fm.getRawFieldName();

					// Path parameters are never grouped; they keep the flat $.path. form.
					if(!pathParam && null != fm.getGroupBy() && !"".equals(fm.getGroupBy())){
						String group = fm.getGroupBy() + "[mv]";
						// A sub-group adds a sub-value level: groupBy A with subGroup B becomes
						// A[mv].B[sv], and A alone becomes A[mv].
						if(null != fm.getSubGroup() && !fm.getSubGroup().isEmpty()){
							group = group + "." + fm.getSubGroup() + "[sv]";
						}
						toAdd = "$.body."+propertyKey+"." + group + "." + fm.getLabel() + ">>" + genericActivityInspector.getTargetId() + "_" + fm.getRawFieldName();
					}
					fieldList.add(toAdd);
				}
			}

			//Loop through field list and add properties
			int fieldNo = 1;
			// Properties are numbered field1, field2 and so on, in the order of the version's
			// fields.
			for(String filedToAdd:fieldList) {
				routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetProperty("field"+fieldNo, filedToAdd));
				fieldNo++;
			}

			//Create a new parameter mapping index
			int pmidx = 0;

			//Loop through the fields
			for (Field field : pathResource.getFields()) {
				// The recordid target is skipped here because it is emitted once further down as a
				// header-based property.
				if(!"recordid".equals( field.getTarget() )){
					SetPropertyDefinition  spd = new SetPropertyDefinition();
					ConstantExpression he = new ConstantExpression();

					//If constant is not null, increment the constant index and create a constant mapping property
					if(field.getConstant() != null && !field.getConstant().isEmpty()){
						constantidx++;
						spd.setPropertyName("constantMapping"+constantidx);
						he.setValue(field.getConstant()+">>"+field.getTarget());
					}else{ //If not constant, then increment the parameter index and create a parameter mapping property
						pmidx++;
						spd.setPropertyName("parameterMapping"+pmidx);
						he.setValue(field.getParameterName()+">>"+field.getTarget());
					}

					//Set constant value for the property
					spd.setConstant(he);
					routeDef.getAopOrAggregateOrBean().add(spd);
				}
			}
		}

		//Get each field target from resource
		for (Field field : pathResource.getFields()) {
			// Fields are keyed by target, so when two fields share a target the later one wins.
			mapping.put(field.getTarget(), field);
		}

		//Get the map entry with key as 'recordid'
		Field recordIdField = mapping.get("recordid");

		//If recordId Field is still null and path param is not empty and the method type of the path is not POST method, then create a new field with target as 'recordid'
		if (recordIdField == null && !pathParamList.isEmpty() && pathFromInventory.getMethod() != Path.MethodType.POST ) {
			// With no explicit recordid field, a non-POST path with URL arguments takes its record
			// id from the first argument.
			recordIdField = new Field();
			recordIdField.setTarget("recordid");
			recordIdField.setParameterName(pathParamList.get(0));
		}

		//If record id field is not null, create a record id property
		if (recordIdField != null) {

			//Get the parameter name of the field
			String recordIdArg = recordIdField.getParameterName();

			//Create a set property
			SetPropertyDefinition spd = new SetPropertyDefinition();
			spd.setPropertyName("recordid");

			//Set the value of property as the record id argument
			HeaderExpression he = new HeaderExpression();
			// At run time the record id is read from the message header named after the URL
			// argument, not from a constant.
			he.setValue(recordIdArg);

			//Set the header value of the set property
			spd.setHeader(he);
			routeDef.getAopOrAggregateOrBean().add(spd);
		}

		//Create a new process definition
		ProcessDefinition pd = new ProcessDefinition();

		//If method is get type, then the process ref will be read processor else version processor
		if (pathFromInventory.getMethod() == Path.MethodType.GET) {
			// The processor reference is added last, so every property set earlier is already in
			// place when it runs.
			pd.setRef("genericActivityReadProcessor");
		} else {
			pd.setRef("t24VersionProcessor");
		}
		routeDef.getAopOrAggregateOrBean().add(pd);
	}
}
