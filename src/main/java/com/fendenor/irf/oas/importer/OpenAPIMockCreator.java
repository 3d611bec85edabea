/*
 * Builds a sample JSON body from a Swagger object schema by walking its properties. Nested objects
 * recurse through parseMockObject, and other properties go to parseSimpleType, which returns a
 * one-key object that the caller unwraps. Values are fixed placeholders picked by property class
 * or type name, except dates, which take the current time.
 */
package com.fendenor.irf.oas.importer;

import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAPIMockCreator
{
	
	public JSONObject parseMockObject(ObjectProperty object)
	{
		JSONObject json = new JSONObject();
		// With null or no properties the result is an empty object.
		if(null != object.getProperties() && !object.getProperties().isEmpty()){
		Iterator<Map.Entry<String,Property>> it = object.getProperties().entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,Property> entry = it.next();
			Property property = entry.getValue();
			// Any property typed object must be an ObjectProperty for this cast to succeed.
			if(property.getType().equalsIgnoreCase("object")){
				JSONObject mock = parseMockObject((ObjectProperty) property);
				json.put(entry.getKey(),mock);
			}
			else{
				JSONObject mock = parseSimpleType(property, entry.getKey());
				// Only the value is kept, since parseSimpleType wraps it under the same key.
				json.put(entry.getKey(),mock.get(entry.getKey()));
			}
		}
		return json;
		}
		return json;
	}

	private JSONObject parseSimpleType(Property property, String key)
	{
		JSONObject json = new JSONObject();
		// Arrays are tested first and always get exactly one sample item; a non-object item adds
		// the whole one-key wrapper, so a string array named tags becomes [{"tags":"string"}].
		if(property.getType().equalsIgnoreCase("array"))
		{
			ArrayProperty ap = (ArrayProperty) property;
			Property item = ap.getItems();
			if(item.getType().equalsIgnoreCase("object")){
				JSONObject mock = parseMockObject((ObjectProperty)item);
				JSONArray arr = new JSONArray();
				arr.put(mock);
				json.put(key,arr);
				return json;
			}
			else{
				JSONObject mock = parseSimpleType(item, key);
				JSONArray arr = new JSONArray();
				arr.put(mock);
				json.put(key,arr);
				return json;
			}
		}
		else if(property instanceof DateProperty)
		{
			DateTime dateTime = DateTime.now();
			String mock = ISODateTimeFormat.date().print(dateTime);
			json.put(key,mock);
			return json;
		}
		else if(property instanceof DateTimeProperty)
		{
			DateTime dateTime = DateTime.now();
			String mock = ISODateTimeFormat.dateTimeNoMillis().print(dateTime);
			json.put(key,mock);
			return json;
		}
		else if(property instanceof StringProperty)
		{
			StringProperty sp = (StringProperty) property;
			String mock = null; 
			// The first enum value is taken, a date-time format then overrides it with the current
			// time, and with neither the text string is used.
			if(sp.getEnum() != null && !sp.getEnum().isEmpty()) {
				mock = sp.getEnum().get(0); 
			}
			if(sp.getFormat() != null && sp.getFormat().equalsIgnoreCase("date-time")){
				DateTime dateTime = DateTime.now();
				mock = ISODateTimeFormat.dateTimeNoMillis().print(dateTime);
			}
			if (mock == null) {
				mock = "string";
			}
			json.put(key,mock);
			return json;
		}
		else if(property.getType().equalsIgnoreCase("integer") || property.getType().equalsIgnoreCase("number") || property.getType().equalsIgnoreCase("long") || property.getType().equalsIgnoreCase("float") || property.getType().equalsIgnoreCase("double")){
			// Every numeric type name gets 1, booleans get true, and any unmatched type stores its
			// own type name as the value.
			json.put(key,1);
			return json;
		}
		else if(property.getType().equalsIgnoreCase("boolean")){
			json.put(key,true);
			return json;

		}
		else
		{
			json.put(key,property.getType());
			return json;
		}
	}
}
