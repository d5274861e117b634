/*
 * Shows three AppIntro slides in the order they are added, each given a title, a description, an
 * image and a colour; skipping and finishing both just close the activity.
 */
package `in`.miriren.tvusagelambass.onboarding

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import `in`.miriren.tvusagelambass.R

class OnboardingActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addSlide(OnboardingFragment.newInstance(R.string.onboarding_title_1, R.string.onboarding_desc_1, R.drawable.ic_smile_24dp, R.color.onboarding_first))
        addSlide(OnboardingFragment.newInstance(R.string.onboarding_title_2, R.string.onboarding_desc_2, R.drawable.ic_settings_remote, R.color.onboarding_second))
        addSlide(OnboardingFragment.newInstance(R.string.onboarding_title_3, R.string.onboarding_desc_3, R.drawable.ic_keyboard, R.color.onboarding_third))
    }

    /**
     * Skipping ends on whichever slide is showing; nothing here records that onboarding was
     * finished.
     */
    override fun onSkipPressed(currentFragment: Fragment?) = finish()

    override fun onDonePressed(currentFragment: Fragment?) = finish()
}
