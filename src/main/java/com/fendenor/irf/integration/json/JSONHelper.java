package com.fendenor.irf.integration.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Supply {@link ObjectMapper} objects, which can be used to convert {@link JsonNode} to POJO and vice versa.
 * 
 *
 */
public class JSONHelper {
	
	/**
	 * Returns an new ObjectMapper with pretty print and supporting {@link org.joda.time.DateTime}
	 * 
	 * @return the configured ObjectMapper
	 */
	public static ObjectMapper createObjectMapper() {
		
		// Each call returns a fresh mapper, so configuring the one a caller gets does not affect
		// other callers.
		JsonFactory jf = new JsonFactory();
        ObjectMapper om = new ObjectMapper(jf);
        
		om.registerModule(new DateTimeModule());
		om.configure(SerializationFeature.INDENT_OUTPUT, true);
		return om;
	}
	
	/**
	 * Convert the JSON object to JsonNode
	 * 
	 * @param json the JSON object to be converted
	 * @return JsonNode, if json is null the result of reading the empty string is returned
	 */
	public static JsonNode convertToJackson(JSONObject json) throws JsonProcessingException, IOException{
		
		// This plain mapper lacks the DateTime module; only reading a tree is needed here.
		ObjectMapper mapper = new ObjectMapper();
		// Keeps decimal numbers as BigDecimal, so their digits are not rounded through double.
		mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
		if(json == null){
			// A null object is read as empty input instead of being rejected.
			return mapper.readTree("");
		}else{
			return mapper.readTree(json.toString());
		}
	}
}
