/*
 * Holds one filter in one of two forms, text terms or a parsed expression, plus the typed text
 * kept as its display summary. The kind depends only on whether an expression was given: a null
 * expression counts as a text filter.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.access.smartfilter.SFExpression;

public class FilterSpec {
	private String originalFilterExpression;
	private SFExpression expressionFilter;
	private String[] textFilter;

	public FilterSpec(String originalFilterExpression, String[] textFilter) {
		this.textFilter = textFilter;
		this.originalFilterExpression = originalFilterExpression;
	}

	public FilterSpec(String originalFilterExpression, SFExpression expression) {
		this.expressionFilter = expression;
		this.originalFilterExpression = originalFilterExpression;
	}

	public boolean isExpressionFilter() {
		return expressionFilter != null;
	}

	public boolean isTextFilter() {
		return !isExpressionFilter();
	}

	public SFExpression getExpressionFilter() {
		return expressionFilter;
	}

	public String[] getTextFilter() {
		return textFilter;
	}

	public String getFilterSummary() {
		return originalFilterExpression;
	}

}
