package com.fentanix.tm.kdtree;

/**
 * One node of the fuzzy index: a k-d tree over the trigram keys of the segments of one
 * language. A node holds the ids of the entries whose segments share its key (DATA, joined by
 * "|"), the key (one char per trigram), and the ids of the node, its parent and its lower and
 * higher sons as the database stores them.
 */
public class KdTree
{
	private static int iLogLevel = 0;

	/**
	 * ids of the entries of this node, joined by "|"
	 */
	public String DATA;

	/**
	 * depth of the node in its tree; the root is level 0
	 */
	public int LEVEL = 0;

	private int keyLen = 0;

	private char[] key = null;

	private int replclasses = 0;

	private String idKd = null;

	private String idParent = null;

	private String idLoSon = null;

	private String idHiSon = null;

	/**
	 * a node that holds only entry ids
	 */
	public KdTree(String data)
	{
		DATA = data;
	}

	/**
	 * a node as the database stores it; parent is not kept: the callers pass null and set LEVEL
	 */
	public KdTree(String data, int keyLen, char[] key, int replclasses, String idKd, String idParent,
			String idLoSon, String idHiSon, KdTree parent)
	{
		DATA = data;
		this.keyLen = keyLen;
		this.key = key;
		this.replclasses = replclasses;
		this.idKd = idKd;
		this.idParent = idParent;
		this.idLoSon = idLoSon;
		this.idHiSon = idHiSon;
	}

	public static void setLogLevel(int logLevel)
	{
		iLogLevel = logLevel;
	}

	public static int max(int a, int b)
	{
		return (a > b) ? a : b;
	}
}
