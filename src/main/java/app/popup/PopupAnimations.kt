/*
 * Adds BasePopupWindow extensions that set gravity and paired show and dismiss animations. Call
 * them before the popup is shown.
 */
package app.popup

import android.view.Gravity
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AlphaConfig
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.ScaleConfig
import razerdp.util.animation.TranslationConfig

/**
 * Slides the popup up from the bottom edge and back down on dismiss.
 */
fun BasePopupWindow.setBottomPopupAnimation() {
    setPopupGravity(Gravity.BOTTOM)
    setShowAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_BOTTOM).toShow())
    setDismissAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss())
}

/**
 * The popup scales and fades in and only fades out. A tap outside dismisses it.
 */
fun BasePopupWindow.setCenterPopupAnimation() {
    setOutSideDismiss(true)
    setPopupGravity(Gravity.CENTER)
    setShowAnimation(AnimationHelper.asAnimation().withScale(ScaleConfig.CENTER).withAlpha(AlphaConfig.IN).toShow())
    setDismissAnimation(AnimationHelper.asAnimation().withAlpha(AlphaConfig.OUT).toDismiss())
}
