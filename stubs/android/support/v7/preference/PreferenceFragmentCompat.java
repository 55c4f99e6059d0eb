/*
 * Stand-in for the support library's PreferenceFragmentCompat (preference-v7 is not served here):
 * a platform Fragment whose hook onCreatePreferences is where a subclass adds its preferences, called
 * when the fragment is created.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the library, rootKey is always null.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
