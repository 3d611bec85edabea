/*
 * Static helpers for Camel Spring-schema route steps: a membership test on a path-parameter list,
 * and factories for set-property or set-header definitions whose value is either a constant string
 * or the value of a named header.
 */
package com.fendenor.irf.api.factory;

import java.util.List;

import org.apache.camel.schema.spring.ConstantExpression;
import org.apache.camel.schema.spring.HeaderExpression;
import org.apache.camel.schema.spring.SetHeaderDefinition;
import org.apache.camel.schema.spring.SetPropertyDefinition;

public class CamelRouteHelper {	
	
	/**
	 * Returns false for a null list, otherwise true when fieldLabel equals any entry; fieldLabel
	 * must be non-null whenever the list has entries.
	 */
	public static boolean isPathParm(List<String> listPathParam,String fieldLabel){
		 boolean valid = false;
		 if (listPathParam == null)
			 return false;
		 for (String pathField : listPathParam) {
			 if (fieldLabel.equals(pathField)) {
				 valid = true;
				 break;
			 }
		 }
		 return valid;
	}
	
	public static SetPropertyDefinition createSetProperty(String key, String value) {
		  SetPropertyDefinition spd = new SetPropertyDefinition();		  
		  spd.setPropertyName(key);		  
		  ConstantExpression ce = new ConstantExpression();
		  
		  ce.setValue(value);
		  spd.setConstant(ce);
		  
		  return spd;
	}
	
	  public static SetHeaderDefinition createSetHeader(String key, String value) {
		  SetHeaderDefinition spd = new SetHeaderDefinition();
		  spd.setHeaderName(key);
		  ConstantExpression ce = new ConstantExpression();
		  
		  ce.setValue(value);
		  spd.setConstant(ce);
		  
		  return spd;
	}
	  
	  /**
	   * Here value names the header to read, not a literal.
	   */
	  public static SetPropertyDefinition createHeaderProperty(String key, String value) {
		  SetPropertyDefinition spd = new SetPropertyDefinition();
		  
		  spd.setPropertyName(key);
		  HeaderExpression headerExp = new HeaderExpression();
		  
		  headerExp.setValue(value);
		  spd.setHeader(headerExp);
		 		  
		  return spd;
	  }

}
