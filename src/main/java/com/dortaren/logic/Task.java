/*
 * Pairs an integer task id with a raw HashMap of parameters, fixed at construction and read back
 * through getters.
 */
package com.dortaren.logic;

import java.util.HashMap;

public class Task {
	private int taskID;
	private HashMap taskParam;

	public Task(int taskID, HashMap taskParam) {
		this.taskID = taskID;
		this.taskParam = taskParam;
	}

	public int getTaskID() {
		return taskID;
	}

	public HashMap getTaskParam() {
		return taskParam;
	}
}
