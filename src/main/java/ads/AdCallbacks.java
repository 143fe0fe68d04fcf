package ads;

import androidx.fragment.app.Fragment;

// What the ads package asks of its activity
public interface AdCallbacks
{
	// An ad's outcome (AdBase's event codes)
	void onAdEvent(int event, int network, int placement);

	/**
	 * Called from onAttach once the networks exist.
	 */
	void onAdFragmentAttached(Fragment fragment);

	/**
	 * Called from onDetach before the fragment leaves.
	 */
	void onAdFragmentDetached();

	// Whether personalised ads may be asked for
	boolean evalTargeting();

	// Whether the stored privacy consent is still valid
	boolean evalGDPR();

	// A consent outcome (AdFragment's privacy events) and the consent status or error code
	void onPrivacyEvent(int event, int kind);
}
