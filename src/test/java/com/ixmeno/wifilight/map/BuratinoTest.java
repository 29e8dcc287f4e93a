/*
 * Checks the zoom:column:row keys from Buratino for a box and for a circle, including wrap-around
 * at the antimeridian.
 */
package com.ixmeno.wifilight.map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BuratinoTest {

    @Test
    public void squareKeysCoverTheBoxAndWrapAtTheAntimeridian() {
        // zoom 3 has 4 columns of 90 degrees of longitude and 2 rows of 90 degrees of latitude
        HashSet<String> box = Buratino.getFitSquares(10, 10, -10, -10, 3);
        assertEquals(4, box.size());
        assertTrue(box.contains("3:1:0") && box.contains("3:2:1"));

        // Edges at -170 and 170 cross the antimeridian, so only the outer columns 3 and 0 are
        // taken, not the two between them.
        HashSet<String> wrapped = Buratino.getFitSquares(-170, 10, 170, 5, 3);
        assertEquals(2, wrapped.size());
        assertTrue(wrapped.contains("3:3:0") && wrapped.contains("3:0:0"));

        // a circle whose west edge falls below -180 takes the last column, not column -1
        HashSet<String> near = Buratino.getNearestSquares(10, -179.99, 5000, 3);
        assertEquals(2, near.size());
        assertTrue(near.contains("3:3:0") && near.contains("3:0:0"));
    }
}
