/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by the registries):
 * only the members that GalleroService uses.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
