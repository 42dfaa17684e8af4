/*
 * Holds file names, a parallel selected flag for each name and four int counters.
 */
package tallavex;

class FileEntries
  {
  String[] names;
  boolean[] selected;
  int count;
  int offset;
  int position;
  int length;
  }
