/*
 * Holds a single key/value pair of a reference list and can turn a list of such pairs into a map.
 */
package com.aldaro.pbx.cc.server.ref;

import java.util.HashMap;
import java.util.List;

/**
 * One key/value pair of a reference list, sent to the client as {"k":..,"v":..}.
 */
public class Ref {

	private String k;
	private String v;

	public Ref() {
	}

	public Ref(String k, String v) {
		this.k = k;
		this.v = v;
	}

	public static HashMap<String, String> convertRefListToHashMap(List<Ref> list) {
		// A null list gives an empty map; when keys repeat, the later pair's value wins because
		// HashMap.put replaces it.
		HashMap<String, String> map = new HashMap<String, String>();
		if (list != null) {
			for (Ref ref : list) {
				map.put(ref.getK(), ref.getV());
			}
		}
		return map;
	}

	public String getK() {
		return k;
	}

	public void setK(String k) {
		this.k = k;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

}
