/*
 * Checks the display's rules on hand-built nodes, with no RunServer. node makes a running RunNode
 * and wraps it in an OverlayNode at a given position. network feeds nodes to a RunNetwork, which
 * links them from their neighbour lists. The tests cover next hops toward a tree root, picking the
 * nearest running node, back and forward history, and choosing the smallest map that covers the
 * nodes.
 */
package gui;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the display's jobs rest on. */
public class GUIRulesTest
{
   /**
    * Incremented per node so every RunNode is built with a distinct number.
    */
   static int sockets;

   static OverlayNode node(String overlay, int x, int y, String neighbors)
   {
      RunNode r = new RunNode(0, ++sockets, "host");
      r.running = true;
      r.overlayID = overlay;
      // Neighbours are named by these "x,y" addresses, separated by spaces; the geo address is
      // x/10, -y/10, e.g. 110,100 gives 11,-10.
      r.logicalAddress = x + "," + y;
      r.neighbors = neighbors;
      r.geoAddress = new GeoAddress(x / 10, -y / 10);
      OverlayNode n = new OverlayNode(r);
      n.address = new XYAddress(x, y);
      return n;
   }

   static RunNetwork network(OverlayNode [] nodes)
   {
      Vector all = new Vector();
      for (int ii=0; ii<nodes.length; ++ii) all.addElement(nodes[ii]);
      RunNetwork net = new RunNetwork(null);
      net.update(all);
      return net;
   }

   @Test
   public void nextHopIsTheNeighbourNearestToTheRoot()
   {
      // a - b - c - e in a row, d linked to a and c, g only to e; x in another overlay
      OverlayNode a = node("o", 0, 0, "100,0 100,80");
      OverlayNode b = node("o", 100, 0, "0,0 200,0");
      OverlayNode c = node("o", 200, 0, "100,0 100,80 300,0");
      OverlayNode d = node("o", 100, 80, "0,0 200,0");
      OverlayNode e = node("o", 300, 0, "200,0");
      OverlayNode g = node("o", 100, 200, "300,0");
      OverlayNode x = node("p", 100, 0, "0,0");
      RunNetwork net = network(new OverlayNode[] {a, b, c, d, e, g, x});
      // x's link to 0,0 is not made across overlays, and only the six nodes of overlay o are
      // listed although seven were given.
      assertEquals(0, x.neighbors.size());   //no link across overlays
      assertEquals(6, net.getPhyNodes().size());
      // the tree rooted at a: b and d under a, c under b (nearer than d), e under c
      assertSame(a, net.getLogicalNextHop(b, a));
      assertSame(a, net.getLogicalNextHop(d, a));
      // Of c's neighbours, b is 100 from a and d about 128, so b is chosen.
      assertSame(b, net.getLogicalNextHop(c, a));
      assertSame(c, net.getLogicalNextHop(e, a));
      // The root is its own next hop.
      assertSame(a, net.getLogicalNextHop(a, a));
      // rooted at d, g's only neighbour is farther than g itself: g is left out
      assertSame(g, net.getLogicalNextHop(g, d));
   }

   @Test
   public void findClosestTakesTheNearestRunningNodeWithinTheRadius()
   {
      OverlayNode a = node("o", 100, 100, "");
      OverlayNode b = node("o", 110, 100, "");
      OverlayNode c = node("o", 103, 100, "");
      ((RunNode) c.getProtocol()).running = false;
      RunNetwork net = network(new OverlayNode[] {a, b, c});
      // At 104,100 with radius 5: c is 1 away but not running, a is 4 away and b is 6, so a; at
      // 106,100 b is 4 away; at 100,106 nothing is within 5.
      assertSame(a, net.findClosest(new XYAddress(104, 100), 5));
      assertSame(b, net.findClosest(new XYAddress(106, 100), 5));
      assertNull(net.findClosest(new XYAddress(100, 106), 5));
      Map world = new MapFactory().getMap(0);   //b at 11,-10 is pixel (382,200)
      net.setGeographic(world, 1);
      // In the geographic view positions are map pixels, and radius 0 needs an exact hit; the
      // logical view has no node at that point.
      assertSame(b, net.findClosest(new XYAddress(382, 200), 0));
      net.setLogical();
      assertNull(net.findClosest(new XYAddress(382, 200), 0));
   }

   @Test
   public void historyStopsAtItsEndsAndDropsForwardViews()
   {
      ViewHistory h = new ViewHistory();
      assertNull(h.back());
      View v1 = new View(1, 0, 0, 0, true, "o");
      View v2 = new View(2, 0, 0, 0, false, "o");
      View v3 = new View(3, 0, 0, 0, false, "o");
      h.addView(v1);
      h.addView(v2);
      // A newly added view is current, so there is nothing forward.
      assertNull(h.forward());
      assertSame(v1, h.back());
      assertNull(h.back());
      h.addView(v3);   //v2 is dropped
      assertNull(h.forward());
      assertSame(v1, h.back());
      assertSame(v3, h.forward());
   }

   @Test
   public void theSmallestCoveringMapIsChosen()
   {
      MapFactory f = new MapFactory();
      // Nodes within Europe give Europe and a lone North American node gives North America; nodes
      // spanning both, or the whole globe, fall back to World.
      assertEquals("Europe", f.getMap(new GeoAddress(2, 52), new GeoAddress(10, 48)).getName());
      assertEquals("North America", f.getMap(new GeoAddress(-74, 40), new GeoAddress(-74, 40)).getName());
      assertEquals("World", f.getMap(new GeoAddress(-74, 50), new GeoAddress(10, 40)).getName());
      assertEquals("World", f.getMap(new GeoAddress(-180, 90), new GeoAddress(180, -90)).getName());
   }
}
