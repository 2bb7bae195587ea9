package com.fentanix.eaglememex.segmenter;

import java.util.List;
import java.util.Vector;

/**
 * XMLSegmentNode is part of the segmenter process. It
 * is a node in the segmentation tree.
 */

class XMLSegmentNode {
  /**
   * Depth of this node in the segmentation tree, as passed by the caller; no check ties it to the
   * parent's level.
   */
  public int level;
  public String tag;
  public XMLSegmentNode parent;
  /**
   * Child nodes in the order addSon was called; never null.
   */
  public List sons = new Vector();
  public int startSegNumber; // starting of the sentence 
  public int endSegNumber;   // ending of the sentece

  /**
   * Constructor to create a new sen segment node
   */
     
  public XMLSegmentNode(XMLSegmentNode parent, String tag,int lev, int segNumber) {
    this.parent=parent;
    this.tag = tag;
    this.level = lev;
    // endSegNumber is not set here and stays 0 until the caller assigns it.
    this.startSegNumber = segNumber;
  }
  
  /**
   * Adds a sentence to the sentence list
   *
   * @param son  the sentence to be added to the buffer
   */
  protected void addSon(XMLSegmentNode son) {
    sons.add(son);
  }
  
  
}
