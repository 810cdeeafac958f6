/*
 * Base activity for screens that hold several tagged fragments at once and switch which ones are
 * visible. A subclass passes every tag it manages to the constructor, and showFragments shows the
 * requested tags and hides the rest in one transaction.
 */
package mobi.almerex.driver.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.List;

public abstract class MultipleFragmentsActivity extends BoDFragmentActivity {

    private static final String TAG = "MultipleFragmentsActivity";

    private List<String> allFragments;

    /**
     * The system creates activities through a no-argument constructor, so a subclass needs one
     * that passes its tag list here.
     */
    public MultipleFragmentsActivity(List<String> allFragments) {
        if (allFragments == null || allFragments.isEmpty()) {
            throw new RuntimeException("Al least 1 fragment must be passed to a MultipleFragmentsActivity.");
        }
        this.allFragments = allFragments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Shows the fragments with the given tags and hides the other known ones
    protected void showFragments(String... fragmentTags) {
        // An empty call changes nothing, so at least one tag is needed for anything to be hidden.
        if (fragmentTags == null || fragmentTags.length == 0) return;
        List<String> fragmentTagsList = Arrays.asList(fragmentTags);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only tags from the constructor list are touched: requested tags not in it are ignored,
        // and listed tags with no added fragment are skipped. Example: with A, B and C listed,
        // showFragments("B") shows B and hides A and C.
        for (String tag : allFragments) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                if (fragmentTagsList.contains(tag)) {
                    fragmentTransaction.show(fragment);
                } else {
                    fragmentTransaction.hide(fragment);
                }
            }
        }
        // commit applies the change asynchronously, and like any commit it throws if called after
        // the activity has saved its state.
        fragmentTransaction.commit();
    }
}
