/*
 * Stores the given display cutout mode on the passed window layout parameters, changing them in
 * place.
 */
package okhttp3

import android.view.WindowManager

fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams,
  layoutInDisplayCutoutMode: Int) {
  layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
}
