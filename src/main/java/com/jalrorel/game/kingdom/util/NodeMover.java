/*
 * Moves every queued NodeToMove once per process() call and drops those that arrive.
 */
package com.jalrorel.game.kingdom.util;

import java.util.ArrayList;
import java.util.List;

public class NodeMover {

    public static List<NodeToMove> nodesToMove = new ArrayList<NodeToMove>();
    public static List<NodeToMove> nodesWhichReachedDestination = new ArrayList<NodeToMove>();

    public static void process() {
        for (NodeToMove node : nodesToMove) {
            node.move();
            if (node.isReachedDestination()) {
                nodesWhichReachedDestination.add(node);
            }
        }
        // Removal is deferred until after the loop, because removing while iterating throws
        // ConcurrentModificationException.
        nodesToMove.removeAll(nodesWhichReachedDestination);
        nodesWhichReachedDestination.clear();
    }
}
