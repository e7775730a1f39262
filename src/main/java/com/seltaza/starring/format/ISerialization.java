/*
 * Converts single field values between a FieldSDO and bytes, guided by a FormatItem and a
 * character encoding name.
 */
package com.seltaza.starring.format;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.format.FormatItem;

public interface ISerialization {
	/**
	 * Writes the value at fieldIndex of the field into the buffer.
	 */
	public abstract void serialize(FieldSDO field
								 , int fieldIndex
								 , FormatItem item
								 , IBuffer buffer
								 , String encode) throws BaseException;
	/**
	 * Reads len bytes of the array starting at pos into the field; size is passed through to the
	 * implementation.
	 */
	public abstract void deserialize(FieldSDO field
								 , FormatItem item
								 , byte[] buffer
								 , int pos
								 , int len
								 , String encode
								 , int size) throws BaseException;
}
