/*
 * Pairs an image resource and a background color with slide text.
 */
package psycho.wids.naka.clas

data class Slide(val imageRes: Int, val text: String, val backgroundColor: Int)
