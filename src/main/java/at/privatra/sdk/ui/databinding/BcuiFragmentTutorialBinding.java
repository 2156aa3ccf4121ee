/*
 * Inflates the tutorial layout and looks up its pager and tab strip once, keeping them as fields
 * beside the root view.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import at.privatra.sdk.ui.R;

import com.google.android.material.tabs.TabLayout;

/**
 * View binding of res/layout/bcui_fragment_tutorial.xml.
 */
public final class BcuiFragmentTutorialBinding {
    @NonNull
    private final View root;

    @NonNull
    public final ViewPager2 viewPager;

    @NonNull
    public final TabLayout tabLayout;

    /**
     * Views are found by id under root at construction, so later changes to the layout are not
     * picked up.
     */
    private BcuiFragmentTutorialBinding(@NonNull View root) {
        this.root = root;
        this.viewPager = root.findViewById(R.id.view_pager);
        this.tabLayout = root.findViewById(R.id.tab_layout);
    }

    @NonNull
    public View getRoot() {
        return root;
    }

    @NonNull
    public static BcuiFragmentTutorialBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, LayoutInflater returns parent, which then becomes root and
        // the view searched for the ids.
        return new BcuiFragmentTutorialBinding(inflater.inflate(R.layout.bcui_fragment_tutorial, parent, attachToParent));
    }
}
