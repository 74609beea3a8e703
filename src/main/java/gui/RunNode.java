/*
 * Holds one polled socket's stats as strings plus its status code, and turns the status into the
 * colour and shape code through which it is drawn. RunNetwork creates one per portal/socket pair
 * and rewrites its fields on every poll; getDetails and matchSearch build text from the same
 * fields.
 */
package gui;

import java.awt.Color;

/**
 * The data of one socket of a RunServer, as polled from its portal.
 */
class RunNode implements protocolInterface
{
   static final int DEAD = -1;   //its RunServer was told to exit

   int portal;      //portal index at the monitor
   int socket;      //socket number, from 1
   String hostName = "";

   boolean running;
   int status;      //Node/State: 0 not joined, 1 joined, 2 joined and leader; or DEAD
   String overlayID = "";
   String name = "";
   String logicalAddress = "";
   String neighbors = "";
   String physicalAddress = "";
   /**
    * Stays at 0,0 until a geographic stat arrives.
    */
   GeoAddress geoAddress = new GeoAddress(0, 0);

   RunNode(int portal, int socket, String hostName)
   {
      this.portal = portal;
      this.socket = socket;
      this.hostName = hostName;
   }

   void setStatus(int status) { this.status = status; }

   public Color getColor()
   {
      // Joined is green, leader orange, not joined yellow, and DEAD or any other value grey.
      switch (status)
      {
         case 1: return Color.green;
         case 2: return Color.orange;
         case 0: return Color.yellow;
         default: return Color.gray;
      }
   }

   // joined: circle, leader: triangle, not joined or dead: square
   public int getShape()
   {
      if (status == 1) return 0;
      if (status == 2) return 1;
      return 2;
   }

   GeoAddress getGeoAddress() { return geoAddress; }
   String getHostName() { return hostName; }
   String getPhysicalNetworkAddress() { return physicalAddress; }
   int getPortalIndex() { return portal; }

   String getDetails()
   {
      return "Node " + name + " (portal " + portal + ", socket " + socket + ", host " + hostName + ")"
         + "\n   overlay " + overlayID + ", state " + (status == DEAD ? "dead" : "" + status)
         + (running ? ", running" : ", stopped")
         + "\n   logical " + logicalAddress + ", neighbors " + neighbors
         + "\n   geographic " + geoAddress + ", physical " + physicalAddress;
   }

   /** Whether the name, host name, physical or logical address contains text, ignoring case. */
   boolean matchSearch(String text)
   {
      // The search text is lowered once; an empty text matches every node, since indexOf of an
      // empty string is 0.
      String t = text.toLowerCase();
      return name.toLowerCase().indexOf(t) >= 0 || hostName.toLowerCase().indexOf(t) >= 0
         || physicalAddress.toLowerCase().indexOf(t) >= 0 || logicalAddress.indexOf(t) >= 0;
   }
}
