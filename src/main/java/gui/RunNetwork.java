/*
 * Keeps a snapshot of every socket on every active portal and the subset belonging to one chosen
 * overlay. A daemon thread started by start calls poll every pollInterval ms: poll asks each
 * portal for its socket count, then for each socket's stats, builds or reuses an OverlayNode per
 * portal/socket pair and passes the list to update. update resolves neighbour addresses into links
 * and swaps in new collections under lock, and rebuild then derives overlayIDs, phy_nodes and
 * active_nodes. The getters, position, findClosest and getLogicalNextHop answer from these
 * collections between polls.
 */
package gui;

import hypercast.HyperCastStatsException;
import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.util.XmlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xpath.XPath;

import runcontrol.RunControl;

/**
 * The overlay model the display draws. A background thread polls every active portal through
 * the RunControl's CommandRunner and keeps one OverlayNode per portal and socket. The display
 * shows the nodes of one overlay, chosen by overlay ID.
 */
class RunNetwork implements Runnable
{
   static Color phyNodeColor = Color.black;   //the dot in the middle of each node
   static Color linkColor = Color.darkGray;
   static Color gridColor = new Color(225, 225, 225);
   static int pollInterval = 2000;   //ms between two polls

   // The stats read for each socket, under /Portal/Appl/Socket[k]/.
   static final String [] socketStats = {"Running", "OverlayID", "Node/State", "Node/LogicalAddress",
      "Node/Neighbors", "Node/Name", "Node/GeoAddress", "Node/PhysicalAddress"};

   RunControl runControl;
   Component display;
   Object lock = this;   //the display once started: a paint never sees half an update

   Hashtable nodes = new Hashtable();   //"portal/socket" -> OverlayNode, all overlays
   Vector all_nodes = new Vector();     //the same nodes, by portal and socket
   Vector overlayIDs = new Vector();    //the overlay IDs seen, in the order of all_nodes
   String overlayID;                    //the overlay shown

   Vector phy_nodes = new Vector();     //the nodes of the overlay shown
   Vector active_nodes = new Vector();  //the running ones among them

   /**
    * One query is counted per portal and round, two rounds per poll; e.g. three portals with one
    * silent in the second round add 6 to questSent and 5 to replyReceived.
    */
   int questSent;
   int replyReceived;

   Map geoMap;   //set while positions are map positions

   RunNetwork(RunControl runControl)
   {
      this.runControl = runControl;
   }

   /** Starts polling; display is repainted after each poll. */
   void start(Component display)
   {
      // lock switches to the display before the thread starts, so every synchronized block runs on
      // the component's monitor from the first poll on.
      this.display = display;
      lock = display;
      Thread t = new Thread(this, "RunNetwork poll");
      // As a daemon the thread does not keep the JVM alive on its own.
      t.setDaemon(true);
      t.start();
   }

   public void run()
   {
      while (true)
      {
         try
         {
            // Any failure except interruption skips only this round; the repaint and sleep still
            // follow, so polling goes on.
            poll();
         }
         catch (InterruptedException e)
         {
            // Interruption, in the poll or in the sleep, ends the thread for good.
            return;
         }
         catch (Exception e)
         {
            // A portal list changing under the poll; the next poll starts afresh.
         }
         display.repaint();
         try
         {
            Thread.sleep(pollInterval);
         }
         catch (InterruptedException e)
         {
            return;
         }
      }
   }

   MonMessage [] send(int [] portals, MonMessage [] queries) throws Exception
   {
      // Counts every query sent, answered or not.
      questSent += portals.length;
      MonMessage [] replies = runControl.getCommandRunner().sendQueries(portals, queries);
      for (int ii=0; ii<replies.length; ++ii)
         if (replies[ii] != null) replyReceived++;
      return replies;
   }

