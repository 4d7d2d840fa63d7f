package com.cylara.mobiaudit.util.serialization;

import java.io.Serializable;

/**
 * One encrypted text record of a serialized-object file.
 */
public class SerializedText implements Serializable {

	private static final long serialVersionUID = 1L;

	public byte[] data;

	public SerializedText(byte[] data) {
		this.data = data;
	}
}
