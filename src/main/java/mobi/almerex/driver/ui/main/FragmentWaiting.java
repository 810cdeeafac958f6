/*
 * Shows the signed-in user's full name while the driver waits. The name is read from the
 * activity-scoped MainViewModel and refreshed on each user change and whenever the fragment is
 * shown again.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import mobi.almerex.driver.R;
import mobi.almerex.driver.model.User;

public class FragmentWaiting extends Fragment implements Toolbar.OnMenuItemClickListener {
    private MainViewModel mainViewModel;
    private TextView usernameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so this fragment shares the same view model instance as the map
        // fragments.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        return inflater.inflate(R.layout.fragment_waiting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        usernameView = view.findViewById(R.id.username);

        setupObservers();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden) updateUserData();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Reports every menu item as handled without acting on it.
        return true;
    }

    private void setupObservers() {
        // Observes with the fragment as owner rather than its view lifecycle owner.
        mainViewModel.user.observe(this, (user) -> updateUserData());
    }

    private void updateUserData() {
        User user = mainViewModel.user.getValue();
        // A null user, such as after logout, leaves the previously shown name in place.
        if(user == null) return;

        usernameView.setText(user.getFullName());
    }
}
