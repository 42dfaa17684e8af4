/*
 * Plain holder of a type code, a byte array and start and end positions.
 */
package tallavex;

class DataBlock {
   int type;
   byte[] bytes;
   int start;
   int end;
}
