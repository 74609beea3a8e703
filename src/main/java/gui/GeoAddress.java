/*
 * Holds one longitude/latitude pair; toString prints it as longitude,latitude, the form poll later
 * splits at the comma.
 */
package gui;

/**
 * A geographic position in degrees: longitude east, latitude north.
 */
class GeoAddress
{
   float longitude;
   float latitude;

   GeoAddress(float longitude, float latitude)
   {
      this.longitude = longitude;
      this.latitude = latitude;
   }

   public String toString()
   {
      return longitude + "," + latitude;
   }
}
