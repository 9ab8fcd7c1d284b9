/*
 * Asked for HTML through a consumer; MakePdfActivity reads one from intent extras.
 */
package com.gallero.main;

import java.io.Serializable;

public interface HtmlContentProvider extends Serializable {
	public void getHtml(HtmlContentConsumer htmlContentConsumer);
}
