/*
 * Plain data holder for a label array and two ints, count and index, with no methods.
 */
package tallavex;

class MenuItem {
	int count;
	int index;
	String[] labels;
}
