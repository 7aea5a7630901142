/*
 * Builds a GenaRectangle with a user id and four 2D vertices. It reads them either from a stream
 * (an id int, then x and y floats for each vertex) or from an ElHolderRectangle whose flat array
 * holds x0, y0 through x3, y3.
 */
package com.jalrorel.game.kingdom.importers;

import com.jalrorel.game.kingdom.loaddata.ElHolderRectangle;
import com.jalrorel.game.kingdom.m3g.GenaRectangle;

import java.io.DataInputStream;
import java.io.IOException;

public class RectangleImporter {
    /**
     * One scratch pair reused for every vertex in both loads.
     */
    private static float[] vertex = new float[2];
    public static GenaRectangle load(DataInputStream dis) throws IOException {
        GenaRectangle rect = new GenaRectangle();
        rect.setUserID(dis.readInt());
        for (int i = 0; i < 4; i++) {
            vertex[0] = dis.readFloat();
            vertex[1] = dis.readFloat();
            rect.setVertex(i, vertex);
        }
        return rect;
    }

    public static GenaRectangle load(ElHolderRectangle rectangle) {
        GenaRectangle rect = new GenaRectangle();
        rect.setUserID(rectangle.getId());
        float[] vertexes = rectangle.getVertexes();
        for (int i = 0; i < 4; i++) {
            vertex[0] = vertexes[i * 2];
            vertex[1] = vertexes[i * 2 + 1];
            rect.setVertex(i, vertex);
        }
        return rect;
    }
}
