/*
 * Shows the button that opens a QR scanner for reservation tickets, using the activity's shared
 * ScannerViewModel to allow a scan only once an expedition is loaded.
 */
package mobi.almerex.driver.ui.scanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.zxing.integration.android.IntentIntegrator;

import mobi.almerex.driver.R;

public class ScannerButtonFragment extends Fragment {
    protected ScannerViewModel scannerViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Using the activity as scope gives the same view model instance that ScannerActivity
        // fills.
        scannerViewModel = ViewModelProviders.of(getActivity()).get(ScannerViewModel.class);
        return inflater.inflate(R.layout.partial_scanner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs from onViewCreated, where getView() already returns the inflated layout, so init
        // can find the button.
        init();
    }

    private void init() {
        View v = getView();
        Button button = v.findViewById(R.id.button_open_scanner);
        button.setOnClickListener(view -> {
            // Without a loaded expedition there is nothing to check tickets against, so a
            // no-connection toast is shown.
            if (scannerViewModel.expedition.getValue() != null) {

                // The scan is started through the activity, so the ZXing result goes to the
                // activity's onActivityResult, not to this fragment.
                IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
                intentIntegrator.setCaptureActivity(OrientationCaptureActivity.class);
                intentIntegrator.setPrompt(getResources().getString(R.string.scan_reservation_qr));
                // Unlocking orientation lets OrientationCaptureActivity scan in portrait or
                // landscape.
                intentIntegrator.setOrientationLocked(false);
                intentIntegrator.addExtra("SCAN_MODE", "QR_CODE_MODE");
                intentIntegrator.initiateScan();

            } else {
                Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
            }
        });
    }
}
