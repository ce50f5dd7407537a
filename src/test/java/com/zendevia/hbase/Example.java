/*
 * Demonstrates the table helpers against the HBase found through the default configuration. It
 * drops and recreates table "example" with family f, so each run starts empty, and writes a name
 * string and a 4-byte int age for each of four rows. It then prints a value lookup, an age range
 * lookup and a row-key lookup, deletes row1, prints that row again and drops the table. The two
 * print overloads turn scan results and single results into console lines.
 */
package com.zendevia.hbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;

/*
 * 示例：建表、写入、查询、删除，面向本机的HBase
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Configuration cfg = HBaseConfiguration.create();
		String tableName = "example";
		Utils.deleteTable(cfg, tableName);
		Utils.creatTable(cfg, tableName, "f");
		HTable table = new HTable(cfg, tableName);
		// "ann" appears twice, so the value search below should list both row1 and row3; ages -4
		// and 17 are the only ones that lie within -10..20.
		String[] names = { "tom", "ann", "bob", "ann" };
		int[] ages = { 31, -4, 17, 52 };
		for (int i = 0; i < names.length; i++) {
			Utils.insertData(table, "f", "name", "row" + i, names[i]);
			Utils.insertData(cfg, table, "f", "age", "row" + i, ages[i]);
		}
		table.close();

		System.out.println("name = ann:");
		print(Utils.searchDataByValue(cfg, tableName, "f", "name", "ann"));
		System.out.println("age from -10 to 20:");
		print(Utils.searchDataByRange(cfg, tableName, "f", "age", -10, 20));
		System.out.println("row2:");
		print(Utils.searchDataByRowKey(cfg, tableName, "row2"));

		Utils.DeleteData(cfg, tableName, "row1");
		System.out.println("row1 after delete:");
		print(Utils.searchDataByRowKey(cfg, tableName, "row1"));
		Utils.deleteTable(cfg, tableName);
	}

	static void print(ResultScanner scanner) {
		for (Result r : scanner) {
			print(r);
		}
		// Closing the scanner after the loop releases its server-side resources; it stays open if
		// printing throws.
		scanner.close();
	}

	static void print(Result r) {
		if (r.isEmpty()) {
			// A deleted or missing row gives an empty result, so the row1 lookup after the delete
			// prints this marker.
			System.out.println("  (none)");
		}
		for (KeyValue kv : r.raw()) {
			byte[] v = kv.getValue();
			// age cells are 4-byte ints, name cells are strings
			String value = "age".equals(new String(kv.getQualifier())) ? String
					.valueOf(Bytes.toInt(v)) : new String(v);
			System.out.println("  " + new String(kv.getRow()) + " "
					+ new String(kv.getQualifier()) + "=" + value);
		}
	}
}
