// Stand-in for the AppIntro library, which no registry serves: an activity that shows the added
// slides one at a time, with Skip, Next and Done.
package com.github.appintro

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Nothing in this stub calls these methods, whereas AppIntro uses them to blend slide colours when
 * colour transitions are enabled.
 */
interface SlideBackgroundColorHolder {
    fun getDefaultBackgroundColor(): Int
    fun setBackgroundColor(backgroundColor: Int)
}

abstract class AppIntro : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var current = 0
    private var containerId = 0
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        containerId = View.generateViewId()
        val container = FrameLayout(this).apply { id = containerId }
        val skipButton = Button(this).apply { text = "Skip" }
        nextButton = Button(this)
        skipButton.setOnClickListener { onSkipPressed(slides.getOrNull(current)) }
        // Slides change only via this button here; AppIntro also lets users swipe between them.
        nextButton.setOnClickListener {
            if (current < slides.lastIndex) showSlide(current + 1) else onDonePressed(slides.getOrNull(current))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                gravity = Gravity.END
                addView(skipButton)
                addView(nextButton)
            })
        })
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        if (slides.size == 1) showSlide(0) else updateNextButton()
    }

    private fun showSlide(index: Int) {
        current = index
        supportFragmentManager.beginTransaction().replace(containerId, slides[index]).commit()
        updateNextButton()
    }

    private fun updateNextButton() {
        nextButton.text = if (current < slides.lastIndex) "Next" else "Done"
    }

    protected open fun onSkipPressed(currentFragment: Fragment?) {}

    protected open fun onDonePressed(currentFragment: Fragment?) {}
}
