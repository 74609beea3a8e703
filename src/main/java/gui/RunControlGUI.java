/*
 * Builds the main window around one RunControl: the constructor creates it from the config file,
 * wraps it in a RunNetwork model, attaches a GUI_DisplayWindow and lays out mode, view and show
 * controls above the display and a command box with output below. The frame listens to every
 * control, forwards each change to the display or the model and then resyncs the view checkboxes
 * from the display's state. Commands typed in the box run on the event thread, and their output is
 * appended to the text area once they finish.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import runcontrol.RunControl;

/**
 * The main window: a RunControl with its command box, the overlay model polled through it, and
 * the display of that model with its controls.
 */
public class RunControlGUI extends Frame implements ActionListener, ItemListener, TextListener
{
   static Color dwColor = new Color(250, 250, 245);   //display background
   static float zoominFactor = 2.0F;
   static float zoomoutFactor = 0.5F;

   /**
    * modes and modeNames are parallel arrays: entry i of each builds cb_modes[i], and setMode and
    * itemStateChanged map between a display mode and its checkbox through this shared index, so
    * the two arrays must change together.
    */
   static final int [] modes = {GUI_DisplayWindow.EDIT_NODE, GUI_DisplayWindow.EDIT_TREE,
      GUI_DisplayWindow.EDIT_MOVE, GUI_DisplayWindow.EDIT_CENTER, GUI_DisplayWindow.EDIT_ZOOMIN,
      GUI_DisplayWindow.EDIT_ZOOMOUT, GUI_DisplayWindow.EDIT_ZOOMWIN, GUI_DisplayWindow.EDIT_REMOVE};
   static final String [] modeNames = {"Node", "Tree", "Move", "Center", "Zoom in", "Zoom out",
      "Zoom window", "Remove"};

   RunControl runControl;
   RunNetwork overlay;
   GUI_DisplayWindow display;
   MapFactory mapFactory = new MapFactory();

   CheckboxGroup g_mode = new CheckboxGroup();
   /**
    * Filled in the constructor, one checkbox per entry of modes.
    */
   Checkbox [] cb_modes = new Checkbox[modes.length];
   CheckboxGroup g_view = new CheckboxGroup();
   Checkbox cb_logical = new Checkbox("Logical", g_view, true);
   Checkbox cb_geographic = new Checkbox("Geographic", g_view, false);
   Button b_back = new Button("Back");
   Button b_forward = new Button("Forward");
   Button b_restore = new Button("Restore");
   Checkbox cb_autofit = new Checkbox("Auto fit", true);
   Choice ch_map = new Choice();
   Choice ch_overlay = new Choice();

   Checkbox cb_links = new Checkbox("Logical links", true);
   Checkbox cb_labels = new Checkbox("Labels", true);
   Checkbox cb_phyaddr = new Checkbox("Physical address", false);
   Checkbox cb_hostname = new Checkbox("Host name", true);
   Checkbox cb_multicast = new Checkbox("Multicast tree", true);
   TextField tf_search = new TextField(12);
   Checkbox cb_hideother = new Checkbox("Hide others", false);

   JComboBox cb_runControl_input = new JComboBox();
   Button b_submit = new Button("Submit");
   TextArea ta_output = new TextArea(8, 80);

