/*
 * Stand-in for ksoap2's MarshalFloat (ksoap2 is not served by the registries).
 * This envelope writes every value with toString(), which is how float and
 * double values are written, so there is nothing more to register.
 */
package org.ksoap2.serialization;

public class MarshalFloat {

	public void register(SoapSerializationEnvelope envelope) {
	}
}
