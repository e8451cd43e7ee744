/*
 * Contract for report parts: feed rows to process, then call toJsonResponse to get the grid.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.util.List;

/**
 * One component of a report: computes its figures from the rows it is given and answers them
 * as the JSON grid of the component.
 */
public interface ReportComponent<T> {

	public void process(List<T> list);

	public String toJsonResponse();

}
