/*
 * Pulls originationId, originationDefinitionId and role from the "header" object and the "body"
 * array of a JSON-path document. Each is read in its own try, so one missing entry does not stop
 * the others from being read.
 */
package com.fendenor.irf.oa;

import com.jayway.jsonpath.DocumentContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class OriginationHeader {

	private String  originationId;
	private String  role;
	private String  originationDefinitionId;
	private JSONArray body;

	public OriginationHeader(DocumentContext jsonContext) {
		try{ 
			// If this parse fails, the outer catch leaves all four fields null rather than setting
			// the defaults below.
			JSONObject jo  = new JSONObject( jsonContext.jsonString());

			// A missing or non-array body becomes an empty array, and each missing header string
			// becomes "".
			try{ body = jo.getJSONArray("body");
			}
			catch(Exception ex){
				body = new JSONArray();
			}
			
			try{ originationId = jo.getJSONObject("header").getString("originationId");
			}
			catch(Exception ex){
				originationId ="";
			}
			try{ originationDefinitionId = jo.getJSONObject("header").getString("originationDefinitionId");
			}
			catch(Exception ex){
				originationDefinitionId ="";
			}
			try{ role = jo.getJSONObject("header").getString("role");
			}
			catch(Exception ex){
				role ="";
			}
		}catch(Exception e){

		}

	}

	/**
	 * @return the originationId
	 */
	public String getOriginationId() {
		return originationId;
	}

	/**
	 * @return the originationDefinitionId
	 */
	public String getOriginationDefinitionId() {
		return originationDefinitionId;
	}

	/**
	 * @return the role
	 */
	public String getRole() {
		return role;
	}

	/**
	 * @return the body
	 */
	public JSONArray getBody() {
		return body;
	}
}
