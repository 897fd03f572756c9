/*
 * Contract for screens the service registers and later calls back.
 */
package com.dortaren.logic;

public interface ICDActivity {
	void init();
	void refresh(Object... params); 
}
