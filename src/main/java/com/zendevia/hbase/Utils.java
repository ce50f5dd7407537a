/*
 * Static helpers for an HBase client: they create a table with one tuned column family, optionally
 * pre-split with keys from getHexSplits, drop tables, write Puts, read rows by key, by row-key
 * regex or by column-value filters, and delete rows. Most data methods build a new HTablePool,
 * borrow the named table and close table then pool before returning. The scan methods instead
 * return a closingScanner wrapper, so the table and pool stay open until the caller closes that
 * scanner. Row keys, family and qualifier names and string values are turned into bytes with
 * String.getBytes(), using the platform default charset.
 */
package com.zendevia.hbase;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.HTablePool;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.IntComparator;
import org.apache.hadoop.hbase.filter.LongComparator;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.io.IntWritable;

public class Utils {
	/**
	 * Prints a note and rethrows when the master or ZooKeeper cannot be reached, so callers still
	 * see the failure.
	 */
	public static void creatTable(Configuration cfg, String tablename,
			String familyName) throws IOException {
		try {
			// 创建表结构
			HBaseAdmin admin = new HBaseAdmin(cfg);
			// 判断表是否存在
			// An existing table is left as it is; its family settings are not changed.
			if (admin.tableExists(tablename))

			{
				System.out.println("Table " + tablename + " is exists!!!");
			} else {
				HTableDescriptor tableDesc = new HTableDescriptor(tablename);
				// 加列簇
				HColumnDescriptor clu = new HColumnDescriptor(familyName);
				// Family settings: ROWCOL bloom filter, LZO for both stored and compacted files, a
				// block size of 6144 * 1000 = 6,144,000 bytes, up to 3 versions kept per cell,
				// in-memory priority with block cache on, and FAST_DIFF block encoding.
				clu.setBloomFilterType(StoreFile.BloomType.ROWCOL);
				clu.setCompactionCompressionType(Compression.Algorithm.LZO);
				clu.setCompressionType(Compression.Algorithm.LZO);
				clu.setBlocksize(6144 * 1000);
				clu.setMaxVersions(3);
				clu.setInMemory(true);
				clu.setBlockCacheEnabled(true);
				clu.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
				tableDesc.addFamily(clu);
				// 创建表
				admin.createTable(tableDesc);
				System.out.println("Create table ok .");
			}
			admin.close();

		} catch (MasterNotRunningException e) {
			System.out.println("Hbase master is not running");
			throw e;
		} catch (ZooKeeperConnectionException e) {
			System.out.println("Zookeeper cluster is not running");
			throw e;
		}
	}

	/**
	 * Same family settings as the overload above, but the table starts with one region per gap
	 * between tableSplit keys; n split keys give n + 1 regions. The array from getHexSplits(start,
	 * end, k) therefore yields k regions.
	 */
	public static void creatTable(Configuration cfg, String tablename,
			String familyName, byte[][] tableSplit) throws IOException {
		try {
			// 创建表结构
			HBaseAdmin admin = new HBaseAdmin(cfg);
			// 判断表是否存在
			if (admin.tableExists(tablename))

			{
				System.out.println("Table " + tablename + " is Exists!!!");
			} else {
				HTableDescriptor tableDesc = new HTableDescriptor(tablename);
				// 加列簇
				HColumnDescriptor clu = new HColumnDescriptor(familyName);
				clu.setBloomFilterType(StoreFile.BloomType.ROWCOL);
				clu.setCompactionCompressionType(Compression.Algorithm.LZO);
				clu.setCompressionType(Compression.Algorithm.LZO);
				clu.setBlocksize(6144 * 1000);
				clu.setMaxVersions(3);
				clu.setInMemory(true);
				clu.setBlockCacheEnabled(true);
				clu.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
				tableDesc.addFamily(clu);
				// 创建表
				admin.createTable(tableDesc, tableSplit);
				System.out.println("Create table ok .");
			}
			admin.close();

		} catch (MasterNotRunningException e) {
			System.out.println("Hbase master is not running");
			throw e;
		} catch (ZooKeeperConnectionException e) {
			System.out.println("Zookeeper cluster is not running");
			throw e;
		}
	}

