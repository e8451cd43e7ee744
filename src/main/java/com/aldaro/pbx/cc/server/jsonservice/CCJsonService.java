/*
 * Turns each HTTP request into one parameter map, passes it to RequestProcessor and writes the
 * result back. The map starts with the servlet's init-params, then takes request parameters whose
 * names are not already there. Results are sent by type: a byte array as octet-stream, a String as
 * JSON text unchanged, anything else serialized through Gson.
 */
package com.aldaro.pbx.cc.server.jsonservice;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The JSON entry, doing the host's part: it hands the request's parameters, together with the
 * module settings (the servlet's init-params), to RequestProcessor, and writes back what it
 * returns. Requests to /export go to processExportRequest.
 */
public class CCJsonService extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Enumeration<String> names = getInitParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			map.put(name, getInitParameter(name));
		}
		// a request parameter does not replace a setting of the same name
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			// A single value is stored as a String and repeated values as the array, e.g. ?id=5
			// gives "5" while ?ids=1&ids=2 gives String[]{"1","2"}.
			map.putIfAbsent(e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : e.getValue());
		}
		RequestProcessor processor = RequestProcessor.getInstance(map);
		// Only the exact servlet path /export takes the export branch; every other path goes to
		// processRequest.
		Object result = "/export".equals(request.getServletPath()) ? processor.processExportRequest(map) : processor.processRequest(map);
		if (result instanceof byte[]) {
			response.setContentType("application/octet-stream");
			response.getOutputStream().write((byte[]) result);
		} else {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(result instanceof String ? (String) result : new Gson().toJson(result));
		}
	}
}
