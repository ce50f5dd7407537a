package org.apache.hadoop.hbase.filter;

import org.apache.hadoop.hbase.util.Bytes;

/*
 * 按有符号长整数比较8字节的单元格值
 */
public class LongComparator extends WritableByteArrayComparable {
	// The region server rebuilds the comparator from its Writable form.
	public LongComparator() {
	}

	/**
	 * The text must parse as a Java long; it is stored as 8 big-endian bytes.
	 */
	public LongComparator(String value) {
		super(Bytes.toBytes(Long.parseLong(value)));
	}

	/**
	 * Signed order: bytewise, -20 would sort above 3; here it sorts below.
	 */
	@Override
	public int compareTo(byte[] value, int offset, int length) {
		// Own value against the cell's, as BinaryComparator does.
		return Long.compare(Bytes.toLong(getValue()),
				Bytes.toLong(value, offset, length));
	}
}
