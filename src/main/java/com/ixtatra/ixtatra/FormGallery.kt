/*
 * Gallery screen that lists the application's gallery elements and lets the user select, share or
 * delete them, or add a new one. onCreate loads the gallery, builds a ListGalleryAdapter from
 * getGalleryTwoElements and wires the buttons. Tapping the title toggles the adapter between
 * NORMAL and SELECT modes. updateSelectMode and setState then keep the title text and the share
 * and delete buttons in step with that mode. Sharing needs write-storage permission and resumes in
 * onRequestPermissionsResult after the request returns.
 */
package com.ixtatra.ixtatra

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class FormGallery : FormControl(false, true) {

    /**
     * Null until onCreate builds it; every use guards with a safe call or a null check.
     */
    private var galleryAdapter: ListGalleryAdapter? = null
    private var share: CustomImage? = null
    private var delete: CustomImage? = null
    private var titleStatus: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_gallery)
        val application = application as IxtatraApplication
        application.setStandardMeasureListener()
        // loadGallery runs before the adapter is built from getGalleryTwoElements below.
        application.loadGallery()
        share = findViewById(R.id.share)
        share?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With write permission, the save dialog picks a file format and the adapter's
                // selected elements are shared in it. Without it, the request is made with
                // GET_STORAGE_PERMISSION and sharing continues in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this@FormGallery, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED)
                    DialogSave(this@FormGallery).showDialog{fileFormat ->
                        DialogShare.showDialog(this@FormGallery, DialogShare.Type.GALLERY, galleryAdapter?.selected, fileFormat)}
                else
                    ActivityCompat.requestPermissions(
                        this@FormGallery, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), GET_STORAGE_PERMISSION
                    )
            }
        })
        delete = findViewById(R.id.delete)
        delete?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                DialogDelete(this@FormGallery).showDialog{
                    // The deletion and the button updates are posted to the UI thread.
                    // updateSelectMode then refreshes the title, and setState refreshes the
                    // buttons.
                    runOnUiThread {
                        galleryAdapter?.delete()
                        updateSelectMode()
                        setState()
                    }
                }
            }
        })
        val listViewGallery = findViewById<ListView>(R.id.list_gallery)
        galleryAdapter = ListGalleryAdapter(this, application.getGalleryTwoElements())
        listViewGallery.adapter = galleryAdapter
        val makePhoto = findViewById<CustomImage>(R.id.make_photo)
        makePhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // In PHOTO_SKETCH galleries this opens the make-photo form. For any other type it
                // appends a DRAW_PLAN element at once and calls totalChange on the adapter so the
                // list shows it.
                if (application.galleryType === Gallery.Type.PHOTO_SKETCH)
                    OpenForms.openMakePhoto(this@FormGallery)
                else {
                    application.addGalleryElement(GalleryElement(application, Gallery.Type.DRAW_PLAN))
                    galleryAdapter?.totalChange()
                }
            }
        })
        titleStatus = findViewById(R.id.form_title_status)
        titleStatus!!.setText(R.string.select_measures)
        titleStatus!!.visibility = View.VISIBLE
        titleStatus!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // NORMAL flips to SELECT and any other mode flips back to NORMAL. updateSelectMode
                // still runs with no adapter, where it returns at once.
                if (galleryAdapter != null) {
                    galleryAdapter!!.selectMode =
                        if (galleryAdapter!!.selectMode === ListGalleryAdapter.Mode.NORMAL)
                            ListGalleryAdapter.Mode.SELECT
                        else ListGalleryAdapter.Mode.NORMAL
                }
                updateSelectMode()
            }
        })
        // Sets share and delete visibility for the adapter's starting mode.
        setState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // The super call hands the result to the application's completePermission before the share
        // flow resumes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Continue sharing the selected elements after the storage permission request
        if (requestCode == GET_STORAGE_PERMISSION) {
            DialogSave(this).showDialog { fileFormat ->
                DialogShare.showDialog(this, DialogShare.Type.GALLERY, galleryAdapter?.selected,
                    fileFormat)
            }
        }
    }

    /**
     * The title reads finish_select_measure in SELECT mode and select_measures otherwise; this
     * does nothing until the adapter exists.
     */
    fun updateSelectMode() {
        if (galleryAdapter == null) return
        titleStatus?.setText(
            if (galleryAdapter!!.selectMode === ListGalleryAdapter.Mode.SELECT)
                R.string.finish_select_measure
            else R.string.select_measures
        )
        setState()
    }

    fun setState() {
        // Share and delete are hidden only in NORMAL mode. In SELECT mode, or while galleryAdapter
        // is null (null is not NORMAL), they are visible.
        val state = if (galleryAdapter?.selectMode === ListGalleryAdapter.Mode.NORMAL)
            View.INVISIBLE
        else View.VISIBLE
        share?.visibility = state
        delete?.visibility = state
    }

    /**
     * The back key opens the home form through OpenForms.
     */
    override fun onBack() {
        OpenForms.openHome(this)
    }

    companion object {
        /**
         * Differs from the base class's 500 so this form can tell its own share-permission result
         * apart.
         */
        private const val GET_STORAGE_PERMISSION = 50
    }

}
