/*
 * Plain integer x,y pair used both for logical addresses and for map pixels.
 */
package gui;

/**
 * A position in the display's world coordinates: a logical address, or a pixel on a map.
 */
class XYAddress
{
   int x;
   int y;

   XYAddress(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   int getX() { return x; }
   int getY() { return y; }
}
