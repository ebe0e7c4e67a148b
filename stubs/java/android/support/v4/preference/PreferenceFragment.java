// Stand-in for android.support.v4.preference.PreferenceFragment (a back-port of the framework's
// PreferenceFragment onto the support Fragment), which no registry serves: it inflates a preference XML into
// its PreferenceScreen through the framework's PreferenceManager and shows the screen in a ListView. Only
// the members the app calls.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		bindPreferences();
		return list;
	}

	@Override
	public void onDestroyView() {
		list = null;
		super.onDestroyView();
	}

	public void addPreferencesFromResource(int preferencesResId) {
		preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
		bindPreferences();
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceScreen;
	}

	private void bindPreferences() {
		if (list != null && preferenceScreen != null)
			preferenceScreen.bind(list);
	}
}
