/*
 * A snapshot that ViewHistory stores, so back and forward can restore zoom, origin, view mode,
 * auto fit and chosen overlay together.
 */
package gui;

/**
 * One state of the display: zoom, origin, logical or geographic mode, auto fit and overlay.
 */
class View
{
   float scale;
   int viewX;
   int viewY;
   int mode;
   boolean autofit;
   String overlayID;

   View(float scale, int viewX, int viewY, int mode, boolean autofit, String overlayID)
   {
      this.scale = scale;
      this.viewX = viewX;
      this.viewY = viewY;
      this.mode = mode;
      this.autofit = autofit;
      this.overlayID = overlayID;
   }
}
