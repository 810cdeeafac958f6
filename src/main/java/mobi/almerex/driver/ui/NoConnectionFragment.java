package mobi.almerex.driver.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mobi.almerex.driver.R;

/**
 * It shows a message to the user telling the Internet connection has been lost.
 */
public class NoConnectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes false so the container is used only for layout parameters and the fragment system
        // attaches the view.
        return inflater.inflate(R.layout.partial_base_no_connection, container, false);
    }
}
