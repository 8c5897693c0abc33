/*
 * Holds a delay and a shot count as two public int fields.
 */
package com.dravania.sharelens.net.gson;

public class ShotNotify {
	public int delay, shots;
	
	public ShotNotify(int delay, int shots) {
		this.delay=delay;
		this.shots=shots;

	}

}
