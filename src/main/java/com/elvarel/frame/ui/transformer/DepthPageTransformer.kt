/*
 * Gives ViewPager pages a depth effect: the page leaving to the left slides at full size, while
 * the incoming right-hand page stays put, fades and shrinks, and pages more than one position away
 * are hidden.
 */
package com.elvarel.frame.ui.transformer

import android.view.View

import androidx.viewpager.widget.ViewPager

class DepthPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val width = page.width
        if (position < -1) {
            page.alpha = 0f
        } else if (position <= 0) {
            page.alpha = 1f
            page.translationX = 0f
            page.scaleX = 1f
            page.scaleY = 1f
        } else if (position <= 1) {
            page.alpha = 1 - position
            page.translationX = width.toFloat() * -position
            // Scales linearly from 1 at position 0 down to MIN_SCALE at position 1, so position
            // 0.5 gives 0.75 + 0.5 × 0.25 = 0.875.
            val scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE)
            page.scaleX = scaleFactor
            page.scaleY = scaleFactor
        } else {
            page.alpha = 0f
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
