package com.fentanix.tm.kdtree;

/**
 * One node of the fuzzy index: a k-d tree over the trigram keys of the segments of one
 * language. A node holds the ids of the entries whose segments share its key (DATA, joined by
 * "|").
 */
public class KdTree
{
	/**
	 * ids of the entries of this node, joined by "|"
	 */
	public String DATA;

	/**
	 * depth of the node in its tree; the root is level 0
	 */
	public int LEVEL = 0;

	/**
	 * a node that holds only entry ids
	 */
	public KdTree(String data)
	{
		DATA = data;
	}

	/**
	 * a node as the database stores it; only its entry ids are kept: the callers pass null as
	 * parent and set LEVEL
	 */
	public KdTree(String data, int keyLen, char[] key, int replclasses, String idKd, String idParent,
			String idLoSon, String idHiSon, KdTree parent)
	{
		// Only the entry ids are kept. The other values are accepted so that a node can be built
		// straight from the stored row.
		DATA = data;
	}

	/**
	 * the nodes log nothing
	 */
	public static void setLogLevel(int logLevel)
	{
	}

	public static int max(int a, int b)
	{
		return (a > b) ? a : b;
	}
}
