package app.popup

import android.view.Gravity
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.a_2
import razerdp.util.animation.d_2
import razerdp.util.animation.e_2

fun BasePopupWindow.setBottomPopupAnimation() {
    a0(Gravity.BOTTOM)
    // Each builder call is cast back to AnimationHelper.a_2 so the chain can continue and end in
    // e().
    b0((AnimationHelper.a().d(e_2.y) as AnimationHelper.a_2).e())
    V((AnimationHelper.a().d(e_2.C) as AnimationHelper.a_2).e())
}

fun BasePopupWindow.setCenterPopupAnimation() {
    X(true)
    a0(Gravity.CENTER)
    // Two builder steps are chained here, so two casts are needed.
    b0(((AnimationHelper.a().c(d_2.x) as AnimationHelper.a_2).b(a_2.q) as AnimationHelper.a_2).e())
    V((AnimationHelper.a().b(a_2.r) as AnimationHelper.a_2).e())
}
