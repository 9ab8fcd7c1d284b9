/*
 * Stand-in for ksoap2's SoapObject (ksoap2 is not served by the registries):
 * a named call with its properties, in order.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;

public class SoapObject {

	final String namespace;

	final String name;

	final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}
}