   /** The scalar value of a reply's stat, or null when it is missing or an error. */
   static String stat(MonMessage reply, String path)
   {
      XPath xpath = XmlUtil.createXPath(path);
      try
      {
         // reply is used without a null check; poll checks each reply for null before calling.
         if (reply.isStatError(xpath)) return null;
         return XmlUtil.getScalarValue(reply.getStatValue(xpath));
      }
      catch (HyperCastStatsException e)
      {
         return null;
      }
   }

   /** Asks each active portal for its sockets, then for their stats, and updates the nodes. */
   void poll() throws Exception
   {
      I_Monitor monitor = runControl.getMonitor();
      // First round: one request per active portal, asking only for its socket count.
      int [] portals = monitor.getActivePortalIndices();
      MonMessage [] queries = new MonMessage[portals.length];
      for (int ii=0; ii<portals.length; ++ii)
      {
         queries[ii] = monitor.createGetRequest();
         queries[ii].addStat(XmlUtil.createXPath("/Portal/Appl/NumOfSockets"));
      }
      MonMessage [] replies = send(portals, queries);

      // A portal with no reply or no readable count keeps 0 and is sent an empty request in the
      // second round.
      int [] counts = new int[portals.length];
      for (int ii=0; ii<portals.length; ++ii)
      {
         queries[ii] = monitor.createGetRequest();
         String n = replies[ii] == null ? null : stat(replies[ii], "/Portal/Appl/NumOfSockets");
         if (n != null) counts[ii] = Integer.parseInt(n);
         // Sockets are numbered from 1 in the path; a portal with 2 sockets is asked for Socket[1]
         // and Socket[2], eight stats each, sixteen stats in all.
         for (int k=1; k<=counts[ii]; ++k)
            for (int s=0; s<socketStats.length; ++s)
               queries[ii].addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + k + "]/" + socketStats[s]));
      }
      // The same portals array is reused, so counts[ii] and replies[ii] still refer to the same
      // portal.
      replies = send(portals, queries);

      Vector polled = new Vector();
      for (int ii=0; ii<portals.length; ++ii)
      {
         if (replies[ii] == null) continue;   //its nodes are dropped
         String host = monitor.getPortalAddress(portals[ii]).toString();
         // Drops everything from the last colon, leaving the host part; an address with no colon
         // gives an empty host.
         host = host.substring(0, Math.max(0, host.lastIndexOf(':')));
         for (int k=1; k<=counts[ii]; ++k)
         {
            // An existing node is reused only when its portal/socket key is known and its host is
            // unchanged; a portal index now reporting another host gets a fresh RunNode.
            OverlayNode onode = (OverlayNode) nodes.get(portals[ii] + "/" + k);
            if (onode == null || ((RunNode) onode.getProtocol()).hostName.equals(host) == false)
               onode = new OverlayNode(new RunNode(portals[ii], k, host));
            RunNode node = (RunNode) onode.getProtocol();
            // v[s] holds socketStats[s], so v[0] is Running, v[1] OverlayID and so on to v[7]
            // PhysicalAddress; the array's order and these indices must change together.
            String [] v = new String[socketStats.length];
            for (int s=0; s<socketStats.length; ++s)
               v[s] = stat(replies[ii], "/Portal/Appl/Socket[" + k + "]/" + socketStats[s]);
            // On a reused node, missing stats keep the old overlay ID, logical address, name,
            // geographic and physical address, while running, status and neighbours fall back to
            // false, 0 and empty.
            node.running = "true".equals(v[0]);
            if (v[1] != null) node.overlayID = v[1];
            node.setStatus(v[2] == null ? 0 : Integer.parseInt(v[2]));
            if (v[3] != null)
            {
               node.logicalAddress = v[3];
               onode.address = parseXY(v[3]);
            }
            node.neighbors = v[4] == null ? "" : v[4];
            // The OverlayNode's name and the RunNode's name both take the reported name.
            if (v[5] != null) onode.name = node.name = v[5];
            if (v[6] != null)
            {
               // The geographic stat is read as longitude,latitude, split at the first comma.
               int comma = v[6].indexOf(',');
               node.geoAddress = new GeoAddress(Float.parseFloat(v[6].substring(0, comma)), Float.parseFloat(v[6].substring(comma + 1)));
            }
            if (v[7] != null) node.physicalAddress = v[7];
            polled.addElement(onode);
         }
      }
      // update runs even when polled is empty, which empties nodes and the shown overlay's lists.
      update(polled);
   }

   static XYAddress parseXY(String s)
   {
      // Expects x,y with optional spaces around each number; e.g. 120, 3400 gives (120, 3400).
      int comma = s.indexOf(',');
      return new XYAddress(Integer.parseInt(s.substring(0, comma).trim()), Integer.parseInt(s.substring(comma + 1).trim()));
   }

   /** Makes polled the nodes known, links each to its neighbours in its overlay, and rebuilds. */
   void update(Vector polled)
   {
      // Link resolution reads only this round's nodes and runs outside lock; only storing the
      // results below is locked.
      Vector links [] = new Vector[polled.size()];
      for (int ii=0; ii<polled.size(); ++ii)
      {
         RunNode node = (RunNode) ((OverlayNode) polled.elementAt(ii)).getProtocol();
         links[ii] = new Vector();
         // Neighbours come as one string of addresses separated by spaces.
         StringTokenizer st = new StringTokenizer(node.neighbors, " ");
         while (st.hasMoreTokens())
         {
            String address = st.nextToken();
            for (int jj=0; jj<polled.size(); ++jj)
            {
               OverlayNode other = (OverlayNode) polled.elementAt(jj);
               RunNode rother = (RunNode) other.getProtocol();
               // A token links to a node of the same overlay whose logical address string equals
               // it exactly; addresses of nodes not polled this round give no link, and a node is
               // linked at most once.
               if (rother.overlayID.equals(node.overlayID) && rother.logicalAddress.equals(address)
                     && !links[ii].contains(other))
                  links[ii].addElement(other);
            }
         }
      }
      synchronized (lock)
      {
         // A new table each round drops portal/socket pairs that were absent from this poll.
         nodes = new Hashtable();
         for (int ii=0; ii<polled.size(); ++ii)
         {
            OverlayNode onode = (OverlayNode) polled.elementAt(ii);
            RunNode node = (RunNode) onode.getProtocol();
            nodes.put(node.portal + "/" + node.socket, onode);
            // Colours and widths are rebuilt alongside the neighbours, one default entry per link,
            // keeping the three vectors equal in length.
            onode.neighbors = links[ii];
            onode.colors = new Vector();
            onode.widths = new Vector();
            for (int jj=0; jj<links[ii].size(); ++jj)
            {
               onode.colors.addElement(linkColor);
               onode.widths.addElement(Integer.valueOf(1));
            }
         }
         all_nodes = polled;
         // rebuild's own synchronized block re-enters the monitor this thread already holds, which
         // Java allows.
         rebuild();
      }
   }

   /** Lists the overlay IDs and takes the nodes of the overlay shown (the first, if it is gone). */
   void rebuild()
   {
      synchronized (lock)
      {
         Vector ids = new Vector();
         for (int ii=0; ii<all_nodes.size(); ++ii)
         {
            String id = ((RunNode) ((OverlayNode) all_nodes.elementAt(ii)).getProtocol()).overlayID;
            if (!ids.contains(id)) ids.addElement(id);
         }
         overlayIDs = ids;
         // The shown overlay stays while any node still reports it; otherwise the first ID seen in
         // portal/socket order takes over, and with no nodes at all the old ID stays.
         if (ids.size() > 0 && !ids.contains(overlayID))
            overlayID = (String) ids.elementAt(0);
         Vector phy = new Vector();
         Vector active = new Vector();
         for (int ii=0; ii<all_nodes.size(); ++ii)
         {
            OverlayNode onode = (OverlayNode) all_nodes.elementAt(ii);
            RunNode node = (RunNode) onode.getProtocol();
            if (!node.overlayID.equals(overlayID)) continue;
            phy.addElement(onode);
            // Stopped nodes stay in phy_nodes but not in active_nodes, so findClosest never
            // returns them.
            if (node.running) active.addElement(onode);
         }
         phy_nodes = phy;
         active_nodes = active;
      }
   }

   Vector getPhyNodes() { return phy_nodes; }
   int getRunningNodesCount() { return active_nodes.size(); }
   String getOverlayID() { return overlayID; }

   void setOverlayID(String id)
   {
      // Called on the event thread while a poll may be in update; rebuild's lock keeps the two
      // from interleaving.
      overlayID = id;
      rebuild();
   }

   /** Positions are map positions on map until setLogical(); the display scales both alike. */
   void setGeographic(Map map, float scale) { geoMap = map; }
   void setLogical() { geoMap = null; }

   XYAddress position(OverlayNode onode)
   {
      // In logical mode the logical address is the position; on a map the node's GeoAddress is
      // projected, so a node that never reported one sits at longitude 0, latitude 0.
      if (geoMap == null) return onode.getAddress();
      return geoMap.getPositionOnMap(((RunNode) onode.getProtocol()).getGeoAddress());
   }

   static long distance2(XYAddress a, XYAddress b)
   {
      // The squares are formed in long, so squaring large differences does not overflow int.
      long dx = a.getX() - b.getX();
      long dy = a.getY() - b.getY();
      return dx * dx + dy * dy;
   }

   /** The running node nearest to xy within radius, or null. */
   OverlayNode findClosest(XYAddress xy, int radius)
   {
      OverlayNode best = null;
      // Comparing squared distances avoids a square root; radius 5 allows up to 25, and on a tie
      // the later node wins because the test is <=.
      long bestDistance = (long) radius * radius;
      // A local reference lets the loop finish on one list even if rebuild swaps in another
      // meanwhile.
      Vector active = active_nodes;
      for (int ii=0; ii<active.size(); ++ii)
      {
         OverlayNode onode = (OverlayNode) active.elementAt(ii);
         long d = distance2(position(onode), xy);
         if (d <= bestDistance)
         {
            best = onode;
            bestDistance = d;
         }
      }
      return best;
   }

   /** The neighbour of node nearest to root by logical address, or node when none is nearer. */
   OverlayNode getLogicalNextHop(OverlayNode node, OverlayNode root)
   {
      // Ties keep the earlier candidate; e.g. node (0,0), root (10,0), neighbours (5,0) and (5,1)
      // give squared distances 25 and 26, so (5,0) is chosen, and when node is root itself node is
      // returned.
      OverlayNode best = node;
      long bestDistance = distance2(node.getAddress(), root.getAddress());
      for (int ii=0; ii<node.neighbors.size(); ++ii)
      {
         OverlayNode n = (OverlayNode) node.neighbors.elementAt(ii);
         long d = distance2(n.getAddress(), root.getAddress());
         if (d < bestDistance)
         {
            best = n;
            bestDistance = d;
         }
      }
      return best;
   }

   /** A light grid every 1000 units over the logical address space 0..10000. */
   void paint(Graphics g, int viewX, int viewY, float scale)
   {
      g.setColor(gridColor);
      // Eleven lines each way at 0, 1000, ..., 10000; a coordinate k lands at pixel (k - viewX) *
      // scale, e.g. k 3000, viewX 1000, scale 0.1 gives 200.
      for (int k=0; k<=10000; k+=1000)
      {
         int s = (int)((k - viewX) * scale);
         g.drawLine(s, (int)((0 - viewY) * scale), s, (int)((10000 - viewY) * scale));
         s = (int)((k - viewY) * scale);
         g.drawLine((int)((0 - viewX) * scale), s, (int)((10000 - viewX) * scale), s);
      }
   }
}
