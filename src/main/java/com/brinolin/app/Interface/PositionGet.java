/*
 * Callback interface that hands one int position to its implementer.
 */
package com.brinolin.app.Interface;

public interface PositionGet {
	
	public void getPosition(int position);

}
