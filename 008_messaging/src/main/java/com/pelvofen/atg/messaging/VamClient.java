/*
 * Declares processRecord, the one entry point through which each incoming message is handed over.
 */
package com.pelvofen.atg.messaging;

public interface VamClient {

	void processRecord(Msg m);
}
