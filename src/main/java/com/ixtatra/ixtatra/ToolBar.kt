/*
 * Custom toolbar that inflates its own layout and then sets itself up according to which screen
 * hosts it. setCaption checks the host context against each form class, sets the title text and
 * shows or hides the menu square. It then wires the square and the menu icon so a tap goes back
 * through the host form. Setup happens once, in the constructor, so later changes to the host's
 * state are not reflected.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class ToolBar : ConstraintLayout {

   /**
    * Each of the three standard view constructors calls initView, so the toolbar is built the same
    * way whether created in code or inflated from XML.
    */
   constructor(context: Context) :
         super(context) {
      initView()
   }

   constructor(context: Context, attributeSet: AttributeSet) :
         super(context, attributeSet) {
      initView()
   }

   constructor(context: Context, attributeSet: AttributeSet, defStyleAttribute: Int) :
         super(context, attributeSet, defStyleAttribute) {
      initView()
   }

   private fun initView() {
      val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      // Passing this as the root attaches the layout's children directly under this view, which is
      // what lets setCaption find them with findViewById.
      inflater.inflate(R.layout.toolbar, this)

      // Skipped in the layout editor preview, where the context is not a real form and the
      // application casts below would fail.
      if (!isInEditMode) {
         setCaption()
      }
   }

   private fun setCaption() {
      val menuSquare = findViewById<SquareLayout?>(R.id.menu_square)
      val menu = findViewById<SomePictures?>(R.id.menu)
      val formTitle = findViewById<TextView?>(R.id.form_title)
      // The host form is found by type-checking this context, so the toolbar must be created with
      // the form activity as its context. If no branch matches, the title and square keep their
      // layout defaults, but the click handling below still applies.
      val frmContext = getContext()

      if (frmContext != null && formTitle != null) {

         var type = MenuType.CLOSE_BUTTON

         if (frmContext is FormConnectWelcome) {
            formTitle.text = frmContext.getString(R.string.FormTitleConnectWelcome)

            if (menuSquare != null) menuSquare.visibility = View.GONE

         } else if (frmContext is FormConnectConnect) {
            formTitle.text = frmContext.getString(R.string.FormTitleConnectConnect)

            if (menuSquare != null) menuSquare.visibility = View.VISIBLE

            type = MenuType.CLOSE_BUTTON

         } else if (frmContext is FormSettings) {
            formTitle.text = frmContext.getString(R.string.settings_title)

            if (menuSquare != null) menuSquare.visibility = View.VISIBLE

            type = MenuType.CLOSE_BUTTON

         } else if (frmContext is FormConnectDevice) {
            formTitle.text = frmContext.getString(R.string.FormTitleConnectXP4)

            if (menuSquare != null) menuSquare.visibility = View.GONE

         } else if (frmContext is FormConnectHome) {
            formTitle.setText(R.string.FormTitleConnectHome)

            if (menuSquare != null)
               menuSquare.visibility = View.GONE

            // These lookups search the host's view hierarchy, not the toolbar's, so these views
            // come from the FormConnectHome layout.
            val bluetoothSquare = frmContext.findViewById<SquareLayout?>(R.id.connect_via_bluetooth_square)
            if (bluetoothSquare != null)
               bluetoothSquare.visibility = View.VISIBLE

            // подключение через блютуз
            val bluetooth = frmContext.findViewById<ImageView?>(R.id.connect_tool_bluetooth)
            if (bluetooth != null)
               bluetooth.setOnClickListener(object : OnClickListener {
                  override fun onClick(v: View) {
                     OpenForms.openConnect(frmContext, false)
                  }
               })

         } else if (frmContext is FormMeasurements) {
            formTitle.setText(R.string.FormTitleMeasurements)

            if (menuSquare != null) menuSquare.visibility = View.VISIBLE

         } else if (frmContext is FormCalculations) {
            formTitle.setText(R.string.FormTitleCalculations)

            if (menuSquare != null) menuSquare.visibility = View.VISIBLE

            type = MenuType.CLOSE_BUTTON

         } else if (frmContext is FormCalculation) {
            // No title is set here, so the layout's default text remains.
            if (menuSquare != null) menuSquare.visibility = View.VISIBLE

            type = MenuType.CLOSE_BUTTON

         } else if (frmContext is FormGallery) {

            // Throws ClassCastException if the application is not a IxtatraApplication.
            val application = frmContext.getApplication() as IxtatraApplication

            // PHOTO_SKETCH selects the photo sketches title, and every other gallery type selects
            // the draw plans title.
            formTitle.setText(
               if (application.galleryType === Gallery.Type.PHOTO_SKETCH)
                  R.string.FormTitlePhotoSketches
               else
                  R.string.FormTitleDrawPlans
            )

            if (menuSquare != null) menuSquare.visibility = View.VISIBLE

         } else if (frmContext is FormGalleryElement) {

            val application = frmContext.getApplication() as IxtatraApplication

            val currentElement = application.getCurrentElement()

            // A missing current element or a null title both become an empty string, which shows
            // the tap-to-set prompt instead.
            val title = currentElement?.title ?: ""

            formTitle.setText(
               if (title.length == 0)
                  frmContext.getString(R.string.tap_here_to_set_title)
               else
                  title
            )

            if (menuSquare != null) menuSquare.visibility = View.VISIBLE
         }

         if (type === MenuType.CLOSE_BUTTON) {

            // Shows picture index 1 of the menu icon for the close state.
            if (menu != null) menu.select(1)

            // обработка нажимаемости квадрата с меню
            val listener = object : OnClickListener {
               override fun onClick(v: View) {
                  // FormControl is checked first, so its own onBack takes precedence over
                  // onBackPressed for a host that is both.
                  if (frmContext is FormControl)
                     frmContext.onBack()
                  else if (frmContext is Activity)
                     frmContext.onBackPressed()
               }
            }
            // The same listener goes on the square and the icon, so a tap on either does the same
            // thing.
            if (menuSquare != null) menuSquare.setOnClickListener(listener)
            if (menu != null) menu.setOnClickListener(listener)

         } else {

            if (menu != null) menu.select(0)

            // меню
            if (menu != null)
               menu.setOnClickListener(object : OnClickListener {
                  override fun onClick(v: View) {
                     var formHome: FormConnectHome? = null
                     // Only a FormConnectHome host opens home, and a tap does nothing on any other
                     // host.
                     if (frmContext is FormConnectHome) {
                        formHome = frmContext
                     }
                     if (formHome != null) {
                        OpenForms.openHome(formHome)
                     }
                  }
               })
         }
      }
   }
   /**
    * Selects the click behaviour that setCaption wires up.
    */
   private enum class MenuType {
      CLOSE_BUTTON
   }

}
