/*
 * Shows a failure message taken from the shared view model's failure data, with a retry button.
 * The message is replaced whenever new failure data is published. A retry click passes the current
 * failure data to the handler the host supplied through setTryAgainHandler, and does nothing while
 * no handler is set.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import mobi.almerex.driver.R;
import mobi.almerex.driver.util.FailureData;

public class OperationFailureFragment extends Fragment {

    private MainViewModel mainViewModel;

    private TextView messageView;
    private Button tryAgainButton;

    /**
     * The handler is read only when the button is clicked, so it may be set before or after the
     * view is created.
     */
    private TryAgainHandler tryAgainHandler;

    public void setTryAgainHandler(TryAgainHandler tryAgainHandler) {
        this.tryAgainHandler = tryAgainHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainViewModel =
                ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        return inflater.inflate(R.layout.partial_base_operation_failure, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();


    }

    private void init() {
        View view = getView();

        messageView = view.findViewById(R.id.message);
        tryAgainButton = view.findViewById(R.id.try_again);

        tryAgainButton.setOnClickListener(view2 -> {
            if (tryAgainHandler != null) {
                tryAgainHandler.tryAgain(mainViewModel.getFailureData().getValue());
            }
        });

        mainViewModel.getFailureData().observe(getViewLifecycleOwner(), failureData -> {
            // Failure data without its own message resource falls back to the generic
            // operation-failure string.
            messageView.setText(failureData.messageResId != null ? failureData.messageResId : R.string.operation_failure);
        });

    }

    public interface TryAgainHandler {
        void tryAgain(FailureData failureData);
    }
}
