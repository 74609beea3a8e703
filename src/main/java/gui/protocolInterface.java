/*
 * Lets the display ask a node for its colour and shape code.
 */
package gui;

import java.awt.Color;

/**
 * How the display draws a node: its colour and its shape (0 circle, 1 triangle, 2 square).
 */
interface protocolInterface
{
   Color getColor();
   int getShape();
}
