/*
 * Contract for a container whose toolbars can be hidden on request.
 */
package com.gallero.main;

public interface IToolbarsContainer {

	void hideToolbars();

	
}
