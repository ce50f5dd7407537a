/*
 * Starts an HBase master on a daemon thread in this JVM, waits until it accepts table operations,
 * and seeds table utils_test once for the whole class. Each test then calls one Utils operation
 * and checks stored cells or the scanned row keys, in key order. The tests share the seeded rows,
 * and any rows or tables they add are their own. releases runs a job on a private connection to
 * check that the job gives up its connection references.
 */
package com.zendevia.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.PleaseHoldException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * 针对本JVM内启动的HBase 0.94，每个操作一个测试
 */
public class UtilsTest {
	static final String TABLE = "utils_test";
	static Configuration cfg;
	static HBaseAdmin admin;

	@BeforeClass
	public static void startHBase() throws Exception {
		final String dir = new File("target/hbase").getAbsolutePath();
		Thread hbase = new Thread() {
			public void run() {
				try {
					HBaseLauncher.main(new String[] { "-Dhbase.tmp.dir=" + dir,
							"-Dhbase.rootdir=file://" + dir + "/hbase", "start" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// As a daemon thread, the master does not keep the JVM alive once the tests finish.
		hbase.setDaemon(true);
		hbase.start();
		cfg = HBaseConfiguration.create();
		admin = new HBaseAdmin(cfg);
		// The master answers before it takes table operations: wait for those.
		boolean ready = false;
		// Disabling a table that doesn't exist throws TableNotFoundException once the master
		// serves table operations. PleaseHoldException means it is still starting, so the loop
		// retries every 500 ms with no time limit, and any other exception fails setup.
		while (!ready) {
			try {
				admin.disableTable("utils_none");
			} catch (TableNotFoundException e) {
				ready = true;
			} catch (PleaseHoldException e) {
				Thread.sleep(500);
			}
		}

		// k1..k3 carry name, age (int) and score (long); k4 only age.
		Utils.deleteTable(cfg, TABLE);
		// The seeded rows are k1 (age -7), k2 (5), k3 (12) and k4 (0). The writes use every
		// insertData form: a single Put, a list of Puts, a table name and an open HTable.
		Utils.creatTable(cfg, TABLE, "f");
		Utils.insertData(cfg, TABLE, put("k1", "score", Bytes.toBytes(-20L)));
		Utils.insertData(cfg, TABLE, Arrays.asList(
				put("k2", "score", Bytes.toBytes(3L)),
				put("k3", "score", Bytes.toBytes(40L))));
		Utils.insertData(cfg, TABLE, "f", "age", "k1", -7);
		HTable table = new HTable(cfg, TABLE);
		Utils.insertData(cfg, table, "f", "age", "k2", 5);
		Utils.insertData(cfg, table, "f", "age", "k3", 12);
		Utils.insertData(cfg, table, "f", "age", "k4", 0);
		Utils.insertData(table, "f", "name", "k1", "ann");
		Utils.insertData(table, "f", "name", "k2", "bob");
		Utils.insertData(table, "f", "name", "k3", "cat");
		table.close();
	}

	static Put put(String row, String qualifier, byte[] value) {
		Put p = new Put(row.getBytes());
		p.add("f".getBytes(), qualifier.getBytes(), value);
		return p;
	}

	/**
	 * Scans return rows sorted by key, so the lists can be compared with asList in key order.
	 */
	static List<String> rows(ResultScanner scanner) {
		List<String> rows = new ArrayList<String>();
		for (Result r : scanner) {
			rows.add(Bytes.toString(r.getRow()));
		}
		scanner.close();
		return rows;
	}

	interface Job {
		void run(Configuration c) throws Exception;
	}

	// True when the job, its scanner closed, holds no reference to its connection.
	static boolean releases(Job job) throws Exception {
		// A unique hbase.client.instance.id keeps this connection out of the one cached for cfg.
		// getConnection counts references, so isClosed is true only if every reference the job
		// took was released.
		Configuration c = new Configuration(cfg);
		c.set("hbase.client.instance.id", String.valueOf(System.nanoTime()));
		HConnection connection = HConnectionManager.getConnection(c);
		job.run(c);
		connection.close();
		return connection.isClosed();
	}

	/**
	 * Gives null when the row has no such cell in family f.
	 */
	static byte[] cell(String row, String qualifier) throws Exception {
		return Utils.searchDataByRowKey(cfg, TABLE, row).getValue(
				"f".getBytes(), qualifier.getBytes());
	}

	@Test
	public void creatTableSetsFamilyAndKeepsExistingTable() throws Exception {
		// Table TABLE already exists, so this call is expected to leave it as it was: only family
		// f with its settings and k1's data.
		Utils.creatTable(cfg, TABLE, "g");
		HTableDescriptor desc = admin.getTableDescriptor(TABLE.getBytes());
		assertEquals(1, desc.getFamilies().size());
		HColumnDescriptor f = desc.getFamily("f".getBytes());
		assertEquals(Compression.Algorithm.LZO, f.getCompression());
		assertEquals(StoreFile.BloomType.ROWCOL, f.getBloomFilterType());
		assertEquals(3, f.getMaxVersions());
		assertTrue(f.isInMemory());
		assertEquals(DataBlockEncoding.FAST_DIFF, f.getDataBlockEncoding());
		assertEquals("ann", Bytes.toString(cell("k1", "name")));
	}

	@Test
	public void creatTableWithSplitsGivesRegions() throws Exception {
		Utils.deleteTable(cfg, "utils_split");
		// Four regions come from the three split keys that getHexSplits returns for these
		// arguments.
		Utils.creatTable(cfg, "utils_split", "f",
				Utils.getHexSplits("0", "1000", 4));
		HTable table = new HTable(cfg, "utils_split");
		assertEquals(4, table.getStartKeys().length);
		table.close();
	}

	@Test
	public void deleteTableDropsIt() throws Exception {
		Utils.creatTable(cfg, "utils_drop", "f");
		Utils.deleteTable(cfg, "utils_drop");
		assertFalse(admin.tableExists("utils_drop"));
		// Deleting the table a second time, after it is gone, is expected not to throw.
		Utils.deleteTable(cfg, "utils_drop");
	}

	@Test
	public void insertDataFormsWriteTheirCells() throws Exception {
		assertEquals(-20L, Bytes.toLong(cell("k1", "score")));
		assertEquals(3L, Bytes.toLong(cell("k2", "score")));
		assertEquals(-7, Bytes.toInt(cell("k1", "age")));
		assertEquals(5, Bytes.toInt(cell("k2", "age")));
		assertEquals("bob", Bytes.toString(cell("k2", "name")));
		HTable table = new HTable(cfg, TABLE);
		// With false passed, the Put is expected to stay unseen in reads until flushCommits sends
		// it.
		Utils.insertData(table, put("k5", "note", "later".getBytes()), false);
		assertTrue(Utils.searchDataByRowKey(cfg, TABLE, "k5").isEmpty());
		table.flushCommits();
		assertEquals("later", Bytes.toString(cell("k5", "note")));
		table.close();
	}

	@Test
	public void searchDataByRowKeyGivesRowOrEmpty() throws Exception {
		Result r = Utils.searchDataByRowKey(cfg, TABLE, "k3");
		// k3 holds name, age and score, so three cells are expected.
		assertEquals(3, r.size());
		assertTrue(Utils.searchDataByRowKey(cfg, TABLE, "none").isEmpty());
		assertTrue(releases(c -> Utils.searchDataByRowKey(c, TABLE, "k3")));
	}

	@Test
	public void searchDataByValueMatchesColumn() throws Exception {
		assertEquals(Arrays.asList("k2"),
				rows(Utils.searchDataByValue(cfg, TABLE, "f", "name", "bob")));
		assertTrue(releases(c -> rows(Utils.searchDataByValue(c, TABLE, "f",
				"name", "bob"))));
	}

	@Test
	public void searchFuzzyDataByRowKeyMatchesPart() throws Exception {
		// Only key k3 contains "3".
		assertEquals(Arrays.asList("k3"),
				rows(Utils.searchFuzzyDataByRowKey(cfg, TABLE, "3")));
		assertTrue(releases(c -> rows(Utils.searchFuzzyDataByRowKey(c, TABLE,
				"3"))));
	}

	@Test
	public void searchDataByRangeOnStrings() throws Exception {
		// ann (k1) and bob (k2) are both expected back, so both bounds count as inclusive; cat
		// lies above the range and k4 has no name.
		assertEquals(Arrays.asList("k1", "k2"), rows(Utils.searchDataByRange(
				cfg, TABLE, "f", "name", "ann", "bob")));
		assertTrue(releases(c -> rows(Utils.searchDataByRange(c, TABLE, "f",
				"name", "ann", "bob"))));
	}

	@Test
	public void searchDataByRangeOnInts() throws Exception {
		// -7, 5 and 0 match, 12 does not. This requires a signed comparison: as raw bytes, -7
		// begins with 0xFF and would sort above 5.
		assertEquals(Arrays.asList("k1", "k2", "k4"), rows(Utils
				.searchDataByRange(cfg, TABLE, "f", "age", -10, 5)));
	}

	@Test
	public void searchDataByRangeOnLongs() throws Exception {
		// Scores -20 and 3 fall within -30..3, while 40 does not.
		assertEquals(Arrays.asList("k1", "k2"), rows(Utils.searchDataByRange(
				cfg, TABLE, "f", "score", -30L, 3L)));
	}

	@Test
	public void searchDataByRangeAndColumnValueNeedsBoth() throws Exception {
		// Only k1 has both a score in range (-20) and the name ann. In the second query, scores
		// 0..50 match k2 and k3, but neither is named ann, so the result is empty.
		assertEquals(Arrays.asList("k1"), rows(Utils
				.searchDataByRangeAndColumnValue(cfg, TABLE, "f", "score",
						-30L, 3L, "f", "name", "ann")));
		assertEquals(Arrays.asList(), rows(Utils
				.searchDataByRangeAndColumnValue(cfg, TABLE, "f", "score", 0L,
						50L, "f", "name", "ann")));
	}

	@Test
	public void deleteDataRemovesOnlyThatRow() throws Exception {
		// k9 is added and removed within this test so the seeded rows stay as they are. The
		// releases call deletes the row again after it is already gone.
		Utils.insertData(cfg, TABLE, put("k9", "note", "gone".getBytes()));
		Utils.DeleteData(cfg, TABLE, "k9");
		assertTrue(Utils.searchDataByRowKey(cfg, TABLE, "k9").isEmpty());
		assertFalse(Utils.searchDataByRowKey(cfg, TABLE, "k1").isEmpty());
		assertTrue(releases(c -> Utils.DeleteData(c, TABLE, "k9")));
	}

	@Test
	public void getHexSplitsGivesPaddedKeys() {
		// The span 0..1000 in 4 parts gives the interior boundaries 250, 500 and 750,
		// right-aligned in 10 characters; a single region needs no split key.
		byte[][] splits = Utils.getHexSplits("0", "1000", 4);
		assertEquals(3, splits.length);
		assertArrayEquals("       250".getBytes(), splits[0]);
		assertArrayEquals("       500".getBytes(), splits[1]);
		assertArrayEquals("       750".getBytes(), splits[2]);
		assertEquals(0, Utils.getHexSplits("0", "1000", 1).length);
	}
}
