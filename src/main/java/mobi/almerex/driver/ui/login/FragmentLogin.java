package mobi.almerex.driver.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import mobi.almerex.driver.R;

/**
 * Login screen behind the floating form, with a toolbar whose menu lets the driver change the
 * vehicle code. Menu clicks go to the hosting LoginActivity.
 */
public class FragmentLogin extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The menu is inflated on this toolbar directly, so its items appear only here.
        toolbar.inflateMenu(R.menu.login);
        // Assumes the hosting activity is a LoginActivity, which handles change_vehicle.
        toolbar.setOnMenuItemClickListener((LoginActivity) getActivity());
    }
}
