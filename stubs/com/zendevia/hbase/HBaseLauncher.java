package com.zendevia.hbase;

import org.apache.hadoop.hbase.master.HMaster;

/*
 * Launcher, not a stand-in: it starts (or stops) the real HBase 0.94 standalone on a newer JDK.
 * HBase 0.94 accepts only a java.version shaped like 1.x.y, which cannot be set with -D on the
 * java command line, so it is set here before any HBase class loads.
 */
public class HBaseLauncher {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.version", "1.8.0");
		HMaster.main(args);
	}
}