   public RunControlGUI(String configFileName)
   {
      super("RunControlGUI - " + configFileName);
      runControl = new RunControl(configFileName);
      // The model only stores the RunControl here; no poll runs until overlay.start at the end of
      // the constructor.
      overlay = new RunNetwork(runControl);
      display = new GUI_DisplayWindow(this);
      // The display and the map choice share this one MapFactory, so choice item i+1 names the map
      // at factory index i.
      display.setMapFactory(mapFactory);

      Panel modePanel = new Panel(new FlowLayout(FlowLayout.LEFT));
      modePanel.add(new Label("Mode:"));
      for (int ii=0; ii<modes.length; ++ii)
      {
         // Only the first mode starts selected.
         cb_modes[ii] = new Checkbox(modeNames[ii], g_mode, ii == 0);
         cb_modes[ii].addItemListener(this);
         modePanel.add(cb_modes[ii]);
      }

      Panel viewPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
      viewPanel.add(new Label("View:"));
      viewPanel.add(cb_logical);
      viewPanel.add(cb_geographic);
      viewPanel.add(b_back);
      viewPanel.add(b_forward);
      viewPanel.add(b_restore);
      viewPanel.add(cb_autofit);
      viewPanel.add(new Label("Map:"));
      // Auto takes item 0, ahead of the factory's maps, so the index handed to display.setMap for
      // a named map is one more than its factory index.
      ch_map.add("Auto");
      for (int ii=0; ii<mapFactory.getMapCount(); ++ii)
         ch_map.add(mapFactory.getMap(ii).getName());
      viewPanel.add(ch_map);
      viewPanel.add(new Label("Overlay:"));
      viewPanel.add(ch_overlay);

      Panel showPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
      showPanel.add(new Label("Show:"));
      showPanel.add(cb_links);
      showPanel.add(cb_labels);
      showPanel.add(cb_phyaddr);
      showPanel.add(cb_hostname);
      showPanel.add(cb_multicast);
      showPanel.add(new Label("Search:"));
      showPanel.add(tf_search);
      showPanel.add(cb_hideother);

      // The mode checkboxes already got their listener in the loop above; these are all the other
      // checkboxes.
      Checkbox [] boxes = {cb_logical, cb_geographic, cb_autofit, cb_links, cb_labels, cb_phyaddr,
         cb_hostname, cb_multicast, cb_hideother};
      for (int ii=0; ii<boxes.length; ++ii)
         boxes[ii].addItemListener(this);
      ch_map.addItemListener(this);
      ch_overlay.addItemListener(this);
      b_back.addActionListener(this);
      b_forward.addActionListener(this);
      b_restore.addActionListener(this);
      b_submit.addActionListener(this);
      tf_search.addTextListener(this);

      Panel controls = new Panel(new GridLayout(3, 1));
      controls.add(modePanel);
      controls.add(viewPanel);
      controls.add(showPanel);

      Panel commandLine = new Panel(new BorderLayout());
      commandLine.add(new Label("Command:"), BorderLayout.WEST);
      // Editable so new commands can be typed; submitRunControlCommand adds each new one to the
      // list for reuse.
      cb_runControl_input.setEditable(true);
      commandLine.add(cb_runControl_input, BorderLayout.CENTER);
      commandLine.add(b_submit, BorderLayout.EAST);
      Panel commandPanel = new Panel(new BorderLayout());
      commandPanel.add(commandLine, BorderLayout.NORTH);
      ta_output.setEditable(false);
      commandPanel.add(ta_output, BorderLayout.CENTER);

      setLayout(new BorderLayout());
      add(controls, BorderLayout.NORTH);
      add(display, BorderLayout.CENTER);
      add(commandPanel, BorderLayout.SOUTH);
      // Closing the window ends the whole process, the daemon poll thread included.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e)
         {
            System.exit(0);
         }
      });
      setSize(1000, 800);

      display.recordCurrentView();   //the first view, for back
      // From here on a background thread updates overlay and repaints display after every poll, so
      // the display and listeners are all in place before it starts.
      overlay.start(display);
      setVisible(true);
   }

   public static void main(String [] args)
   {
      // With no argument the config file name defaults to RunControl.xml.
      new RunControlGUI(args.length > 0 ? args[0] : "RunControl.xml");
   }

   RunNetwork getOverlay() { return overlay; }

   /** Selects the control of edit mode mode and puts the display in that mode. */
   void setMode(int mode)
   {
      // Finds the checkbox by the mode's index in modes; a mode not in modes leaves the group's
      // selection as it was.
      for (int ii=0; ii<modes.length; ++ii)
         if (modes[ii] == mode) g_mode.setSelectedCheckbox(cb_modes[ii]);
      if (display.getEditMode() != mode) display.setEditMode(mode);
      // setViewState reads the display's view mode and auto fit, so calling it last picks up
      // whatever setEditMode left there.
      setViewState();
   }

   /** Makes the view controls match the display. */
   void setViewState()
   {
      // Changing a checkbox's state in code fires no ItemEvent in AWT, so this resync cannot loop
      // back into itemStateChanged.
      g_view.setSelectedCheckbox(display.view_mode == GUI_DisplayWindow.VIEW_GEOGRAPHIC ? cb_geographic : cb_logical);
      cb_autofit.setState(display.auto_fit);
   }

   /** Keeps the overlay choice equal to the overlay IDs seen, with the shown one selected. */
   void updateOverlayIDList()
   {
      // rebuild always replaces this vector rather than changing it, so the reference read here
      // stays one consistent list for the whole comparison.
      Vector ids = overlay.overlayIDs;
      // The choice is rebuilt only when the IDs differ in count or order; e.g. ids [A, B] against
      // items [A, B] leaves it alone, while [B, A] rebuilds it.
      boolean same = ids.size() == ch_overlay.getItemCount();
      for (int ii=0; same && ii<ids.size(); ++ii)
         same = ids.elementAt(ii).equals(ch_overlay.getItem(ii));
      if (!same)
      {
         ch_overlay.removeAll();
         for (int ii=0; ii<ids.size(); ++ii)
            ch_overlay.add((String) ids.elementAt(ii));
         validate();   //the choice's width follows its items
      }
      // A null ID, before any poll has seen a node, leaves the selection as it is.
      String id = overlay.getOverlayID();
      if (id != null && ids.contains(id) && !id.equals(ch_overlay.getSelectedItem()))
         ch_overlay.select(id);
   }

   /** Runs the command box's text through the RunControl; false when it throws. */
   boolean submitRunControlCommand()
   {
      // The editor's item is read rather than the selected item, so text typed but not yet chosen
      // from the list is what runs.
      String line = ("" + cb_runControl_input.getEditor().getItem()).trim();
      // Blank input counts as success and is neither stored nor echoed.
      if (line.equals("")) return true;
      // Each distinct command is kept once in the combo list, in order of first use.
      if (((DefaultComboBoxModel) cb_runControl_input.getModel()).getIndexOf(line) < 0)
         cb_runControl_input.addItem(line);
      StringWriter text = new StringWriter();
      // Output and error share one autoflushing buffer, so the command's lines keep their order
      // when shown.
      PrintWriter out = new PrintWriter(text, true);
      boolean result = true;
      try
      {
         // The command gets an empty reader as its input, so anything it reads from it sees end of
         // input at once.
         runControl.processCommand(line, new BufferedReader(new StringReader("")), out, out);
      }
      catch (Exception e)
      {
         // An exception whose message is quit ends the process; any other failure is printed into
         // the same buffer and reported as false.
         if ("quit".equals(e.getMessage())) System.exit(0);
         out.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
         result = false;
      }
      out.flush();
      // The echoed command and all its output are appended in one step after the command returns,
      // so nothing appears while it runs.
      ta_output.append("> " + line + "\n" + text);
      return result;
   }

   void printWarning(String s)
   {
      ta_output.append(s + "\n");
   }

   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      if (source == b_back) display.backView();
      else if (source == b_forward) display.forwardView();
      else if (source == b_restore)
      {
         // Restore resets the display, turns auto fit off, resyncs the checkbox and then records
         // the reset state as a new history entry.
         display.reset();
         display.setAutoFit(false);   //else the next paint fits again
         setViewState();
         display.recordCurrentView();
      }
      else if (source == b_submit) submitRunControlCommand();
   }

   public void itemStateChanged(ItemEvent e)
   {
      Object source = e.getSource();
      // There is no else here: after a mode checkbox is handled, control falls into the chain
      // below, which matches none of its branches, and reaches the repaint.
      for (int ii=0; ii<modes.length; ++ii)
         if (source == cb_modes[ii])
         {
            display.setEditMode(modes[ii]);
            setViewState();
         }
      if (source == cb_logical || source == cb_geographic)
      {
         // Both radio buttons are handled by reading the geographic box's state, so whichever of
         // them fires the event, the display gets the mode now selected.
         display.setViewMode(cb_geographic.getState() ? GUI_DisplayWindow.VIEW_GEOGRAPHIC : GUI_DisplayWindow.VIEW_LOGICAL);
         setViewState();
      }
      else if (source == cb_autofit) display.setAutoFit(cb_autofit.getState());
      else if (source == cb_links) display.setDisplayLogical(cb_links.getState());
      else if (source == cb_labels) display.setDisplayNodeLabels(cb_labels.getState());
      else if (source == cb_phyaddr) display.setDisplayNodePhyAddr(cb_phyaddr.getState());
      else if (source == cb_hostname) display.setDisplayNodeHostName(cb_hostname.getState());
      else if (source == cb_multicast) display.setDisplayMulticast(cb_multicast.getState());
      else if (source == ch_map) display.setMap(ch_map.getSelectedIndex());
      else if (source == ch_overlay) overlay.setOverlayID(ch_overlay.getSelectedItem());
      // Every item change repaints, including mode changes.
      display.repaint();
   }

   public void textValueChanged(TextEvent e)
   {
      // The search field is not passed to the display; each keystroke only triggers a repaint.
      display.repaint();
   }
}
