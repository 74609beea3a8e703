/*
 * Holds a fixed list of placeholder maps and picks, for a geographic box, the smallest map
 * containing it, falling back to the first. RunControlGUI lists the maps in this index order after
 * its Auto entry.
 */
package gui;

import java.awt.Color;
import java.util.Vector;

/**
 * The maps the geographic view can show; the first one is the world.
 */
class MapFactory
{
   Vector maps = new Vector();

   MapFactory()
   {
      maps.addElement(new Map("World", -180, 90, 180, -90, 720, 360, new Color(200, 225, 240)));
      maps.addElement(new Map("Europe", -25, 72, 45, 34, 700, 380, new Color(215, 235, 205)));
      maps.addElement(new Map("North America", -170, 75, -50, 10, 720, 390, new Color(235, 225, 200)));
   }

   int getMapCount() { return maps.size(); }

   Map getMap(int index) { return (Map) maps.elementAt(index); }

   /** The smallest map covering the box from upleft to downright, else the world. */
   Map getMap(GeoAddress upleft, GeoAddress downright)
   {
      // Starting from index 0 makes the world the answer when nothing smaller covers the box; e.g.
      // a box inside Europe compares 70*38 = 2660 against 360*180 = 64800 and Europe wins, and
      // ties keep the earlier map because the test is strict.
      Map best = getMap(0);
      for (int ii=0; ii<maps.size(); ++ii)
      {
         Map m = getMap(ii);
         if (m.covers(upleft, downright)
               && (m.east - m.west) * (m.north - m.south) < (best.east - best.west) * (best.north - best.south))
            best = m;
      }
      return best;
   }
}
