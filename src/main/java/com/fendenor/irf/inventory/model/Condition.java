/*
 * Holds a choice expression and its type as plain strings; Jackson writes them out only when they
 * are non-empty, and empty() reports whether both are null or empty.
 */
package com.fendenor.irf.inventory.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class Condition {
	private String choiceExpressionType;
	private String choiceExpression;
	
	public String getChoiceExpressionType() {
		return choiceExpressionType;
	}
	public void setChoiceExpressionType(String choiceExpressionType) {
		this.choiceExpressionType = choiceExpressionType;
	}
	public String getChoiceExpression() {
		return choiceExpression;
	}
	public void setChoiceExpression(String choiceExpression) {
		this.choiceExpression = choiceExpression;
	}

	/**
	 * Returns false as soon as either string has content, so a condition with only a type still
	 * counts as non-empty.
	 */
	public boolean empty() {
		if (choiceExpression != null && !choiceExpression.isEmpty() || 
			choiceExpressionType != null && !choiceExpressionType.isEmpty())
			return false;
		
		return true;
	}
}
