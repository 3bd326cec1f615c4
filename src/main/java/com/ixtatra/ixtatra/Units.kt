/*
 * Lists the length units with their resource ids and a multiplier from meters. begin loads every
 * short title from resources, getMeasure converts a value in meters, and getUnit maps a stored id
 * back to its unit.
 */
package com.ixtatra.ixtatra

import android.content.Context

enum class Units(
   @get:JvmName("getID") val id: String,
   val titleID: Int,
   private val shortTitleID: Int,
   private val coefficient: Double
) {

   METERS("meters", R.string.meters, R.string.unit, 0.0),
   FOOTS("foots", R.string.foots, R.string.foots_short, 3.28084),
   INCHES("inches", R.string.inches, R.string.inches_short, 39.3701);

   /**
    * Stays null, so shortTitle reads as empty, until begin has been called with a Context.
    */
   private var shortTitleValue: String? = null
   val shortTitle: String
      get() = if (shortTitleValue == null) "" else shortTitleValue!!

   // a zero coefficient leaves the value unconverted
   fun getMeasure(measure: Double): Double {
      // For example, 2.0 m in FOOTS gives 6.56168, and METERS, with a coefficient of 0.0, returns
      // 2.0 unchanged.
      return if (coefficient != 0.0) measure * coefficient else measure
   }

   companion object {
      fun begin(context: Context) {
         for (currentVariant in Units.values()) {
            currentVariant.shortTitleValue = context.getString(currentVariant.shortTitleID)
         }
      }

      fun getUnit(searchValue: String): Units {
         for (currentVariant in Units.values()) {
            if (currentVariant.id == searchValue) return currentVariant
         }
         // An id that matches no unit falls back to METERS.
         return METERS
      }

      /**
       * Each read builds a new list in declaration order.
       */
      val unitsList: ArrayList<Units>
         get() = ArrayList(listOf(*Units.values()))
   }
}
