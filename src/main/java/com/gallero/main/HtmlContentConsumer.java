/*
 * Receives an HTML string; MakePdfActivity implements it to render that HTML.
 */
package com.gallero.main;

import java.io.Serializable;

public interface HtmlContentConsumer extends Serializable {
	public void setHtml(String html);
}
