/*
 * Callback with a single no-argument onClick, for reporting a click without passing the View.
 */
package com.renneno.main;

public interface AppOnClickListener {
	void onClick();
}
