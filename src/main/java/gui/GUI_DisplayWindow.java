package gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The displayWindow for the RunControlGUI
 */
class GUI_DisplayWindow extends Panel implements
      MouseMotionListener, MouseListener, ActionListener
{
   final static int EDIT_NODE 	  = 0; //display node/link details
   final static int EDIT_TREE 	  = 1; //choose multicast tree
   final static int EDIT_MOVE 	  = 2; //move the view
   final static int EDIT_CENTER 	= 4; //centralize when click
   final static int EDIT_ZOOMIN 	= 5; //zoom in when click
   final static int EDIT_ZOOMOUT 	= 6; //zoom out when click
   final static int EDIT_ZOOMWIN  = 7; //zoom to win
   final static int EDIT_REMOVE   = 8; //kill the server of the clicked node

   final static int VIEW_LOGICAL    = 0; //nodes at their logical addresses
   final static int VIEW_GEOGRAPHIC = 1; //nodes at their geographic addresses, on a map

   MouseAdapter current_listener;


   int edit_mode = EDIT_NODE;  //the mode of interaction
   int view_mode = VIEW_LOGICAL; 	//indicate the current View

   ViewHistory viewHistory;   //the record of view Change
   View geoView;            //the data for maintain the geographic view mode
   View  logView;  	         //the data for maintain the logical view mode

   float scale = 1; 		//the zoom factor


   int  viewX;
   int  viewY;

   RunControlGUI the_gui;

   //the information whether to be displayed or not
   boolean display_logical;
   boolean display_node_labels;
   boolean display_node_phyaddr;
   boolean display_node_hostname;
   boolean display_multicast;
   boolean auto_fit;

   //font
   static Font nodeFont = new Font("Helvetica", Font.PLAIN, 10);
   Font time_font = new Font("Helvetica", Font.BOLD, 14);

   OverlayNode multicastRoot ;  //root node for multicast tree
   OverlayNode selectedNode ;   //highlight selected node

   MapFactory mapFactory;
   Map map;
   boolean map_fixed = false;  // select a map for users

   GeoAddress upleft;
   GeoAddress downright;

   /**
    * Construct with controlling parent
    * @param the_gui
    */
   public GUI_DisplayWindow(RunControlGUI the_gui)
   {
      this.the_gui = the_gui;
      display_logical = true;
      display_node_labels = true;
      display_node_phyaddr = false;
      display_node_hostname = true;
      display_multicast = true;
      auto_fit = true;
      setBackground(RunControlGUI.dwColor);
      addMouseListener(this);
      addMouseMotionListener(this);

      viewHistory= new ViewHistory();	//initialize the viewHistory
   }

   //set scale
   void setScale(float scale)
   {
      if (this.scale!=scale)
      {
         this.scale=scale;
      }
   }

   /**
    * Whether this node be highlighted.  This can help user to search the nodes
    * which satisfy the constraint.
    * @param node
    * @return true if the node matches the search text
    */
   boolean isHighLight( OverlayNode node )
   {
      RunNode the_node = (RunNode)node.getProtocol();

      //highlight those nodes who match the search text

      if (  the_gui.cb_hideother.getState() == false
            && !searchText.equals("")
            && the_node.matchSearch(searchText))
      {
         return true;
      }
      return false;
   }

   /**
    * Whether this node is valid to display on the DisplayWindow
    * @param node
    * @return true if the node is to be displayed
    */
   boolean isValidNode(OverlayNode node)
   {
      RunNode the_node = (RunNode)node.getProtocol();

      //when the user chooses to hide others, nodes not matching the search text are not shown
      if (  the_gui.cb_hideother.getState() == true
            && !the_node.matchSearch(searchText))
      {
         return false;
      }

      return isRunningNode (node);
   }

   boolean isRunningNode(OverlayNode node)
   {
      RunNode the_node = (RunNode)node.getProtocol();

      return the_node.running;
   }


   View getCurrentView()
   {
      return new View(scale, viewX, viewY, view_mode, auto_fit, the_gui.getOverlay().getOverlayID());
   }

   /** Record current view, called when view changed. */
   void recordCurrentView()
   {

      viewHistory.addView( getCurrentView() );

      //record the geographical view to which the viewMode switches.
      if (this.geoView==null)
      {
         this.geoView= getCurrentView();
      }
   }
   /** Switch to another given View. */
   void restoreView(View view)
   {
      restoreView(view, true);
   }
   void restoreView(View view, boolean switch_overlay)
   {
      //restore all necessary information
      scale=view.scale;
      viewX=view.viewX;
      viewY=view.viewY;
      view_mode=view.mode;
      setAutoFit( view.autofit);
      // An auto-fit view forces node mode unless a tree is being chosen, since the move and zoom
      // modes turn auto-fit off.
      if (view.autofit && edit_mode != EDIT_TREE)
      {
         setEditMode( EDIT_NODE );
         the_gui.setMode( EDIT_NODE );
      }

      //restore to specific overlay

      if (switch_overlay)
         the_gui.getOverlay().setOverlayID (view.overlayID);

      the_gui.setViewState();
      repaint();
   }
   /** Switch to previous viewHistory. */
   void backView()
   {
      View view = viewHistory.back();
      if (view!=null)
         restoreView(view);
   }

   void forwardView()
   {
      View view = viewHistory.forward();
      if (view!=null)
         restoreView(view);
   }

   /**
    * Map related methods
    * @param mapFactory
    */
   public void setMapFactory(MapFactory mapFactory)
   {
      this.mapFactory= mapFactory;
      // The initial map covers the whole globe.
      upleft = new GeoAddress(-180, 90);
      downright = new GeoAddress(180, -90);
      map = mapFactory.getMap(upleft, downright);
   }

   public void setMap(int index)
   {
     // Index 0 means automatic map selection. Any other index selects factory map index - 1.
     if (index == 0 )
      {
       map_fixed = false;
       updateMap();
     } else
      {
       map_fixed = true;
       map = mapFactory.getMap(index-1);
     }
  }

   public void updateMap()
   {
      // The bounding map is recomputed only in the geographic view, and only while the user has
      // not chosen a fixed map.
      if (view_mode != VIEW_GEOGRAPHIC || map_fixed)
         return;
      RunNetwork p = the_gui.getOverlay();
      // The box starts inverted, so the first node sets it. With no active nodes the current map
      // is kept.
      float x1 = 180;
      float y1 = 90;
      float x2 = -180;
      float y2 = -90;
      for (int ii=0; ii<p.active_nodes.size(); ++ii)
      {
         RunNode node = (RunNode) ((OverlayNode)p.active_nodes.elementAt(ii)).getProtocol();
         GeoAddress ga = node.getGeoAddress();
         if (ga.longitude<x1) x1 = ga.longitude;
         if (ga.longitude>x2) x2 = ga.longitude;
         if (ga.latitude<y1) y1 = ga.latitude;
         if (ga.latitude>y2) y2 = ga.latitude;
      }
      if (p.active_nodes.size()>0)
      {
	      Map oldmap = map;
	      // The upper-left corner is (min longitude, max latitude) and the lower-right is (max
	      // longitude, min latitude).
	      map = mapFactory.getMap(new GeoAddress(x1, y2), new GeoAddress(x2, y1));
	      if (oldmap!=map)
	         System.out.println("Map switching to "+map.getName());
      }
   }

   XYAddress getNodeAddress(OverlayNode node)
   {
      RunNode node2 =(RunNode) node.getProtocol();
      if (view_mode == VIEW_LOGICAL) return node.getAddress();
      else return map.getPositionOnMap(node2.getGeoAddress());
    }

    /**
     * Paint method
     */
  public synchronized void update(Graphics g)
    {
      // The off-screen image is reallocated only when the panel size changes. Painting into it and
      // copying once with drawImage avoids flicker, and overriding update skips AWT's default
      // clear.
      if (offScreenBuffer == null ||
            offScreenBuffer.getWidth(this) != getSize().width ||
            offScreenBuffer.getHeight(this) != getSize().height)
         offScreenBuffer = createImage(this.getSize().width, this.getSize().height);

      offGraphics = offScreenBuffer.getGraphics();
      paint(offGraphics);
      offGraphics.dispose();

      g.drawImage(offScreenBuffer,0,0,this);

    }


   public synchronized void paint(Graphics g)
    {
      try
      {
      // Paint order matters: the map choice and the search text are settled first, bestfit runs
      // before any position is computed, then background, base, edges, nodes and labels are drawn,
      // so later layers are painted over earlier ones.
      updateMap();
      // isValidNode and isHighLight read this field, so every node in one paint is judged against
      // the same text.
      searchText = the_gui.tf_search.getText().trim();

      //if auto-fit, then rescale the view
      if (auto_fit) this.bestfit();

      Dimension d = getSize();
      g.setColor( RunControlGUI.dwColor );
      g.fillRect( 0, 0, d.width, d.height );

      RunNetwork the_overlay = the_gui.getOverlay();
      //draw the base of overlay, like the map, giving hint and ref-point to user
      if (view_mode == VIEW_GEOGRAPHIC)
      {
        // The map image is anchored at world (0,0) and scaled with the view.
        if (map!=null)
          g.drawImage(map.getImage(), (int)((0-viewX)*scale), (int)((0-viewY)*scale), (int)(map.getWidth()*scale), (int)(map.getHeight()*scale), this);
      }
      else
      {
         the_overlay.paint(g, viewX, viewY, scale);
      }

      if (this.display_logical) paint_logical_edges(g);
      paint_nodes(g);
      if (this.display_node_labels) paint_nodes_name(g);
      if (this.display_node_phyaddr) paint_nodes_phyaddr(g);
      if (this.display_node_hostname) paint_nodes_hostname(g);

      //paint black frame to represents scenario
      g.setColor(Color.black);
      g.drawLine(0,0,0,d.height-1);
      g.drawLine(0,0,d.width-1,0);
      g.drawLine(d.width-1,0,d.width-1,d.height-1);
      g.drawLine(0,d.height-1,d.width-1,d.height-1);


      //paint time on the left-up
      String strs [] = new String [3];
      strs[0]="Time = " + new Date().toString();
      strs[1]="" + the_gui.getOverlay().getRunningNodesCount() + " nodes";
      strs[2]= "reply/query: " + the_gui.getOverlay().replyReceived + "/" + the_gui.getOverlay().questSent;
      g.setFont(time_font);
      drawStringArray(strs,4,4,g,g.getFontMetrics());

	  //draw multicast tree
      if (display_multicast) drawMulticastTree( g );

      //zoom in to the window.
      if (edit_mode == EDIT_ZOOMWIN)
         paint_zoomwin(g);

      the_gui.updateOverlayIDList();
      }
      catch (Exception e)
      {
         System.err.println("GUI_DisplayWindow: painting failed: " + e);
      }
    }

   /** Draw an array of strings to a given position
    */
   private void drawStringArray (String strs[], int x, int y, Graphics g, FontMetrics fm)
   {
   	// The first baseline sits at y + ascent so the top of the text starts at y. Each line then
   	// moves down by the font height.
   	int posy =y+fm.getAscent();
      for (int ii=0; ii<strs.length; ++ii)
      {
         g.drawString(strs[ii],x, posy);
         posy+=fm.getHeight();
      }
}

   //the current search text
   String searchText;
/**
 * whether the point is out of the display window
 * @param p
 * @return true if the point lies outside the panel
 */
   private boolean outsidePanel(Point p)
   {
      Dimension d = getSize();
      // A point lying exactly on the right or bottom edge counts as inside.
      return ( p.x<0 || p.y<0 || p.x>d.width || p.y>d.height );
   }

   /**
    * paint node name
    */
   private void paint_nodes_name(Graphics g)
   {
      for (int ii=0; ii<the_gui.getOverlay().getPhyNodes().size(); ++ii)
      {
         OverlayNode onode = (OverlayNode)the_gui.getOverlay().getPhyNodes().elementAt(ii);

         //see whether to display the node or not
         if (!this.isValidNode(onode)) continue;

         //display node name
         if (null!=onode.getName())
         {
            XYAddress xy = getNodeAddress(onode);
            Point p=scaleToPoint(xy);
            // Labels are offset below the node centre: the name at 15 pixels, the physical address
            // at 25, and the host name at 25, or 35 when the address is shown.
            p.move((int)p.getX(), (int)p.getY()+15);
            if (outsidePanel(p)) continue;

            g.setFont(nodeFont);
            g.setColor(Color.black);
            g.drawString(onode.getName(), p.x, p.y);
         }

      }

   }

   /**
    * paint node's physical address
    */
   private void paint_nodes_phyaddr(Graphics g)
   {
      for (int ii=0; ii<the_gui.getOverlay().getPhyNodes().size(); ++ii)
      {
         OverlayNode onode = (OverlayNode)the_gui.getOverlay().getPhyNodes().elementAt(ii);
         RunNode the_node = (RunNode) onode.getProtocol();

         //see whether to display the node or not
         if (!this.isValidNode(onode)) continue;

         //display physical address
         if (null!=onode.getName())
         {
            XYAddress xy = getNodeAddress(onode);
            Point p=scaleToPoint(xy);
            p.move((int)p.getX(), (int)p.getY()+25);
            if (outsidePanel(p)) continue;

            g.setFont(nodeFont);
            g.setColor(Color.black);
            g.drawString(the_node.getPhysicalNetworkAddress(), p.x, p.y);
         }

      }

   }

   /**
    * paint node's host name
    */
   private void paint_nodes_hostname(Graphics g)
   {
      for (int ii=0; ii<the_gui.getOverlay().getPhyNodes().size(); ++ii)
      {
         OverlayNode onode = (OverlayNode)the_gui.getOverlay().getPhyNodes().elementAt(ii);
         RunNode the_node = (RunNode) onode.getProtocol();

         //see whether to display the node or not
         if (!this.isValidNode(onode)) continue;

         //display host name, below the physical address if that is shown
         if (null!=onode.getName())
         {
            int height = 25;
            if (display_node_phyaddr) height += 10;
            XYAddress xy = getNodeAddress(onode);
            Point p=scaleToPoint(xy);
            p.move((int)p.getX(), (int)p.getY()+height);
            if (outsidePanel(p)) continue;

            g.setFont(nodeFont);
            g.setColor(Color.black);
            g.drawString(the_node.getHostName(), p.x, p.y);
         }

      }

   }

   /**
    * paint all nodes
    */
   private void paint_nodes(Graphics g)
   {
      Enumeration all_nodes = the_gui.getOverlay().getPhyNodes().elements();
      while (all_nodes.hasMoreElements())
      {
         OverlayNode onode = (OverlayNode) all_nodes.nextElement();
         //see whether to display the node or not
         if (!this.isValidNode(onode)) continue;
         XYAddress xy = getNodeAddress(onode);
         Point p=scaleToPoint(xy);
         if (outsidePanel(p)) continue;

         if (onode.getProtocol()==null)
         {
            g.setColor( RunNetwork.phyNodeColor );
            g.fillOval(p.x-8/2,
                     p.y-8/2,
                     8,8);
            continue;
         }
         protocolInterface protocol  = onode.getProtocol();
         // Colour priority is multicast root red, then selected cyan, then search match magenta,
         // then the protocol's own colour.
         if (multicastRoot != null &&
             multicastRoot == onode)
            g.setColor(Color.red);
         else if (selectedNode == onode ){
            g.setColor(Color.cyan);
         }else if (isHighLight(onode))
            g.setColor(Color.magenta);
         else
         	g.setColor(protocol.getColor());

         //circle
         if ( protocol.getShape()==0 )
         {
            g.fillOval(p.x-(int)(8*0.80),
                     p.y-(int)(8*0.80),
                     (int)(8*1.6),(int)(8*1.6));
         }
         else
         //square
         if ( protocol.getShape()==2 )
         {
         	g.fillRect(p.x-(int)(8*0.80),
                     p.y-(int)(8*0.80),
                     (int)(8*1.6),(int)(8*1.6));
         }
         else
         //triangle
         if ( protocol.getShape()==1 )
         {
            int [] xPoints = new int[3];
         	int [] yPoints = new int[3];
         	xPoints[0] = p.x;
         	xPoints[1] = p.x - (int)(8*0.86);
         	xPoints[2] = p.x + (int)(8*0.86);
         	yPoints[0] = p.y - 8 ;
         	yPoints[1] = p.y + 8 /2 ;
         	yPoints[2] = p.y + 8 /2;
         	g.fillPolygon(xPoints, yPoints, 3);
         }

         // A small dot in the physical-node colour is drawn over every shape.
         g.setColor( RunNetwork.phyNodeColor );
         g.fillOval(p.x-8/2,
                     p.y-8/2,
                     8 ,8);

      }

   }

   /**
    * paint edges related to logical links
    */
   private void paint_logical_edges(Graphics g)
   {
      Enumeration all_nodes = the_gui.getOverlay().getPhyNodes().elements();
      while (all_nodes.hasMoreElements())
      {
         OverlayNode onode = (OverlayNode)all_nodes.nextElement();

         //see whether to display the node or not
         if (!this.isValidNode(onode)) continue;



         Enumeration neighbor_nodes = onode.getLogicalNeighbor();
         Enumeration neighbor_colors = onode.getLogicalColor();
         Enumeration neighbor_widths = onode.getLogicalWidth();

         while ( neighbor_nodes.hasMoreElements() )
         {
            OverlayNode nnode = (OverlayNode) neighbor_nodes.nextElement();
            //colors and widths are listed in the same order as the neighbors
            Color edgeColor = (Color)neighbor_colors.nextElement();
            int linewidth = (Integer)neighbor_widths.nextElement();
            XYAddress onode_address = getNodeAddress(onode);
            XYAddress nnode_address = getNodeAddress(nnode);
        	Point oPoint=scaleToPoint(onode_address);
        	Point nPoint=scaleToPoint(nnode_address);
        	// An edge is skipped only when both of its ends are outside the panel.
        	if (outsidePanel(oPoint) && outsidePanel(nPoint)) continue;
        	Point midPoint=new Point((oPoint.x +nPoint.x)/2,(oPoint.y +nPoint.y)/2);

        	g.setColor(edgeColor);

        	//draw several parallel lines to get the line width
        	if ( (oPoint.x - midPoint.x > 0? oPoint.x - midPoint.x : midPoint.x - oPoint.x)
        	   >(oPoint.y - midPoint.y > 0? oPoint.y - midPoint.y : midPoint.y - oPoint.y))
        	{
        	   for (int k=0; k<linewidth; ++k)
        	   g.drawLine(oPoint.x,oPoint.y -linewidth/2 +k,midPoint.x,midPoint.y -linewidth/2 +k);
        	}
        	else
        	{
        	   for (int k=0; k<linewidth; ++k)
        	   g.drawLine(oPoint.x -linewidth/2 +k,oPoint.y ,midPoint.x -linewidth/2 +k,midPoint.y);
        	}
         }

      }

   }


   //set whether display logical edges
   public final void setDisplayLogical(boolean b)
   {
       display_logical = b;
       repaint();
   }
   public final void setDisplayNodeLabels(boolean b)
   {
       display_node_labels = b;
       repaint();
   }
   public final void setDisplayNodePhyAddr(boolean b)
   {
       display_node_phyaddr = b;
       repaint();
   }

   public final void setDisplayNodeHostName(boolean b)
   {
       display_node_hostname = b;
       repaint();
   }

   public final void setDisplayMulticast(boolean b)
   {
       display_multicast = b;
       repaint();
   }

   public final void setAutoFit(boolean b)
   {
       auto_fit = b;
       repaint();
   }

   private void drawMulticastTree (Graphics g)
   {
      OverlayNode root = multicastRoot;
      RunNetwork overlay = the_gui.getOverlay();
      Vector nodes = overlay.getPhyNodes();
      // Nothing is drawn when there is no root or the root is not among the physical nodes.
      if (!nodes.contains(root))
         return;

      Color forward_color = Color.blue;

      //do a breadth first traverse
      OverlayNode [] traverse_queue = new OverlayNode [nodes.size()];
      int q_start = 0;
      int q_end = 1;
      traverse_queue[q_start] = root;

      while (q_start != q_end)
      {
      	OverlayNode current = traverse_queue[q_start++];

      	Enumeration neighbor_nodes = current.getLogicalNeighbor();
      	while ( neighbor_nodes.hasMoreElements() )
      	{
      		OverlayNode neighbor = (OverlayNode) neighbor_nodes.nextElement();
      		OverlayNode next_hop = overlay.getLogicalNextHop(neighbor,root);

      		if (next_hop == current)
      		{
      			traverse_queue[q_end++] = neighbor;
      			XYAddress onode_address = getNodeAddress(current);
                 XYAddress nnode_address = getNodeAddress(neighbor);
              	Point oPoint=scaleToPoint(onode_address);
              	Point nPoint=scaleToPoint(nnode_address);
              	// The child is already queued, so its subtree is still walked even when this edge
              	// is off-screen.
              	if (outsidePanel(oPoint) && outsidePanel(nPoint)) continue;
              	g.setColor (forward_color);
               int linewidth = 2;
              	if ( (oPoint.x - nPoint.x > 0? oPoint.x - nPoint.x : nPoint.x - oPoint.x)
              	   >(oPoint.y - nPoint.y > 0? oPoint.y - nPoint.y : nPoint.y - oPoint.y))
              	{
              	   for (int k=0; k<linewidth; ++k)
              	   g.drawLine(oPoint.x,oPoint.y -linewidth/2 +k,
              	   		nPoint.x,nPoint.y -linewidth/2 +k);
              	}
              	else
              	{
              	   for (int k=0; k<linewidth; ++k)
              	   g.drawLine(oPoint.x -linewidth/2 +k,oPoint.y ,
              	   			nPoint.x -linewidth/2 +k,nPoint.y);
              	}
      		}
      	}
      }
   }


   // Methods of mouse listener, mouse motion listener and action event listener
   public void actionPerformed(ActionEvent ae) {
   }
   public synchronized void mousePressed(MouseEvent e) {
     //modify the view_mode, show the geographic view
     if (view_mode == VIEW_GEOGRAPHIC )
       the_gui.getOverlay().setGeographic(map, scale);
     Point lastPt = e.getPoint();
     XYAddress lastAddress = scaleToNode(e.getPoint());
     // The pick radius is 8 screen pixels converted to world units, which is 4 at scale 2.
     OverlayNode node = the_gui.getOverlay().findClosest(lastAddress,(int)(8.0F/scale));
     if (view_mode == VIEW_GEOGRAPHIC)
      the_gui.getOverlay().setLogical();
     if (edit_mode == EDIT_NODE || edit_mode == EDIT_TREE)
     {
	      //update the panel for node details.
	      if ( node != null)
	      {
		      RunNode the_node = (RunNode)node.getProtocol();
		      the_gui.printWarning(the_node.getDetails());
	      }
  	      selectedNode = node;
  	      repaint();
	  }
      if (edit_mode == EDIT_TREE)
      {
         //find the node(do not find the logical nodes) which has been chosen
         if (node!=null)
         {
         	multicastRoot = node;
         	repaint();
         }
      }
      else if (edit_mode == EDIT_MOVE || edit_mode==EDIT_ZOOMWIN)
      {
      	// The press point is where the drag and the rubber band start.
      	arrowStart = lastPt;
      }
      else if (edit_mode == EDIT_CENTER)
      {
         centralize(lastAddress);
         repaint();
         recordCurrentView();
      }
      // zoomin
      else if (edit_mode == EDIT_ZOOMIN)
      {
         scaleBy(RunControlGUI.zoominFactor);
         // The scale changes before centralize because centralize uses the current scale.
         centralize(lastAddress);
         repaint();
         // The view is recorded after the change, so the history holds the new view.
         recordCurrentView();
      }
      // zoomout
      else if (edit_mode == EDIT_ZOOMOUT)
      {
         scaleBy(RunControlGUI.zoomoutFactor);
         centralize(lastAddress);
         repaint();
         recordCurrentView();
      }
	  //kill process
      else if (edit_mode == EDIT_REMOVE)
      {
      	if (node != null)
      	{
	    	RunNode the_node = (RunNode)node.getProtocol();
	    	if ( the_node == null ) return;

		    int port = the_node.getPortalIndex();
		    // Removal is sent as a run-control command addressed by the node's portal index. The
		    // node is marked DEAD, and node mode restored, only if submission succeeded.
		    the_gui.cb_runControl_input.setSelectedItem("set_value " + port + " KillApp true");
		    boolean result = the_gui.submitRunControlCommand();
		    if (result)
		    {
			    the_node.setStatus(RunNode.DEAD);
			    the_gui.setMode(EDIT_NODE);
			}
		}
      }
  }

  /**
   * make the dest node converted to the screen center
   * @param dest
   */
   void centralize(XYAddress dest)
   {
   	Dimension size=getSize();
   	// Places the view origin so that dest lands in the middle of the panel. With dest x = 500,
   	// width 400 and scale 2: (1000 - 200) / 2 = 400, and dest then draws at (500 - 400) * 2 = 200,
   	// the centre.
   	setView((int)((dest.getX()*scale-size.getWidth()*0.5)/scale),(int)((dest.getY()*scale-size.getHeight()*0.5)/scale));
   }

  public void mouseDragged(MouseEvent e){
    // Only drags with the left button are handled.
    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) // only drags with the left mouse button
     return;

    Point nowPt = e.getPoint();

   if (edit_mode == EDIT_MOVE)
     {
		//move the view by the dragged distance
      setView((int)(viewX-(nowPt.x-arrowStart.x)/scale),(int)(viewY-(nowPt.y-arrowStart.y)/scale));
      // Resetting the start point makes each drag event apply only the movement since the previous
      // one.
      arrowStart = nowPt;
      repaint();
     }
	  else if (edit_mode == EDIT_ZOOMWIN)
	 {
	  	arrowEnd = nowPt;
	  	repaint();
	  //the rubber band is painted from arrowStart to the current point
	 }

  }

  //attributes for rubber band
  Point arrowStart;
  Point arrowEnd;
  OverlayNode lineStart;
  Point linePrev;

  void paint_zoomwin(Graphics g)
  {
   //paint the rubber band rectangle between arrowStart and arrowEnd

   if ((arrowStart==null) || (arrowEnd==null))
   return;
   else
   {
   	int x1,y1,x2,y2;
   	if (arrowStart.x <=arrowEnd.x)
   	{
   		x1=arrowStart.x ;
   		x2=arrowEnd.x ;
   	}
   	else
   	{
   		x1=arrowEnd.x ;
   		x2=arrowStart.x ;
   	}
   	if (arrowStart.y<=arrowEnd.y)
   	{
   		y1=arrowStart.y ;
   		y2=arrowEnd.y ;
   	}
   	else
   	{
   		y1=arrowEnd.y ;
   		y2=arrowStart.y ;
   	}
   	g.setColor(Color.blue);
   	g.drawRect(x1,y1,x2-x1,y2-y1);

   }

  }
  void zoomToWin()
  {
   //zoom to the rectangle between arrowStart and arrowEnd

   if ((arrowStart==null) || (arrowEnd==null))
   return ;
   else
   {
   	int x1,y1,x2,y2;
   	if (arrowStart.x <=arrowEnd.x)
   	{
   		x1=arrowStart.x ;
   		x2=arrowEnd.x ;
   	}
   	else
   	{
   		x1=arrowEnd.x ;
   		x2=arrowStart.x ;
   	}
   	if (arrowStart.y<=arrowEnd.y)
   	{
   		y1=arrowStart.y ;
   		y2=arrowEnd.y ;
   	}
   	else
   	{
   		y1=arrowEnd.y ;
   		y2=arrowStart.y ;
   	}
   	// a band of zero extent gives no window to zoom to
   	if (x1 == x2 && y1 == y2) return;
   	//part of the panel covered by the rectangle in each direction
   	float hpercent=(float)(x2-x1)/(float)getSize().getWidth();
   	float vpercent=(float)(y2-y1)/(float)getSize().getHeight();
   	// Widens the shorter side of the rubber band toward the panel's aspect ratio. With hpercent
   	// 0.25, vpercent 0.1 and height 30, the top edge moves up by 30 * 1.5 / 2 = 22.
   	if (hpercent>vpercent)
   	{
    	y1 = (int)(y1-(hpercent*getSize().getHeight()-(y2-y1)) /2);
   		y2 = (int)(y1+hpercent*getSize().getHeight());
   	}
   	else
   	{
   		x1 = (int) (x1-(vpercent*getSize().getWidth()-(x2-x1)) /2);
   		x2 = (int)(x1 +vpercent*getSize().getWidth());
   	}

   	// Only the adjusted top-left corner is used afterwards, and it becomes the new view origin in
   	// world units.
   	XYAddress xy= scaleToNode(new Point(x1,y1));

   	this.setView(xy.getX(),xy.getY());
   	// Dividing by the larger fraction keeps the whole band visible. A band covering 25% of the
   	// width multiplies the scale by 4.
   	if (hpercent>vpercent)
   		this.setScale(scale/hpercent);
   	else
   		this.setScale(scale/vpercent);

   }

  }
  public void mouseMoved(MouseEvent e){
  }
  public void mouseClicked(MouseEvent e) {
  }
  public void mouseReleased(MouseEvent e)
  {
   if (edit_mode == EDIT_ZOOMWIN)
   {
   	this.zoomToWin();
   	// Clearing arrowEnd stops the band from being painted after the zoom.
   	arrowEnd = null;
   	this.repaint();
	recordCurrentView();
   }
   else if (edit_mode == EDIT_MOVE)
   {
   	  // A move is recorded once on release, not on every drag event.
   	  recordCurrentView();
   }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  // Methods related to set to edit mode
  // reset
  void reset()
  { this.restore();
  }
  void setViewMode(int vm)
  {
    if (vm==view_mode) return;
    else
   {   // save current geographic or logical view
     // The view being left is saved before the other mode's saved view is restored. restoreView is
     // given false so the overlay ID stays the same.
     switch (vm)
     {
       case VIEW_LOGICAL :
        this.geoView = this.getCurrentView();
        if (this.logView!=null)
        {
	        //we change the vew but maintain the same overlay.
	        this.restoreView(this.logView, false);
        }
        break;

       case VIEW_GEOGRAPHIC :
        this.logView = this.getCurrentView();
        if (this.geoView != null)
        {
	        this.restoreView(geoView,false);
	      }
        break;

       default: break;
     }

     // This is set after restoreView because restoreView overwrites view_mode with the saved
     // view's mode.
     view_mode=vm;

     // record the new view: geographic or logical.
     recordCurrentView();
   }
  }
  int getEditMode() {return edit_mode;}
  //change editmode and cursor
  void setEditMode(int editmode)
  {
   edit_mode = editmode;

   switch(edit_mode)
   {
    //click and move
    case EDIT_MOVE:
     // Manual view modes disable auto-fit. Otherwise bestfit on the next paint would undo the move
     // or zoom.
     setAutoFit(false);
     setCursor(new Cursor(Cursor.MOVE_CURSOR));
    break;
    //zoom button
    case    EDIT_CENTER  :
    case	EDIT_ZOOMIN  :
    case	EDIT_ZOOMOUT :
    case	EDIT_ZOOMWIN :
     setAutoFit(false);
     setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
     break;
    case EDIT_NODE      :
	// Node mode drops the multicast root, and tree mode drops the selected node.
	multicastRoot = null;
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
     break;
    case EDIT_TREE      :
      selectedNode = null;
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
     break;
    case EDIT_REMOVE      :
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
     break;
    default :
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
   }
  }


  // zoom and restore the window
  public void scaleBy(float factor)
  {
   // Scaling is multiplicative, so a factor of 2 applied twice gives 4.
   scale *= factor;
   this.the_gui.printWarning( "scale:"+scale );
  }
  public void restore()
   {
   // Restore means scale 1 with the view origin at world (0,0).
   setScale(1);
   viewX=0;
   viewY=0;
   this.the_gui.printWarning( "scale:"+scale+"; viewX:"+viewX+"; viewY:"+viewY );
  }
  /* rescale and reset the size, could not use the restore.
   * Use restoreView
   */
  synchronized void bestfit()
  {
      // In the geographic view the map's effective area is fitted instead of the nodes. The
      // smaller of the two ratios makes the whole area fit.
      if(view_mode==VIEW_GEOGRAPHIC)
	  {
		viewX=map.getEffStartPoint().getX();
		viewY=map.getEffStartPoint().getY();

		Dimension d=getSize();
		float scale1=(float)d.getHeight()/(float)map.getEffHeight();
		float scale2=(float)d.getWidth()/(float)map.getEffWidth();
		if(scale1 < scale2) scale= scale1;
		else  scale= scale2;
		return;
	  }
	//maxmum x/y, minimun x/y
     if ( the_gui.getOverlay().getPhyNodes().size() <= 0 ) return;
     Enumeration enum_nodes = the_gui.getOverlay().getPhyNodes().elements();
     // These sentinels make the first node visited set all four bounds.
     int max_x = Integer.MIN_VALUE;
     int max_y = Integer.MIN_VALUE;
     int min_x = Integer.MAX_VALUE;
     int min_y = Integer.MAX_VALUE;
     int shown = 0;
     while (enum_nodes.hasMoreElements())
     {
         OverlayNode onode = (OverlayNode) enum_nodes.nextElement();
         if ( !isValidNode(onode) )   continue;  //do not show some nodes

         XYAddress xy = getNodeAddress(onode);
         shown++;

         if (xy.getX()>max_x) max_x = xy.getX();
         if (xy.getY()>max_y) max_y = xy.getY();
         if (xy.getX()<min_x) min_x = xy.getX();
         if (xy.getY()<min_y) min_y = xy.getY();
     }

     Dimension d = getSize();

     double window_width = d.getWidth();
     double window_height = d.getHeight();

     //no node shown: keep the view
     if (shown==0) return;
     //special case when there is only 1 node, do not zoom!
     if (shown==1)
     {
        scale=1;
        viewX=min_x-(int)(window_width/2);
        viewY=min_y-(int)(window_height/2);
	    return;
     }

     //fit win
     double hfit=window_width/(max_x-min_x+20);
     double vfit=window_height/(max_y-min_y+20);
     if(hfit>vfit)
     this.setScale((float)vfit);
     else
     this.setScale((float)hfit);

     //to make outer node be dislayed for sure, I do sth "for sure" here
     min_x-=(int)(10.0/scale);
     min_y-=(int)(10.0/scale);
     max_x+=(int)(10.0/scale);
     max_y+=(int)(10.0/scale);

     //fit win for sure
     int width=max_x-min_x+20;
     int height=max_y-min_y+20;
     hfit=window_width/width;
     vfit=window_height/height;
     if(hfit>vfit)
     this.setScale((float)vfit);
     else
     this.setScale((float)hfit);

     // The origin sits 10 world units beyond the padded lower bounds.
     this.setView(min_x-10,min_y-10);

  }

  /** set view*/
  void setView(int x1, int y1)
  {
   viewX=x1; viewY=y1;
  }

  // misc methods
  // conversion between click point on screen and node view
  Point scaleToPoint(XYAddress pt) {
    // Screen position is (world - view origin) * scale, truncated to int. For example, with viewX
    // = 100 and scale = 2, world x = 150 is drawn at screen x = 100.
    return new Point((int)((pt.getX()-viewX)*scale),
                     (int)((pt.getY()-viewY)*scale));
  }
  XYAddress scaleToNode (Point n) {
    // This is the inverse of scaleToPoint: screen / scale + view origin. With viewX = 100 and
    // scale = 2, screen x = 100 maps back to world x = 150. Truncation can shift the result by one
    // unit.
    return new XYAddress((int)(n.x/scale+viewX), (int)(n.y/scale+viewY));
  }

  private Image offScreenBuffer;
  private Graphics offGraphics;

}
