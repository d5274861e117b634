/*
 * Shows one onboarding slide whose title, description, image and background color come from
 * resource IDs passed at creation. newInstance stores the four IDs in the fragment arguments, and
 * onViewCreated reads them back, resolves them and fills the layout's views. As a
 * SlideBackgroundColorHolder, it reports the slide's color to the AppIntro host and repaints its
 * root view with whatever color the host supplies.
 */
package `in`.miriren.tvusagelambass.onboarding

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.appintro.SlideBackgroundColorHolder
import `in`.miriren.tvusagelambass.R

class OnboardingFragment : Fragment(R.layout.onboarding_fragment), SlideBackgroundColorHolder {
    companion object {
        private const val EXTRA_TITLE_RES = "extra_title_res"
        private const val EXTRA_DESC_RES = "extra_desc_res"
        private const val EXTRA_ICON_RES = "extra_icon_res"
        private const val EXTRA_BACKGROUND_COLOR_RES = "extra_background_color_res"

        /**
         * Arguments, unlike constructor parameters, survive the system recreating the fragment, so
         * the slide can rebuild its content from them.
         */
        fun newInstance(
            @StringRes titleRes: Int,
            @StringRes descRes: Int,
            @DrawableRes iconRes: Int,
            @ColorRes backgroundColorRes: Int
        ): OnboardingFragment {
            val slide = OnboardingFragment()
            slide.arguments = Bundle().apply {
                putInt(EXTRA_TITLE_RES, titleRes)
                putInt(EXTRA_DESC_RES, descRes)
                putInt(EXTRA_ICON_RES, iconRes)
                putInt(EXTRA_BACKGROUND_COLOR_RES, backgroundColorRes)
            }
            return slide
        }
    }

    /**
     * Resolves the color resource on every call. This needs the fragment to be attached and
     * created through newInstance, because requireContext and requireArguments throw otherwise.
     */
    override fun getDefaultBackgroundColor(): Int {
        return ContextCompat.getColor(
            requireContext(),
            requireArguments().getInt(EXTRA_BACKGROUND_COLOR_RES)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).text =
            getString(requireArguments().getInt(EXTRA_TITLE_RES))
        requireView().findViewById<TextView>(R.id.description).text =
            getString(requireArguments().getInt(EXTRA_DESC_RES))
        requireView().findViewById<ImageView>(R.id.image)
            .setImageResource(requireArguments().getInt(EXTRA_ICON_RES))
        requireView().findViewById<ConstraintLayout>(R.id.intro_fragment_root)
            .setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    requireArguments().getInt(EXTRA_BACKGROUND_COLOR_RES)
                )
            )
    }

    /**
     * The value received is an already resolved color, not a resource ID, so it is painted
     * directly without a lookup.
     */
    override fun setBackgroundColor(backgroundColor: Int) {
        view!!.findViewById<ConstraintLayout>(R.id.intro_fragment_root)
            ?.setBackgroundColor(backgroundColor)
    }
}
