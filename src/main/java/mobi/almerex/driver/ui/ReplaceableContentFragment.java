/*
 * Hosts several child fragments in one content frame under an optional header, which holds a title
 * and a toolbar menu, and shows one child at a time. Subclasses register children with
 * setFragments, then describe each screen with a ContentUpdate passed to update. An update
 * overwrites every display field, reapplies header, background, width, loading and title, and
 * hides every registered child except the one whose tag matches its key. Setters and updates that
 * arrive before onViewCreated only store their values; the initialized flag defers the work until
 * the views are found, and setupReplaceableFragment then applies what was stored. The base
 * registers a no-connection child each time its view is created.
 */
package mobi.almerex.driver.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.almerex.driver.R;
import mobi.almerex.driver.util.UtilsUI;

public abstract class ReplaceableContentFragment extends Fragment {

	/**
	 * Key of the built-in no-connection child; an update with this key, compared ignoring case, is
	 * not recorded as lastContentUpdate.
	 */
	private static final String FRAGMENT_NO_CONNECTION = "F_NO_CONNECTION";

	/**
	 * Maps each registered key to its child fragment; update shows or hides only the children held
	 * in this map.
	 */
	private Map<String, Fragment> tag2fragment = new HashMap<>();

	private RelativeLayout headerView;
	private LinearLayout contentWrapperView;
	private FrameLayout contentView;
	private Toolbar toolbarView;
	private TextView titleView;
	private ProgressBar progressBarView;

	private String title;
	private Integer titleResId;
	public Integer getTitleResId() {
		return titleResId;
	}

	private Integer menuResId;
	public Integer getMenuResId() {
		return menuResId;
	}

	/**
	 * Pixel width written into this fragment's own layout params; null leaves the inflated width
	 * untouched.
	 */
	private Integer width;
	private boolean loading;
	/**
	 * When false, the straight-corner background is used whatever the header state.
	 */
	private boolean roundCorners = true;
	private Toolbar.OnMenuItemClickListener menuListener;

	private ContentUpdate lastContentUpdate;

	/**
	 * Set once the views are found; before that, setters and update only store values.
	 */
	private boolean initialized;


	// Lifecycle

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_replaceable, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		titleView = view.findViewById(R.id.title);
		toolbarView = view.findViewById(R.id.toolbar);

		headerView = view.findViewById(R.id.header);
		contentWrapperView = view.findViewById(R.id.content_wrapper);
		contentView = view.findViewById(R.id.content);

		progressBarView = view.findViewById(R.id.progress_bar);

		// Width in pixels as a fraction of the screen, read from a float dimension resource, unless
		// one was set before.
		if (width == null) width = UtilsUI.getScreenWidthPercentage(getActivity(), UtilsUI.getFloatDimen(getActivity(), R.dimen.replaceable_fragment_width_percentage));

		// Registered before initialized is set, so it is in the map before any update shows or
		// hides children.
		setNoConnectionFragment();

