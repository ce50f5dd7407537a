package org.apache.hadoop.hbase.filter;

import org.apache.hadoop.hbase.util.Bytes;

/*
 * 按有符号整数比较4字节的单元格值
 */
public class IntComparator extends WritableByteArrayComparable {
	// The region server rebuilds the comparator from its Writable form.
	public IntComparator() {
	}

	/**
	 * The text must parse as a Java int; it is stored as 4 big-endian bytes.
	 */
	public IntComparator(String value) {
		super(Bytes.toBytes(Integer.parseInt(value)));
	}

	/**
	 * Signed order: bytewise, -4 (FF FF FF FC) would sort above 17; here it sorts below.
	 */
	@Override
	public int compareTo(byte[] value, int offset, int length) {
		// Own value against the cell's, as BinaryComparator does.
		return Integer.compare(Bytes.toInt(getValue()),
				Bytes.toInt(value, offset, length));
	}
}