	public static void deleteTable(Configuration cfg, String tableName)
			throws IOException {
		HBaseAdmin admin = new HBaseAdmin(cfg);
		if (admin.tableExists(tableName)) {
			// HBase only deletes a disabled table, so disable must come first.
			admin.disableTable(tableName);
			admin.deleteTable(tableName);
		} else {
			System.out.println("table " + tableName + " is not exist");
		}
		admin.close();

	}

	/**
	 * Both keys are parsed as base-10 integers, and the range is cut into numRegions equal steps
	 * by integer division, so any remainder is dropped. For example, "0", "100" and 4 give an
	 * increment of 25 and split keys 25, 50 and 75. Each key is written as "%10d", left-padded
	 * with spaces to ten characters. numRegions 1 gives an empty array; 0 makes the array
	 * allocation throw.
	 */
	public static byte[][] getHexSplits(String startKey, String endKey,
			int numRegions) {
		byte[][] splits = new byte[numRegions - 1][];
		BigInteger lowestKey = new BigInteger(startKey, 10);
		BigInteger highestKey = new BigInteger(endKey, 10);
		BigInteger range = highestKey.subtract(lowestKey);
		BigInteger regionIncrement = range.divide(BigInteger
				.valueOf(numRegions));
		lowestKey = lowestKey.add(regionIncrement);
		for (int i = 0; i < numRegions - 1; i++) {
			BigInteger key = lowestKey.add(regionIncrement.multiply(BigInteger
					.valueOf(i)));
			splits[i] = String.format("%10d", key).getBytes();
		}
		return splits;
	}

	/*
	 * 由调用方决定是否自动 flush 提交
	 */
	public static void insertData(HTableInterface table, Put put,
			boolean flush) throws IOException {
		// With flush false the Put waits in the client write buffer until the 12 MiB buffer fills
		// or the caller flushes or closes the table.
		table.setAutoFlush(flush);
		table.setWriteBufferSize(12 * 1024 * 1024);
		table.put(put);
	}

	/*
	 * 通过ＨTablePool取表，插入一个Int记录
	 */
	public static void insertData(Configuration cfg, String tableName,
			String familyName, String qualifierName, String rowKey, int value)
			throws IOException {
		// The pool lives only for this call; the value is stored as the bytes of an IntWritable,
		// four bytes, not as text.
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		table.setAutoFlush(true);
		table.setWriteBufferSize(12 * 1024 * 1024);
		Put pt = new Put(rowKey.getBytes());
		pt.add(familyName.getBytes(), qualifierName.getBytes(),
				Writables.getBytes(new IntWritable(value)));
		table.put(pt);
		table.close();
		pool.close();
	}

	/* 插入数据 */
	public static void insertData(Configuration cfg, String tableName,
			List<Put> puts) throws IOException {
		// All Puts in the list go through one table call, and autoflush sends them without waiting
		// for the caller.
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		table.setAutoFlush(true);
		table.setWriteBufferSize(12 * 1024 * 1024);
		table.put(puts);
		table.close();
		pool.close();
	}

