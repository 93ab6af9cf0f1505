/*
 * Imports an account from the byte array given at construction by calling the shared
 * communicator's importAccount in doInBackground and converting its return value into a
 * ResponseCode.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

public class CommunicatorImportAccountTask extends CommunicatorAsyncTask<BitTorrentCommunicator.ResponseCode> {
	private byte [] scanArray;
	
	public CommunicatorImportAccountTask (byte [] array, CommunicatorTaskListener listener) {
		super (listener);
		scanArray = array;
	}

	/**
	 * The listener was handed to the base task, so this method only produces the result.
	 */
	@Override
	protected BitTorrentCommunicator.ResponseCode doInBackground(Void... params) {
		
		BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
		return BitTorrentCommunicator.getResponseCode(communicator.importAccount (scanArray));

	}

}
