/*
 * Holds the three values to send, set only through the setters. Nothing here reads or checks them,
 * so a field that is never set stays null.
 */
package com.lorlemex.data.util;

/**
 * The arguments of the server's updateTransactionsWithCoordinates call: the transactions and the
 * place to store on them. Null fields are left unchanged.
 */
public class TxnUpdate {
	long[] transactionIds;
	Double latitude;
	Double longitude;

	public void setTransactionIds(long[] transactionIds) {
		this.transactionIds = transactionIds;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