	public static void insertData(Configuration cfg, String tableName, Put put)
			throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		table.setAutoFlush(true);
		table.setWriteBufferSize(12 * 1024 * 1024);
		table.put(put);
		table.close();
		pool.close();
	}

	/*
	 * 由调用方维护表，插入一个字符串记录
	 */
	public static void insertData(HTable table, String familyName,
			String qualifierName, String rowKey, String value)
			throws IOException {
		// The caller owns the table and its lifetime; only autoflush and buffer size are changed
		// on it here.
		table.setAutoFlush(true);
		table.setWriteBufferSize(12 * 1024 * 1024);
		Put pt = new Put(rowKey.getBytes());
		pt.add(familyName.getBytes(), qualifierName.getBytes(), value.getBytes());
		table.put(pt);
	}

	/*
	 * 插入一个Int记录
	 */
	public static void insertData(Configuration cfg, HTable table,
			String familyName, String qualifierName, String rowKey, int value)
			throws IOException {
		// cfg is not read; the int is encoded as IntWritable bytes, as in the pool-based int
		// overload.
		table.setAutoFlush(true);
		table.setWriteBufferSize(12 * 1024 * 1024);
		Put pt = new Put(rowKey.getBytes());
		pt.add(familyName.getBytes(), qualifierName.getBytes(),
				Writables.getBytes(new IntWritable(value)));
		table.put(pt);
	}

	/*
	 * 根据目标列的值进行查找，有性能开销
	 */
	public static ResultScanner searchDataByValue(Configuration cfg,
			String tableName, String familyName, String qualifierName,
			String value) throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		SingleColumnValueFilter filter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.EQUAL, value.getBytes());
		// Rows that lack the column are dropped; without this they would pass the filter.
		filter.setFilterIfMissing(true);
		Scan s = new Scan();
		s.setFilter(filter);
		// Up to 10000 rows come back per server round trip. Batch 10 caps each Result at 10 cells,
		// so a wide row may arrive as several Results.
		s.setCaching(10000);
		s.setCacheBlocks(true);
		s.setBatch(10);
		ResultScanner scanner = table.getScanner(s);
		// The table and pool stay open until the returned scanner is closed.
		return closingScanner(scanner, table, pool);
	}

	/*
	 * 支持根据指定的ROWKEY查询
	 */
	public static Result searchDataByRowKey(Configuration cfg, String tableName,
			String rowkey) throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		// If the row does not exist the Result is empty rather than null; it is already in memory,
		// so closing the pool first is fine.
		Get g = new Get(rowkey.getBytes());
		Result r = table.get(g);
		table.close();
		pool.close();
		return r;
	}

	/*
	 * 支持部分rowkey query
	 */
	public static ResultScanner searchFuzzyDataByRowKey(Configuration cfg,
			String tableName, String rowkey) throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		// RegexStringComparator looks for the pattern anywhere in the key, so "abc" matches
		// "xxabcyy"; anchor it with ^ or $ for prefix or suffix matches. Scan covers the whole
		// table.
		RowFilter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,
				new RegexStringComparator(rowkey));
		Scan s = new Scan();
		s.setFilter(filter);
		s.setCaching(10000);
		s.setBatch(10);
		ResultScanner scanner = table.getScanner(s);
		return closingScanner(scanner, table, pool);
	}

	/*
	 * 字符串可以按照字典排序，所以可以进行范围查询
	 */
	public static ResultScanner searchDataByRange(Configuration cfg,
			String tableName, String familyName, String qualifierName,
			String minValue, String maxValue) throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		List<Filter> filters = new ArrayList<Filter>();
		// Both bounds are inclusive and compare raw bytes lexicographically, so "9" sorts after
		// "10"; numbers stored as text need equal width for a numeric range.
		SingleColumnValueFilter minFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.GREATER_OR_EQUAL, minValue.getBytes());
		minFilter.setFilterIfMissing(true);
		SingleColumnValueFilter maxFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.LESS_OR_EQUAL, maxValue.getBytes());
		maxFilter.setFilterIfMissing(true);
		filters.add(maxFilter);
		filters.add(minFilter);
		Scan s = new Scan();
		s.setCaching(10000);
		s.setBatch(10);
		// MUST_PASS_ALL keeps a row only if both the lower and upper bound filters pass it.
		FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL,
				filters);
		s.setFilter(fl);
		ResultScanner scanner = table.getScanner(s);
		return closingScanner(scanner, table, pool);
	}

	/*
	 * 按照整数范围进行查询
	 */
	public static ResultScanner searchDataByRange(Configuration cfg,
			String tableName, String familyName, String qualifierName,
			int minValue, int maxValue) throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		List<Filter> filters = new ArrayList<Filter>();
		// Bounds are handed to IntComparator as decimal strings; rows missing the column fail both
		// filters.
		SingleColumnValueFilter minFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.GREATER_OR_EQUAL, new IntComparator(
						String.valueOf(minValue)));
		minFilter.setFilterIfMissing(true);
		SingleColumnValueFilter maxFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.LESS_OR_EQUAL, new IntComparator(
						String.valueOf(maxValue)));
		maxFilter.setFilterIfMissing(true);
		filters.add(maxFilter);
		filters.add(minFilter);
		Scan s = new Scan();
		s.setCaching(10000);
		s.setBatch(10);
		FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL,
				filters);
		s.setFilter(fl);
		ResultScanner scanner = table.getScanner(s);
		return closingScanner(scanner, table, pool);
	}

	/*
	 * 按照数字范围进行查询
	 */
	public static ResultScanner searchDataByRange(Configuration cfg,
			String tableName, String familyName, String qualifierName,
			long minValue, long maxValue) throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		List<Filter> filters = new ArrayList<Filter>();
		SingleColumnValueFilter minFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.GREATER_OR_EQUAL, new LongComparator(
						String.valueOf(minValue)));
		minFilter.setFilterIfMissing(true);
		SingleColumnValueFilter maxFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.LESS_OR_EQUAL, new LongComparator(
						String.valueOf(maxValue)));
		maxFilter.setFilterIfMissing(true);
		filters.add(maxFilter);
		filters.add(minFilter);
		Scan s = new Scan();
		// This overload fetches 5000 rows per round trip, half of what the other range scans use.
		s.setCaching(5000);
		s.setBatch(10);
		FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL,
				filters);
		s.setFilter(fl);
		ResultScanner scanner = table.getScanner(s);
		return closingScanner(scanner, table, pool);
	}

	/*
	 * 按数字范围查询，同时要求指定列等于给定值
	 */
	public static ResultScanner searchDataByRangeAndColumnValue(
			Configuration cfg, String tableName, String familyName,
			String qualifierName, long minValue, long maxValue,
			String familyName1, String qualifierName1, String value)
			throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		List<Filter> filters = new ArrayList<Filter>();
		SingleColumnValueFilter minFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.GREATER_OR_EQUAL, new LongComparator(
						String.valueOf(minValue)));
		minFilter.setFilterIfMissing(true);
		SingleColumnValueFilter maxFilter = new SingleColumnValueFilter(
				familyName.getBytes(), qualifierName.getBytes(),
				CompareFilter.CompareOp.LESS_OR_EQUAL, new LongComparator(
						String.valueOf(maxValue)));
		maxFilter.setFilterIfMissing(true);

		// A row must satisfy the numeric range on the first column and equal value on the second;
		// a row missing either column is skipped.
		SingleColumnValueFilter columnFilter = new SingleColumnValueFilter(
				familyName1.getBytes(), qualifierName1.getBytes(),
				CompareFilter.CompareOp.EQUAL, value.getBytes());
		columnFilter.setFilterIfMissing(true);

		filters.add(maxFilter);
		filters.add(minFilter);
		filters.add(columnFilter);
		Scan s = new Scan();
		// Caching is 50000 rows per round trip, so each fetch can hold many more rows in client
		// memory than the other scans.
		s.setCaching(50000);
		s.setBatch(10);
		FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL,
				filters);
		s.setFilter(fl);
		ResultScanner scanner = table.getScanner(s);
		return closingScanner(scanner, table, pool);
	}

	/*
	 * 删除数据
	 */
	public static void DeleteData(Configuration cfg, String tableName,
			String rowkey) throws IOException {
		HTablePool pool = new HTablePool(cfg, 1000);
		HTableInterface table = pool.getTable(tableName);
		// A Delete given only the row key removes every column of that row.
		Delete delete = new Delete(rowkey.getBytes());
		table.delete(delete);
		table.close();
		pool.close();
	}

	/*
	 * 调用方关闭扫描器时，一并关闭表和池
	 */
	private static ResultScanner closingScanner(final ResultScanner scanner,
			final HTableInterface table, final HTablePool pool) {
		// Reads pass straight to the wrapped scanner; iterating to the end does not release
		// anything, only close() does.
		return new ResultScanner() {
			public Result next() throws IOException {
				return scanner.next();
			}

			public Result[] next(int nbRows) throws IOException {
				return scanner.next(nbRows);
			}

			public Iterator<Result> iterator() {
				return scanner.iterator();
			}

			// The scanner is closed first, then the table, then the pool. An IOException from the
			// last two is printed rather than thrown, because ResultScanner.close() declares no
			// checked exception.
			public void close() {
				scanner.close();
				try {
					table.close();
					pool.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
