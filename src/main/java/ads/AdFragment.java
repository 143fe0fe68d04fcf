package ads;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

// Fragment without a view that holds the ad networks and runs the privacy consent
public class AdFragment extends Fragment
{
	// Network ids
	public static final int NETWORK_GOOGLE = 0;

	// Privacy events, sent with the consent status or the error's code
	public static final int PRIVACY_UPDATED = 0;
	public static final int PRIVACY_DISMISSED = 1;
	public static final int PRIVACY_ERROR = 2;

	// Networks by id
	public final AdBase[] ads = new AdBase[1];

	public AdCallbacks callbacks;

	public ConsentInformation consentInformation;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The activity must implement AdCallbacks, or attaching throws ClassCastException.
		callbacks = (AdCallbacks)context;
		consentInformation = UserMessagingPlatform.getConsentInformation(context);
		// A new AdBase on each attach starts with no banners.
		ads[NETWORK_GOOGLE] = new AdBase(requireActivity(), callbacks, NETWORK_GOOGLE);
		// Comes last, so the activity may already call get and the other network methods.
		callbacks.onAdFragmentAttached(this);
	}

	@Override
	public void onDetach()
	{
		// Before super, so the activity lets go while the fragment is still attached.
		callbacks.onAdFragmentDetached();
		super.onDetach();
	}

	// The network with that id, or null
	public AdBase get(int network)
	{
		// An unknown id, such as 5 with one network, gives null and the callers do nothing.
		return network >= 0 && network < ads.length ? ads[network] : null;
	}

	public void preload(int network, int placement)
	{
		final AdBase ad = get(network);
		if (ad != null)
		{
			ad.preload(placement);
		}
	}

	public void show(int network, int placement)
	{
		final AdBase ad = get(network);
		if (ad != null)
		{
			ad.show(placement);
		}
	}

	public void hide(int network, int placement)
	{
		final AdBase ad = get(network);
		if (ad != null)
		{
			ad.hide(placement);
		}
	}

	/**
	 * Unless forced, a stored consent that the engine still holds valid is not asked again;
	 * otherwise the consent information is updated and, with display, the form shown if required.
	 * Then every network's targeting follows the engine.
	 */
	public void checkPrivacy(boolean force, final boolean display)
	{
		// Even when the stored consent is kept, the networks still take the engine's targeting.
		if (!force && callbacks.evalGDPR())
		{
			updateTargeting();
			return;
		}

		consentInformation.requestConsentInfoUpdate(
			requireActivity(),
			new ConsentRequestParameters.Builder().build(),
			new ConsentInformation.OnConsentInfoUpdateSuccessListener()
			{
				@Override
				public void onConsentInfoUpdateSuccess()
				{
					// Reported before any form, so the engine sees the status first and the
					// dismissed status after.
					callbacks.onPrivacyEvent(PRIVACY_UPDATED, consentInformation.getConsentStatus());
					if (display)
					{
						// When no form is required, the dismissed listener is called at once, so
						// targeting is still updated.
						UserMessagingPlatform.loadAndShowConsentFormIfRequired(requireActivity(), new ConsentForm.OnConsentFormDismissedListener()
						{
							@Override
							public void onConsentFormDismissed(FormError error)
							{
								if (error != null)
								{
									onPrivacyError(error);
								}
								else
								{
									callbacks.onPrivacyEvent(PRIVACY_DISMISSED, consentInformation.getConsentStatus());
									updateTargeting();
								}
							}
						});
					}
					else
					{
						updateTargeting();
					}
				}
			},
			new ConsentInformation.OnConsentInfoUpdateFailureListener()
			{
				@Override
				public void onConsentInfoUpdateFailure(FormError error)
				{
					onPrivacyError(error);
				}
			});
	}

	private void onPrivacyError(FormError error)
	{
		callbacks.onPrivacyEvent(PRIVACY_ERROR, error.getErrorCode());
		// Targeting is updated after an error too, so the networks never keep an old value.
		updateTargeting();
	}

	private void updateTargeting()
	{
		final boolean targeting = callbacks.evalTargeting();
		// Every slot is filled in onAttach.
		for (AdBase ad : ads)
		{
			ad.setTargeting(targeting);
		}
	}
}
