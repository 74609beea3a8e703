/*
 * Builds a solid-colour image for a named box of degrees and turns a GeoAddress into a pixel by
 * linear interpolation over that box. MapFactory compares maps through covers and their box edges,
 * and RunNetwork.position projects node positions through getPositionOnMap.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * A map: a blank placeholder image of one plain colour covering a longitude/latitude box. A position
 * is projected linearly into the image's pixels.
 */
class Map
{
   String name;
   float west, north, east, south;   //the box covered, in degrees
   Image image;

   Map(String name, float west, float north, float east, float south, int width, int height, Color color)
   {
      this.name = name;
      this.west = west;
      this.north = north;
      this.east = east;
      this.south = south;
      // TYPE_INT_RGB has no alpha, so the fill gives every pixel exactly the given colour; the
      // Graphics is disposed once the fill is done.
      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, width, height);
      g.dispose();
   }

   String getName() { return name; }
   Image getImage() { return image; }
   /**
    * A null observer works because a BufferedImage knows its size at once.
    */
   int getWidth() { return image.getWidth(null); }
   int getHeight() { return image.getHeight(null); }

   /** Whether the box from upleft to downright lies inside this map. */
   boolean covers(GeoAddress upleft, GeoAddress downright)
   {
      // Upleft supplies the west and north edges and downright the east and south ones; a box
      // touching the map's edge still counts as covered.
      return west <= upleft.longitude && downright.longitude <= east
         && upleft.latitude <= north && south <= downright.latitude;
   }

   XYAddress getPositionOnMap(GeoAddress geo)
   {
      // Latitude is measured down from north because pixel y grows downward; e.g. on the World map
      // (720x360), longitude 0, latitude 45 gives x = 180/360*720 = 360 and y = 45/180*360 = 90.
      return new XYAddress((int)((geo.longitude - west) / (east - west) * getWidth()),
                           (int)((north - geo.latitude) / (north - south) * getHeight()));
   }

   // The effective area is the whole image.
   XYAddress getEffStartPoint() { return new XYAddress(0, 0); }
   int getEffWidth() { return getWidth(); }
   int getEffHeight() { return getHeight(); }
}
