/*
 * Hosts a floating container that switches among five child screens according to the
 * activity-scoped MainViewModel: a failure screen with retry, ongoing, waiting, ready and
 * no-expedition. Once the view exists, it registers the children under string keys and wires the
 * activity as menu listener. It then observes the view model's failure data and state. Each change
 * builds a ContentUpdate that names a key plus width, corner and gravity settings, and hands it to
 * the inherited update method; Loading instead toggles a loading flag without choosing a child.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.util.Arrays;
import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ui.ReplaceableContentFragment;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.UtilsUI;

public class FragmentFloating extends ReplaceableContentFragment {

    /**
     * Keys that tie each child fragment to its ContentUpdate; each value must match the key used
     * when the child is registered in onViewCreated.
     */
    private static final String FRAGMENT_OPERATION_FAILURE   ="OPERATION_FAILURE";
    private static final String FRAGMENT_ONGOING   ="ONGOING";
    private static final String FRAGMENT_WAITING   ="WAITING";
    private static final String FRAGMENT_READY  ="READY";
    private static final String FRAGMENT_NO_EXPEDITION  ="NO_EXPEDITION";

    private MainViewModel mainViewModel;
    /**
     * Pixel width for the centered floating layouts, computed once in onViewCreated from a
     * percentage dimension resource; the ongoing and ready views ignore it and use the full screen
     * width.
     */
    private int fragmentFloatingWidth;

    /**
     * Retry callback for the failure screen: a Generic failure reloads data through the activity,
     * a CloseExpedition failure repeats the close, and any other operation does nothing. It casts
     * getActivity() to MainActivity, so this fragment must be hosted by that activity.
     */
    private final OperationFailureFragment.TryAgainHandler TRY_AGAIN = (failureData) -> {
            switch (failureData.operation) {
                case Generic:
                    ((MainActivity)getActivity()).refreshData();
                    break;
                case CloseExpedition:
                    ((MainActivity) getActivity()).closeExpedition();
                    break;
            }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model is scoped to the activity, so this fragment reads the same state and
        // failure data as the activity and its other fragments.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        fragmentFloatingWidth = UtilsUI.getScreenWidthPercentage(getContext(), UtilsUI.getFloatDimen(getContext(), R.dimen.replaceable_fragment_width_percentage));

        //DATA
        OperationFailureFragment operationFailureFragment = new OperationFailureFragment();
        operationFailureFragment.setTryAgainHandler(TRY_AGAIN);

        // Children are registered before the observers start, so the first state or failure
        // handled already finds its key.
        List<Content> fragments = Arrays.asList(
                new Content(operationFailureFragment, FRAGMENT_OPERATION_FAILURE),
                new Content(new OngoingFragment(), FRAGMENT_ONGOING),
                new Content(new WaitingFragment(), FRAGMENT_WAITING),
                new Content(new ReadyFragment(), FRAGMENT_READY),
                new Content(new NoExpeditionFragment(), FRAGMENT_NO_EXPEDITION)
        );

        setFragments(fragments);

        setMenuListener((MainActivity) getActivity());

        setupObservers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupObservers() {
        // A failure first clears the loading indicator and then switches to the failure screen;
        // the FailureData value itself does not shape the update.
        mainViewModel.getFailureData().observe(getViewLifecycleOwner(), new Observer<FailureData>() {
            @Override
            public void onChanged(@Nullable FailureData failureData) {
                setLoadingView(false);
                setOperationFailureView(failureData);
            }
        });

        mainViewModel.state.observe(getViewLifecycleOwner(), new Observer<MainViewModel.State>() {
            @Override
            public void onChanged(@Nullable MainViewModel.State state) {
                onStateChanged(state);
            }
        });

    }

    /**
     * Loading only shows the loading indicator and returns without picking a child; each
     * expedition state maps to exactly one screen, and any other state leaves the view as it is.
     */
    private void onStateChanged(MainViewModel.State state) {
        //If not ready, show a progress bar
        switch (state) {
            case Loading:
                setLoadingView(true);
                return;
            case ExpeditionOngoing:
                setOngoingView();
                break;
            case ExpeditionReady:
                setReadyView();
                break;
            case ExpeditionWaiting:
                setWaitingView();
                break;
            case NoExpedition:
                setNoExpeditionView();
                break;
            default:
                return;
        }

    }

    /**
     * The update carries only the loading flag and the centered floating layout, so passing false
     * hides the indicator before another screen is chosen.
     */
    private void setLoadingView(boolean show) {
        ContentUpdate contentUpdate = new ContentUpdate
                .Builder()
                .loading(show)
                .roundCorners(true)
                .width(fragmentFloatingWidth)
                .gravity(Gravity.CENTER)
                .build();

        update(contentUpdate);
    }


    public void setNoExpeditionView() {

        ContentUpdate contentUpdate = new ContentUpdate
                .Builder()
                .fragmentKey(FRAGMENT_NO_EXPEDITION)
                .width(fragmentFloatingWidth)
                .roundCorners(true)
                .gravity(Gravity.CENTER)
                .build();

        update(contentUpdate);
    }

    private void setWaitingView() {

        // The title is the current expedition's name, so the expedition value must already be set
        // when the waiting state arrives.
        ContentUpdate contentUpdate = new ContentUpdate
                .Builder()
                .fragmentKey(FRAGMENT_WAITING)
                .width(fragmentFloatingWidth)
                .roundCorners(true)
                .title(mainViewModel.expedition.getValue().getName())
                .gravity(Gravity.CENTER)
                .build();

        update(contentUpdate);
    }

    private void setReadyView() {
        // Ready and ongoing span the full screen width and round their corners only on tablets;
        // ongoing is also pinned to the top, while ready is only centered horizontally.
        ContentUpdate contentUpdate = new ContentUpdate
                .Builder()
                .fragmentKey(FRAGMENT_READY)
                .width(UtilsUI.getScreenWidth(getActivity()))
                .roundCorners(UtilsUI.isTablet(getContext()))
                .gravity(Gravity.CENTER_HORIZONTAL)
                .build();

        update(contentUpdate);
    }

    private void setOngoingView() {

        ContentUpdate contentUpdate = new ContentUpdate
                .Builder()
                .fragmentKey(FRAGMENT_ONGOING)
                .width(UtilsUI.getScreenWidth(getActivity()))
                .roundCorners(UtilsUI.isTablet(getContext()))
                .gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL )
                .build();

        update(contentUpdate);
    }

    private void setOperationFailureView(FailureData failureData) {

        ContentUpdate contentUpdate = new ContentUpdate
                .Builder()
                .fragmentKey(FRAGMENT_OPERATION_FAILURE)
                .roundCorners(true)
                .width(fragmentFloatingWidth)
                .gravity(Gravity.CENTER)
                .build();

        update(contentUpdate);
    }

}
