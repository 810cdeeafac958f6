package mobi.almerex.driver.ui;

import androidx.fragment.app.Fragment;

/**
 * Help page of the login screen, added hidden by LoginActivity. It has no content of its own yet.
 */
public class FragmentHelp extends Fragment {
}
