/*
 * Groups an image array with its names, size, count and index.
 */
package tallavex;

import javax.microedition.lcdui.Image;

class ImageSet
{

    int index;

    int height;

    int width;

    int count;

    Image frames[];

    String names[];
}
