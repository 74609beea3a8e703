/*
 * Wraps a protocolInterface (a RunNode, which RunNetwork casts back) with a name, a logical
 * position and outgoing links. RunNetwork.update replaces the three link vectors together, so
 * element i of each describes the same link.
 */
package gui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of the displayed overlay: its protocol data, name, logical address and logical links.
 * The links are kept as three parallel lists: neighbour, colour, width.
 */
class OverlayNode
{
   protocolInterface protocol;
   String name;
   /**
    * Stays 0,0 until a poll reports a logical address.
    */
   XYAddress address = new XYAddress(0, 0);

   Vector neighbors = new Vector();   //OverlayNode
   Vector colors = new Vector();      //Color
   Vector widths = new Vector();      //Integer

   OverlayNode(protocolInterface protocol)
   {
      this.protocol = protocol;
   }

   protocolInterface getProtocol() { return protocol; }
   String getName() { return name; }
   XYAddress getAddress() { return address; }

   Enumeration getLogicalNeighbor() { return neighbors.elements(); }
   Enumeration getLogicalColor() { return colors.elements(); }
   Enumeration getLogicalWidth() { return widths.elements(); }
}
