/*
 * Single-method interface, so an anonymous class or lambda can serve as the action run on each
 * joined node.
 */
package com.dravania.sharelens.util;

import com.dravania.sharelens.ChordController;

/**
 * Called once for each joined node by ChordController.forEachJoinedNode.
 */
public interface JoinedNodeIteratorCallback {

    void node(ChordController.JoinedNode node);
}
