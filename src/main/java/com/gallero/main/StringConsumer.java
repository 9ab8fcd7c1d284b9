/*
 * Serializable callback taking one string; it carries an edited URL back from the advanced
 * options.
 */
package com.gallero.main;

import java.io.Serializable;

public interface StringConsumer extends Serializable {

	void setString(String string);
}
