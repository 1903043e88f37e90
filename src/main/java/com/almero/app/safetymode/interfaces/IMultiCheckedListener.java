/*
 * Listener that is told which item index was checked.
 */
package com.almero.app.safetymode.interfaces;

public interface IMultiCheckedListener {
	public void onCheckedListener(int index);
}
