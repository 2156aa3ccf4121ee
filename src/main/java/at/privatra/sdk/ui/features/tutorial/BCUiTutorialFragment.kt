package at.privatra.sdk.ui.features.tutorial

import androidx.fragment.app.Fragment

/**
 * The tutorial pager screen.
 */
abstract class BCUiTutorialFragment : Fragment()
