/*
 * Drives the RunControl window end to end. start launches RunControlGUI.main on a free port, an
 * in-process RunServer with three sockets in overlay guiA, and a one-socket RunServer process in
 * overlay other, then waits until guiA shows three running nodes. Tests act as a user would: they
 * set widget state and call the window's listeners on the AWT event thread, send mouse events to
 * the display, and paint it into an image to check pixels. All tests share one window and its
 * view, so each test sets back what it changed. Sorting by name keeps zRemoveModeKillsTheServer,
 * which ends the child process, last.
 */
package gui;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runners.MethodSorters;

import runserver.RunServer;

/** The window's jobs, driven through RunControlGUI.main against RunServers on loopback. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GUIJobsTest
{
   static RunControlGUI gui;
   static GUI_DisplayWindow d;
   static Process child;   //a RunServer in overlay "other" at -74,40

   static String config(String monitor) throws Exception
   {
      // Writes a minimal config with protocol DT and the given Monitor element to a temp file that
      // is deleted at JVM exit; it serves both the window and the portals.
      File f = File.createTempFile("gui", ".xml");
      f.deleteOnExit();
      FileWriter w = new FileWriter(f);
      w.write("<Config><Public><Protocol>DT</Protocol><Monitor>" + monitor + "</Monitor></Public></Config>");
      w.close();
      return f.getPath();
   }

   @BeforeClass
   public static void start() throws Exception
   {
      // Port 0 lets the system pick a free port; it is closed again so the window's monitor can
      // listen on it and the portals can be pointed at it.
      ServerSocket s = new ServerSocket(0);
      int port = s.getLocalPort();
      s.close();
      String portal = config("<Host>localhost</Host><Port>" + port + "</Port>");
      RunNetwork.pollInterval = 200;
      RunControlGUI.main(new String[] {config("<Port>" + port + "</Port><Timeout>1000</Timeout>")});
      // main returns no handle to its window, so the test finds it among the open frames.
      for (Frame f : Frame.getFrames())
         if (f instanceof RunControlGUI) gui = (RunControlGUI) f;
      d = gui.display;
      // Three joined sockets in overlay guiA at geo 10,50; the last argument sets two config
      // paths, separated by &.
      new Thread(new RunServer(3, true, portal, "hypercast.xml",
         "/Config/Public/OverlayID=guiA&/Config/Public/Node/GeoAddress=10,50")).start();
      // This RunServer runs in its own JVM with the test's classpath, so the remove test can end
      // it without ending the tests; its output is discarded, so an unread pipe can never fill and
      // block it.
      child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
         System.getProperty("java.class.path"), "runserver.RunServer", "-ns", "1", "-start", "-pc", portal,
         "-o", "/Config/Public/Node/GeoAddress=-74,40", "-o", "/Config/Public/OverlayID=other")
         .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // The overlay choice holds two items once both servers have reported; choosing guiA and
      // waiting for its three nodes gives every test the same starting view.
      await(() -> gui.ch_overlay.getItemCount() == 2);
      choose(gui.ch_overlay, "guiA");
      await(() -> gui.getOverlay().getRunningNodesCount() == 3);
   }

   @AfterClass
   public static void stop()
   {
      child.destroy();
      gui.dispose();
   }

   static void await(BooleanSupplier c) throws Exception
   {
      // Polls every 50 ms for up to 15 s and fails with "timed out" if the condition has not held
      // by then.
      for (long end = System.currentTimeMillis() + 15000; !c.getAsBoolean(); Thread.sleep(50))
         assertTrue("timed out", System.currentTimeMillis() < end);
   }

   static void edt(Runnable r) throws Exception
   {
      // invokeAndWait returns only after the action has run on the event thread, so the next check
      // sees its effect.
      EventQueue.invokeAndWait(r);
   }

   static void tick(Checkbox cb, boolean state) throws Exception
   {
      // setState does not notify listeners, so the window's itemStateChanged is called directly
      // with the box as the event's source.
      edt(() -> { cb.setState(state); gui.itemStateChanged(new ItemEvent(cb, 0, cb, 0)); });
   }

   static void choose(Choice ch, String item) throws Exception
   {
      edt(() -> { ch.select(item); gui.itemStateChanged(new ItemEvent(ch, 0, item, 0)); });
   }

   static void mode(int mode) throws Exception
   {
      // Finds the mode's position in RunControlGUI.modes and ticks the box at the same index; a
      // mode not in the array ticks nothing.
      for (int ii=0; ii<RunControlGUI.modes.length; ++ii)
         if (RunControlGUI.modes[ii] == mode) tick(gui.cb_modes[ii], true);
   }

   static void mouse(int id, int x, int y) throws Exception
   {
      // Sent on the event thread straight to the display, with button 1 down and a click count of
      // 1.
      edt(() -> d.dispatchEvent(new MouseEvent(d, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
   }

   static void click(Point p) throws Exception
   {
      mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y);
      mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y);
   }

   /** Paints the display as the window does; gives the picture. */
   static BufferedImage paint() throws Exception
   {
      // The image has the display's current size, so points from at() index it directly.
      BufferedImage img = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
      edt(() -> d.paint(img.getGraphics()));
      return img;
   }

   static int count(BufferedImage img, Color c)
   {
      int n = 0;
      // Counts only exact RGB matches; blended pixels of a nearby colour do not count.
      for (int x=0; x<img.getWidth(); ++x)
         for (int y=0; y<img.getHeight(); ++y)
            if (img.getRGB(x, y) == c.getRGB()) n++;
      return n;
   }

   static OverlayNode node(int i) { return (OverlayNode) gui.getOverlay().getPhyNodes().elementAt(i); }

   /**
    * A node's pixel under the display's current scale and view origin.
    */
   static Point at(OverlayNode n) { return d.scaleToPoint(d.getNodeAddress(n)); }

   @Test
   public void logicalViewShowsNodesAndNodeModePrintsDetails() throws Exception
   {
      BufferedImage img = paint();
      for (int ii=0; ii<3; ++ii)
      {
         RunNode r = (RunNode) node(ii).getProtocol();
         assertEquals(r.logicalAddress, node(ii).getName());
         // The host name must be non-empty and carry no port part.
         assertFalse(r.getHostName().equals("") || r.getHostName().contains(":"));
         assertEquals(2, node(ii).neighbors.size());   //a ring of three
         Point p = at(node(ii));
         // The pixel at each node's centre has the physical node colour.
         assertEquals(RunNetwork.phyNodeColor.getRGB(), img.getRGB(p.x, p.y));
      }
      mode(GUI_DisplayWindow.EDIT_NODE);
      click(at(node(1)));
      assertSame(node(1), d.selectedNode);
      // A click in node mode selects the node and prints its details to the output area.
      assertTrue(gui.ta_output.getText().contains("Node " + node(1).getName()));
   }

   @Test
   public void treeModeDrawsTheTreeWhileTicked() throws Exception
   {
      mode(GUI_DisplayWindow.EDIT_TREE);
      paint();   //settles the view the click is aimed in
      click(at(node(2)));
      assertSame(node(2), d.multicastRoot);
      // With the multicast box ticked the tree has blue pixels; unticking removes them all, and
      // the box is ticked again for later tests.
      assertTrue(count(paint(), Color.blue) > 0);
      tick(gui.cb_multicast, false);
      assertEquals(0, count(paint(), Color.blue));
      tick(gui.cb_multicast, true);
   }

   @Test
   public void viewZoomCenterMoveWindowAndHistory() throws Exception
   {
      paint();
      // The scale left by an autofit paint is the baseline for every zoom check below.
      float fit = d.scale;
      mode(GUI_DisplayWindow.EDIT_ZOOMIN);
      assertFalse(gui.cb_autofit.getState());
      click(at(node(0)));
      // A zoom-in click doubles the scale and centres the clicked point, so node 0 lands within 2
      // pixels of the middle.
      assertEquals(2 * fit, d.scale, 1e-6);
      Point p = at(node(0));   //centred
      assertEquals(d.getWidth() / 2, p.x, 2);
      assertEquals(d.getHeight() / 2, p.y, 2);
      mode(GUI_DisplayWindow.EDIT_ZOOMOUT);
      // A zoom-out click halves the scale back to the fit, wherever it lands.
      click(new Point(10, 10));
      assertEquals(fit, d.scale, 1e-6);
      // Back returns to the zoomed-in view and forward to the zoomed-out one.
      gui.actionPerformed(new ActionEvent(gui.b_back, 0, ""));
      assertEquals(2 * fit, d.scale, 1e-6);
      gui.actionPerformed(new ActionEvent(gui.b_forward, 0, ""));
      assertEquals(fit, d.scale, 1e-6);
      mode(GUI_DisplayWindow.EDIT_CENTER);
      click(at(node(1)));
      assertEquals(d.getWidth() / 2, at(node(1)).x, 2);
      mode(GUI_DisplayWindow.EDIT_MOVE);
      mouse(MouseEvent.MOUSE_PRESSED, 100, 100);
      mouse(MouseEvent.MOUSE_DRAGGED, 160, 100);
      mouse(MouseEvent.MOUSE_RELEASED, 160, 100);
      // Dragging 60 pixels right in move mode shifts node 1 from the centre to 60 pixels right of
      // it.
      assertEquals(d.getWidth() / 2 + 60, at(node(1)).x, 2);
      mode(GUI_DisplayWindow.EDIT_ZOOMWIN);
      // A band from the corner to the middle spans half the width and half the height, so the
      // scale doubles, within 2%.
      mouse(MouseEvent.MOUSE_PRESSED, 0, 0);
      mouse(MouseEvent.MOUSE_DRAGGED, d.getWidth() / 2, d.getHeight() / 2);
      mouse(MouseEvent.MOUSE_RELEASED, d.getWidth() / 2, d.getHeight() / 2);
      assertEquals(2 * fit, d.scale, 0.02 * fit);
      // Restore sets scale 1 and view origin 0,0.
      edt(() -> gui.actionPerformed(new ActionEvent(gui.b_restore, 0, "")));
      assertTrue(d.scale == 1 && d.viewX == 0 && d.viewY == 0);
      tick(gui.cb_autofit, true);
      paint();
      assertEquals(fit, d.scale, 1e-6);
      gui.actionPerformed(new ActionEvent(gui.b_back, 0, ""));   //before the restore
      assertEquals(2 * fit, d.scale, 0.02 * fit);
      // Stepping back through the history turns autofit off again.
      assertFalse(gui.cb_autofit.getState());
      mode(GUI_DisplayWindow.EDIT_ZOOMWIN);   //a band of no extent, then one of no height
      float s = d.scale;
      XYAddress w = d.scaleToNode(new Point(20, 50));
      mouse(MouseEvent.MOUSE_PRESSED, 20, 50);
      mouse(MouseEvent.MOUSE_DRAGGED, 20, 50);
      mouse(MouseEvent.MOUSE_RELEASED, 20, 50);
      // A band of no extent leaves the scale unchanged.
      assertEquals(s, d.scale, 1e-6);
      mouse(MouseEvent.MOUSE_PRESSED, 20, 50);
      mouse(MouseEvent.MOUSE_DRAGGED, 20 + d.getWidth() / 4, 50);
      mouse(MouseEvent.MOUSE_RELEASED, 20 + d.getWidth() / 4, 50);
      // A band a quarter of the width but of no height still zooms by 4, and its row is centred:
      // the world point under its start ends near mid-height.
      assertEquals(4 * s, d.scale, 0.02 * s);
      //the band's edge is cut to a whole pixel, which the zoom makes 4, and world units are whole
      assertEquals(d.getHeight() / 2, d.scaleToPoint(w).y, 6 + 2 * d.scale);
      tick(gui.cb_autofit, true);
   }

   @Test
   public void geographicViewChoosesMaps() throws Exception
   {
      tick(gui.cb_geographic, true);
      paint();
      // guiA's nodes all sit at geo 10,50, so the automatic choice is Europe; other's single node
      // at -74,40 gives North America.
      assertEquals("Europe", d.map.getName());
      Point p = at(node(0));
      assertEquals(RunNetwork.phyNodeColor.getRGB(), paint().getRGB(p.x, p.y));
      choose(gui.ch_overlay, "other");
      await(() -> gui.getOverlay().getRunningNodesCount() == 1);
      paint();
      assertEquals("North America", d.map.getName());
      // A map chosen by name stays after a change of overlay; Auto and the logical view are
      // restored at the end.
      choose(gui.ch_map, "World");
      choose(gui.ch_overlay, "guiA");
      paint();
      assertEquals("World", d.map.getName());
      choose(gui.ch_map, "Auto");
      tick(gui.cb_logical, true);
      assertEquals(GUI_DisplayWindow.VIEW_LOGICAL, d.view_mode);
   }

   @Test
   public void searchHighlightsAndHideOthersFilters() throws Exception
   {
      edt(() -> gui.tf_search.setText(node(0).getName()));
      paint();
      // Typing a node's name highlights that node alone; hide-others then hides the rest, and the
      // match is no longer highlighted.
      assertTrue(d.isHighLight(node(0)) && !d.isHighLight(node(1)));
      tick(gui.cb_hideother, true);
      paint();
      assertTrue(d.isValidNode(node(0)) && !d.isValidNode(node(1)) && !d.isValidNode(node(2)));
      assertFalse(d.isHighLight(node(0)));
      tick(gui.cb_hideother, false);
      edt(() -> gui.tf_search.setText(""));
   }

   @Test
   public void commandBoxRunsCommands() throws Exception
   {
      gui.cb_runControl_input.setSelectedItem("list_portals");
      // The command box's text is run as a RunControl line; the two portals are the in-process
      // server and the child.
      assertTrue(gui.submitRunControlCommand());
      assertTrue(gui.ta_output.getText().contains("2 Portals listed"));
      gui.cb_runControl_input.setSelectedItem("no_such_command");
      assertFalse(gui.submitRunControlCommand());
      // A failing line returns false and its message is printed with an "Error: " prefix.
      assertTrue(gui.ta_output.getText().contains("Error: Unknown command: no_such_command"));
   }

   @Test
   public void zRemoveModeKillsTheServer() throws Exception
   {
      choose(gui.ch_overlay, "other");
      await(() -> gui.getOverlay().getRunningNodesCount() == 1);
      paint();
      OverlayNode victim = node(0);
      mode(GUI_DisplayWindow.EDIT_REMOVE);
      click(at(victim));
      // A click in remove mode sends set_value with KillApp true to the node's portal, echoes it
      // in the output, and switches back to node mode.
      assertTrue(gui.ta_output.getText().contains("> set_value " + ((RunNode) victim.getProtocol()).portal + " KillApp true"));
      assertEquals(GUI_DisplayWindow.EDIT_NODE, d.getEditMode());
      // The child exits, its overlay leaves the list, and the window falls back to guiA.
      assertTrue(child.waitFor(10, TimeUnit.SECONDS));
      await(() -> !gui.getOverlay().overlayIDs.contains("other"));
      assertEquals("guiA", gui.getOverlay().getOverlayID());
   }
}
