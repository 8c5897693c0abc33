/*
 * The device's Group Play role: none, participant (CLIENT) or host (SERVER).
 */
package com.dravania.sharelens.net;

public enum GroupPlayState {
	NONE,
	CLIENT,
	SERVER
	
	

	
}
