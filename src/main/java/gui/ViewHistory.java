/*
 * A linear list of views with a cursor: back and forward only move the cursor, while adding a view
 * cuts off everything ahead of it first.
 */
package gui;

import java.util.Vector;

/**
 * The views the display went through, with a current position for back and forward.
 */
class ViewHistory
{
   Vector views = new Vector();
   int current = -1;   //index of the current view, -1 when empty

   /** Adds a view after the current one; the views ahead of it are dropped. */
   void addView(View view)
   {
      // Example: views A, B, C with current 0 after two backs; adding D truncates to A and
      // appends, giving A, D with current 1.
      views.setSize(current + 1);
      views.addElement(view);
      current = views.size() - 1;
   }

   /** The view before the current one, or null at the start. */
   View back()
   {
      // At index 0 or with an empty history, null is returned and current is left as it was.
      if (current <= 0) return null;
      return (View) views.elementAt(--current);
   }

   /** The view after the current one, or null at the end. */
   View forward()
   {
      if (current >= views.size() - 1) return null;
      return (View) views.elementAt(++current);
   }
}
