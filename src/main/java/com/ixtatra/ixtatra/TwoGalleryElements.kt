/*
 * Holds a left and a right gallery element, and each side stays null until its setter is called.
 */
package com.ixtatra.ixtatra

class TwoGalleryElements {
   private var left: GalleryElement? = null
   private var right: GalleryElement? = null

   fun setLeft(left: GalleryElement) {
      this.left = left
   }

   fun setRight(right: GalleryElement) {
      this.right = right
   }

   fun getLeft(): GalleryElement? = left

   fun getRight(): GalleryElement? = right
}
