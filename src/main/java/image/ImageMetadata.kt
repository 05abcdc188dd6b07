/*
 * Filled in place by AppUtils.readHeifMetadata; until then width, height and rotation stay 0.
 */
package image

/** The source size of an image in; the displayed size and rotation out. */
class ImageMetadata(val sourceWidth: Int, val sourceHeight: Int) {
  var width = 0
  var height = 0
  var rotationDegrees = 0
}
