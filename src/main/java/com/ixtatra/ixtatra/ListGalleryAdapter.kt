/*
 * Turns a list of TwoGalleryElements pairs into list rows, each showing up to two preview images
 * side by side. getView inflates or reuses a row and hands it to a ViewHolder, which draws each
 * half, hides empty slots and paints an orange border for elements in the shared selected list.
 * Taps go to select, whose effect depends on selectMode: in SELECT mode it toggles membership and
 * redraws, and in NORMAL mode it opens the element. delete removes the selected elements through
 * the application, then totalChange saves and reloads the list, and selectMode returns to NORMAL.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat

/**
 * Adapter for gallery mode. Shows list of gallery elements.
 */
class ListGalleryAdapter (context: Context, twoGalleryElements: List<TwoGalleryElements>) : ArrayAdapter<TwoGalleryElements>(context, R.layout.list_gallery_element, twoGalleryElements) {
    /**
     * Shared by every row and checked with contains, so GalleryElement equality decides what
     * counts as selected; order matters because leaving SELECT mode keeps only index 0.
     */
    val selected: ArrayList<GalleryElement> = ArrayList()
    private inner class ViewHolder(form: View) {
        private val imLeftBord: SquareLayout
        private val imLeft: RoundedCornerImageView
        private val imRightBord: SquareLayout
        private val imRight: RoundedCornerImageView

        fun updateView(twoGalleryElements: TwoGalleryElements) {
            val left = twoGalleryElements.getLeft()
            // A null half is an empty slot in the pair; INVISIBLE keeps the slot's space, so the
            // row layout does not shift.
            if (left == null) {
                imLeftBord.visibility = View.INVISIBLE
                imLeft.visibility = View.INVISIBLE
            } else {
                imLeftBord.visibility = View.VISIBLE
                imLeft.visibility = View.VISIBLE

                // Both branches set the background because rows are recycled, and a reused view
                // must not keep a stale orange border.
                if (selected.contains(left)) {
                    imLeftBord.background = ContextCompat.getDrawable(context,R.drawable.round_corners_orange)
                } else {
                    imLeftBord.background = ContextCompat.getDrawable(context,R.drawable.round_corners_white)
                }

                val t = left.previewBitmap
                imLeft.setImageBitmap(t)
                // The listener is replaced on every bind so a recycled row acts on its current
                // element.
                imLeft.setOnClickListener {
                    select(left)
                }
            }
            val right = twoGalleryElements.getRight()
            if (right == null) {
                imRightBord.visibility = View.INVISIBLE
                imRight.visibility = View.INVISIBLE
            } else {
                imRightBord.visibility = View.VISIBLE
                imRight.visibility = View.VISIBLE

                if (selected.contains(right)) {
                    imRightBord.background = ContextCompat.getDrawable(context,R.drawable.round_corners_orange)
                } else {
                    imRightBord.background = ContextCompat.getDrawable(context,R.drawable.round_corners_white)
                }

                val r = right.previewBitmap
                imRight.setImageBitmap(r)
                imRight.setOnClickListener {
                    select(right)
                }
            }

        }
        init {
            imLeftBord = form.findViewById(R.id.left_image_border)
            imLeft = form.findViewById(R.id.left_image)
            imRightBord = form.findViewById(R.id.right_image_border)
            imRight = form.findViewById(R.id.right_image)
        }
    }

    /**
     * A null collection leaves the adapter empty.
     */
    private fun setNewList(twoGalleryElements: Collection<TwoGalleryElements>?) {
        clear()
        if (twoGalleryElements != null) {
            addAll(twoGalleryElements)
        }
        notifyDataSetChanged()
    }

    enum class Mode{
        NORMAL, SELECT
    }
    var selectMode: Mode = Mode.NORMAL
        set(value) {
            // For example, selected [a, b, c] becomes [a] on switching to NORMAL; with zero or one
            // element nothing changes and no redraw happens.
            if (value == Mode.NORMAL && selected.size>1) {
                //When turning selection mode off, selection will remain only on first element
                val e = selected[0]
                selected.clear()
                selected.add(e)
                notifyDataSetChanged()
            }
            field = value
        }

    /**
     * A null element is ignored in both modes.
     */
    internal fun select(galleryElement: GalleryElement?) {
        var notify = true

        when (selectMode) {
            Mode.SELECT -> {
                if (galleryElement!=null && this.selected.contains(galleryElement)) {
                    this.selected.remove(galleryElement)
                } else if (galleryElement!=null) {
                    this.selected.add(galleryElement)
                }
            }
            Mode.NORMAL -> {
                // Opening needs an Activity context and does nothing otherwise; no redraw follows
                // because the selection is unchanged.
                if (galleryElement!=null && context is Activity) {
                    OpenForms.openGalleryElement(context as Activity, galleryElement)
                }
                notify = false
            }
        }
        if (notify) notifyDataSetChanged()

    }

    fun totalChange() {
        // Selection is cleared before the reload, since the old elements may no longer be in the
        // rebuilt list.
        selected.clear()
        // The cast throws ClassCastException if the application is not a IxtatraApplication.
        val application = context.applicationContext as IxtatraApplication
        application.saveGallery()
        setNewList(application.getGalleryTwoElements())
        notifyDataSetChanged()
    }

    fun delete() {
        // An empty selection does nothing. Deleting runs before the reload so the reloaded pairs
        // leave out the removed elements, and the mode is reset last, when selected is already
        // empty.
        if (selected.size>0) {
            deleteProcess()
            totalChange()
            selectMode = Mode.NORMAL
        }
    }

    private fun deleteProcess() {
        val application = context.applicationContext as IxtatraApplication
        for (g in selected) {
            application.removeGalleryElement(g)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // An out-of-range position or a null item returns the given view or a blank View instead
        // of throwing.
        if (position >= 0 && count > position) {
            val twoGalleryElements = getItem(position) ?: return view ?: View(context)

            val holder: ViewHolder
            if (view == null) {
                val inflater = LayoutInflater.from(context)
                view = inflater.inflate(R.layout.list_gallery_element, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                // The tag is set only when a row is inflated above, so this cast assumes
                // convertView came from this adapter.
                holder = view.tag as ViewHolder
            }

            holder.updateView(twoGalleryElements)
        }

        return view ?: View(context)

    }
}
