/*
 * Mutable holder for one message entry: account name, sent time and message text as strings, and
 * an int layout id.
 */
package com.dortaren.entity;

public class CommunicationEntity {
	private String accountName;
	private String sendedTime;
	private String sendedMsg;
	/**
	 * Kept as a plain int; no check is made that it names a real layout.
	 */
	private int layoutID;

	public String getSendedMsg() {
		return sendedMsg;
	}

	public void setSendedMsg(String sendedMsg) {
		this.sendedMsg = sendedMsg;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public void setLayoutID(int layoutID) {
		this.layoutID = layoutID;
	}

	/**
	 * All four values are stored as given with no null checks, so every getter can return null.
	 */
	public CommunicationEntity(String accountName, String sendedTime, String sendedMsg, int layoutID) {
		this.accountName = accountName;
		this.sendedTime = sendedTime;
		this.sendedMsg = sendedMsg;
		this.layoutID = layoutID;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getSendedTime() {
		return sendedTime;
	}

	public void setSendedTime(String sendedTime) {
		this.sendedTime = sendedTime;
	}
}
