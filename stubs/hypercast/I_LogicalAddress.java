/* Stand-in for the overlay-socket library: an address, printable by toString. */
package hypercast;

public interface I_LogicalAddress {
}
