package com.fentanix.tm.kdtree;

import java.util.Hashtable;
import java.util.Map;

/**
 * The fuzzy index of one language: its trees, each found by the id of its root node, and all
 * their nodes by id.
 */
public class MultipleKdTree
{
	/**
	 * root nodes, id -> KdTree
	 */
	public Map NEWROOTNODES = new Hashtable();

	/**
	 * every node, id -> KdTree
	 */
	public Map NEWCHILDNODES = new Hashtable();

	/**
	 * 1 once the index has been read from the database
	 */
	public int LOADED = 0;

	/**
	 * lang is not kept. A new index has no nodes and LOADED 0.
	 */
	public MultipleKdTree(String lang)
	{
	}

	/**
	 * Adds a root node read from the database; notrigrams is the length of its key.
	 */
	public void newaddexistingrootnode(String data, char[] key, int notrigrams, int replclasses,
			String idKd, String idParent, String idLoSon, String idHiSon, int level)
	{
		KdTree root = new KdTree(data, notrigrams, key, replclasses, idKd, idParent, idLoSon, idHiSon,
				null);
		root.LEVEL = level;
		// Roots go only into NEWROOTNODES, not NEWCHILDNODES. A second root with the same idKd
		// replaces the first.
		NEWROOTNODES.put(idKd, root);
	}

	public Map returnChildNodes()
	{
		// This is the index's own map, so the caller's changes show in the index.
		return NEWCHILDNODES;
	}
}
