package com.pelvofen.atg.messaging.handler;

/**
 * Class that represents a message in Oracle GoldenGate format and models.
 * 
 * 
 * @param <M> the class of message that the extending class will deliver.
 * 
 */
public class GGMessage<M> {
	private M msg;
	   
	/**
	 * The message is held as given, and null is not rejected.
	 */
	public GGMessage(M msg) {
		this.msg = msg;
	}
	
	public M getMessage() {
		return msg;
	}
}