		initialized = true;
		// Applies whatever setters or an early update stored before the view existed.
		setupReplaceableFragment();
	}

	// Fragment

	private void setNoConnectionFragment() {
		NoConnectionFragment f = new NoConnectionFragment();
		setFragments(Arrays.asList(new Content(f, FRAGMENT_NO_CONNECTION)));
	}

	// Setup


	private void setupReplaceableFragment() {
		setupToolbar();
		applyLayout();
		applyLoading();
		applyTitle();
		applyMenuListener();
	}

	private void setupToolbar() {
		// Width stored before the view existed is applied here only when a menu is set, since
		// setupReplaceableFragment does not call applyWidth itself.
		if (menuResId == null) {
			toolbarView.setVisibility(View.GONE);
		}
		else {
			applyLayout();
			applyMenu();
			applyWidth();
		}
	}

	// Apply properties

	private void applyLoading() {
		// Progress bar and content are exclusive, so while loading the children are hidden behind
		// the spinner.
		progressBarView.setVisibility(loading ? View.VISIBLE : View.GONE);
		contentView.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	private void applyTitle() {
		// A string title wins over a resource id; with neither set, the previous text stays in the
		// view even if the header is hidden.
		if (titleResId == null && title == null){
			return;
		} else if (title != null) {
			titleView.setText(title);
		}
		else {
			titleView.setText(titleResId);
		}
	}

	private void applyMenu() {
		// Cleared first so inflating a new menu does not add its items to the previous ones.
		toolbarView.getMenu().clear();
		if (menuResId != null) {
			toolbarView.setVisibility(View.VISIBLE);
			toolbarView.inflateMenu(menuResId);
		}
		else {
			toolbarView.setVisibility(View.GONE);
		}
	}

	private void applyLayout() {
		// The header hides only with no title of either kind and no menu; for example, an update
		// with a title and no menu still shows it.
		boolean hideHeader = titleResId == null && title == null && menuResId == null;
		headerView.setVisibility(hideHeader ? View.GONE : View.VISIBLE);

		// Straight corners when rounding is off; otherwise fully rounded when the content stands
		// alone, or the plain dialog drawable when a header sits above it.
		if (!roundCorners) {
			contentWrapperView.setBackgroundResource(R.drawable.dialog_content_straight_corners);
		}
		else if (hideHeader) {
			contentWrapperView.setBackgroundResource(R.drawable.dialog_content_round_corners);
		}
		else {
			contentWrapperView.setBackgroundResource(R.drawable.dialog_content);
		}
	}

	private void applyWidth() {
		if (width == null) {
			return;
		}
		getView().getLayoutParams().width = width;
	}

	private void applyMenuListener() {
		toolbarView.setOnMenuItemClickListener(menuListener);
	}

	/**
	 * Called by update; unlike setup, it always applies width and menu, so a null menu hides the
	 * toolbar here.
	 */
	private void applyAll() {
		applyLayout();
		applyWidth();
		applyLoading();
		applyMenu();
		applyTitle();
	}


	// Public

	public void setMenuListener(Toolbar.OnMenuItemClickListener listener) {
		this.menuListener = listener;
		// Stored for setupReplaceableFragment when called before the view exists.
		if (!initialized) {
			return;
		}
		applyMenuListener();
	}

	public void setWidth(int width) {
		this.width = width;
		if (!initialized) {
			return;
		}
		applyWidth();
	}

	/**
	 * Adds every child to the content frame in one transaction, using its key as the fragment tag
	 * and map key. A null key or fragment throws before commit, and the entries earlier in the
	 * list are then left in the map without being added.
	 */
	public void setFragments(List<Content> contents) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		contents.stream().forEach(content -> {
			if (content.key == null || content.fragment == null) {
				throw new RuntimeException("Fragment content have invalid attribute values.");
			}
			ft.add(R.id.content, content.fragment, content.key);
			tag2fragment.put(content.key, content.fragment);
		});
		// commit is asynchronous, so the children are attached when the transaction runs, not when
		// this method returns.
		ft.commit();
	}

	/**
	 * Replaces every display field from the update, nulls included, so fields left unset in the
	 * builder clear the menu and width and turn rounding and loading off.
	 */
	public void update(ContentUpdate contentUpdate) {

		// The cast assumes this fragment sits directly inside a FrameLayout; before the view exists
		// the gravity is left to the layout.
		if (contentUpdate.gravity != null && getView() != null) {
			((FrameLayout.LayoutParams) getView().getLayoutParams()).gravity = contentUpdate.gravity;
		}

		roundCorners = contentUpdate.roundCorners;
		loading = contentUpdate.loading;
		menuResId = contentUpdate.menuResId;
		width = contentUpdate.width;
		title = contentUpdate.title;
		titleResId = contentUpdate.titleResId;

		// A null key counts as different and is recorded.
		if (!FRAGMENT_NO_CONNECTION.equalsIgnoreCase(contentUpdate.fragmentKey)) {
			lastContentUpdate = contentUpdate;
		}

		if (!initialized) {
			return;
		}

		applyAll();

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Shows the child whose tag equals the update key and hides all the others; a key that
		// matches no child hides them all.
		for (String tag : tag2fragment.keySet()) {
			Fragment fragment = tag2fragment.get(tag);
			if (fragment.getTag().equals(contentUpdate.fragmentKey)) {
				ft.show(fragment);
			}
			else {
				ft.hide(fragment);
			}
		}
		ft.commit();

	}

	// Classes

	public static class ContentUpdate {
		public final boolean roundCorners;
		public final boolean loading;
		public final Integer gravity;
		public final String fragmentKey;
		public final Integer menuResId;
		public final Integer width;
		public final String title;
		public final Integer titleResId;

		public ContentUpdate(boolean roundCorners, boolean loading, Integer gravity, String fragmentKey, Integer menuResId, Integer width, String title, Integer titleResId) {
			this.roundCorners = roundCorners;
			this.loading = loading;
			this.gravity = gravity;
			this.fragmentKey = fragmentKey;
			this.menuResId = menuResId;
			this.width = width;
			this.title = title;
			this.titleResId = titleResId;
		}

		/**
		 * Unset fields stay false or null and update applies them as such; omitting both title
		 * fields and the menu hides the header.
		 */
		public static class Builder {

			private  boolean roundCorners;
			private  boolean loading;
			/**
			 * Null unless gravity(...) is called, so the layout gravity is then left as it is.
			 */
			private  Integer gravity;
			private  String fragmentKey;
			private  Integer menuResId;
			private  Integer width;
			private  String title;
			private  Integer titleResId;

			public Builder fragmentKey(String fragmentKey) {
				this.fragmentKey = fragmentKey;
				return this;
			}

			public Builder roundCorners(boolean roundCorners) {
				this.roundCorners = roundCorners;
				return this;
			}

			public Builder loading(boolean loading) {
				this.loading = loading;
				return this;
			}

			public Builder gravity(int gravity) {
				this.gravity = gravity;
				return this;
			}

			public Builder menuResourceId(int resId) {
				this.menuResId = resId;
				return this;
			}

			public Builder width(int width) {
				this.width = width;
				return this;
			}

			public Builder title(String title) {
				this.title = title;
				return this;
			}

			public Builder titleResourceId(Integer titleResId) {
				this.titleResId = titleResId;
				return this;
			}

			public ContentUpdate build() {
				return new ContentUpdate(roundCorners, loading, gravity, fragmentKey, menuResId, width, title, titleResId);
			}
		}
	}

	/**
	 * Pairs a child fragment with the key used as both its fragment tag and its map key;
	 * setFragments rejects either being null.
	 */
	public class Content {
		public final Fragment fragment;
		public final String key;

		public Content(Fragment fragment, String key) {
			this.fragment = fragment;
			this.key = key;
		}
	}

}
