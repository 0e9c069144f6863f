/*
 * Wraps Google's User Messaging Platform consent flow for one Activity and reports progress to an
 * AVConsentCallback. Create builds request parameters, using any debug settings already set, and
 * requests a consent info update. If the update fails, it is retried every 10 seconds. If it
 * succeeds, the callback receives OnConsentInfoUpdated and a form load is posted to the UI thread,
 * which then reports OnConsentFormLoaded. ShowConsentForm displays the loaded form, and dismissing
 * it triggers OnConsentFormClosed and loads a fresh form. The query methods read live UMP state or
 * the IAB TCF keys in the default SharedPreferences, and before Create they fall back to false or
 * to the stored strings.
 */
package com.sytera.plugininterface.avconsentmanagement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AVConsentManager
{
	/**
	 * Each constructor call overwrites this, so it refers to the most recently constructed
	 * manager.
	 */
	public static AVConsentManager currentInstance;

	private final String LogTag = "AVConsentManager.Native";
	private final Activity thisActivity;
	private final AVConsentCallback callbacks;
	private ConsentRequestParameters requestParams;
	private ConsentInformation consentInfo;
	private ConsentForm consentForm;
	/**
	 * Written only by the update success listener; ShowConsentForm and ShouldShowConsentForm read
	 * the status from consentInfo into a local variable of the same name instead.
	 */
	private int consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;
	/**
	 * Read only by Create, so SetDebugSettings has to run before Create for the settings to reach
	 * the request.
	 */
	private ConsentDebugSettings debugSettings = null;
	private boolean verboseLoggingEnabled = false;
	/**
	 * Created on the first failed update and shut down and cleared after a successful one, so a
	 * thread exists only while retries may be pending.
	 */
	private ScheduledExecutorService scheduledDelayService = null;
	/**
	 * Handle to the pending retry, which RetryCreateWithDelay checks so that failures cannot stack
	 * several retries.
	 */
	private ScheduledFuture<?> scheduledDelayAction;

	/**
	 * Stores the Activity and callback and registers itself in currentInstance; no UMP work
	 * happens until Create is called.
	 */
	public AVConsentManager(Activity activity, AVConsentCallback callbackObject, boolean enableVerboseLogging)
	{
		this.thisActivity = activity;
		this.callbacks = callbackObject;
		SetVerboseLogging(enableVerboseLogging);

		currentInstance = this;
		if (verboseLoggingEnabled) Log.i(LogTag, "Construction company");
	}

	/**
	 * Can be called again, for example after changing the debug settings, since each call builds
	 * new request parameters and starts a new update.
	 */
	public void Create(boolean tagUnderAge, String adMobAppId)
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Creating...");

		// Always create brand new request params :
		ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder();
		paramsBuilder.setTagForUnderAgeOfConsent(tagUnderAge);
		// A null or empty id leaves the AdMob app id unset on the builder.
		if (adMobAppId != null && !adMobAppId.isEmpty())
		{
			paramsBuilder.setAdMobAppId(adMobAppId);
		}
		if (debugSettings != null) paramsBuilder.setConsentDebugSettings(debugSettings);
		requestParams = paramsBuilder.build();

		if (verboseLoggingEnabled) Log.i(LogTag, "RequestParams built, getting consent info...");

		// Get singleton instance of consent info
		consentInfo = UserMessagingPlatform.getConsentInformation(thisActivity);

		// Make request to update consent info using the parameters previously built.
		RequestConsentInfoUpdate();

		if (verboseLoggingEnabled) Log.i(LogTag, "Created!");
	}

	/**
	 * Runs on the caller's thread from Create and on the scheduler thread when retried, and reuses
	 * the requestParams from the last Create.
	 */
	private void RequestConsentInfoUpdate()
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Requesting consent info update...");
		consentInfo.requestConsentInfoUpdate(
			thisActivity,
			requestParams,

			new ConsentInformation.OnConsentInfoUpdateSuccessListener()
			{
				@Override
				public void onConsentInfoUpdateSuccess()
				{
					consentStatus = consentInfo.getConsentStatus();
					// No retry is waiting any more: its thread can end.
					if (scheduledDelayService != null)
					{
						scheduledDelayService.shutdown();
						scheduledDelayService = null;
					}
					if (verboseLoggingEnabled) Log.i(LogTag, "Consent status == " + consentStatus);
					// Passes true only when the privacy options entry point is REQUIRED, which is
					// the same test CanUpdateConsentStatus makes.
					callbacks.OnConsentInfoUpdated(consentInfo.getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.REQUIRED);
					// Each successful update chains straight into a form load, so callers get
					// OnConsentFormLoaded without calling LoadConsentForm themselves.
					LoadConsentForm();
				}
			},

			new ConsentInformation.OnConsentInfoUpdateFailureListener()
			{
				@Override
				public void onConsentInfoUpdateFailure(FormError formError)
				{
					Log.e(LogTag, "An error occurred updating consent info! Message: " + formError.getMessage());
					// Failures never reach the callback; they only lead to another attempt after a
					// delay.
					RetryCreateWithDelay();
				}
			}
		);
	}

	/**
	 * Schedules another consent info update after a delay, unless one is already pending.
	 */
	private void RetryCreateWithDelay()
	{
		// Lazy-initialize delay service and scheduled run
		if (scheduledDelayService == null) scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
		// Schedules a retry only when none is pending. With a retry queued, a second failure adds
		// nothing, and the retry runs 10000 ms, or 10 seconds, later.
		if (scheduledDelayAction == null || scheduledDelayAction.isDone()) scheduledDelayAction = scheduledDelayService.schedule(this::RequestConsentInfoUpdate, 10000, TimeUnit.MILLISECONDS);
	}

	/**
	 * setForceTesting(true) applies the chosen debug geography even when consent was already
	 * gathered; the settings take effect at the next Create.
	 */
	public void SetDebugSettings(int debugGeography, String testDeviceHashedId)
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Setting up debug info...");

		debugSettings = new ConsentDebugSettings.Builder(thisActivity)
				.setDebugGeography(debugGeography)
				.addTestDeviceHashedId(testDeviceHashedId)
				.setForceTesting(true)
				.build();

		if (verboseLoggingEnabled) Log.i(LogTag, "Debug info built!");
	}

	public void SetVerboseLogging(boolean enableVerboseLogging)
	{
		verboseLoggingEnabled = enableVerboseLogging;
	}

	/**
	 * This function loads a consent form asynchronously if one is available.
	 * After successful load, it will call the OnConsentFormLoaded callback.
	 */

	public void LoadConsentForm()
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "LoadConsentForm()");

		// Before Create there is nothing to query, so the call only logs and returns without any
		// callback.
		if(consentInfo == null)
		{
			Log.e(LogTag, "ConsentInfo is NULL, did you forget to call Create?");
			return;
		}

		if (consentInfo.isConsentFormAvailable())
		{
			// Posted to the UI thread because this can run from the update listener or the
			// dismissal listener, while LoadForm must run on the main thread.
			thisActivity.runOnUiThread(this::LoadForm);
		}
		else
			Log.e(LogTag, "Consent form unavailable");
	}

	private void LoadForm()
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Attempting to load the form...");

		// Loads a consent form. Must be called on the main thread.
		UserMessagingPlatform.loadConsentForm(
			thisActivity,

			new UserMessagingPlatform.OnConsentFormLoadSuccessListener()
			{
				@Override
				public void onConsentFormLoadSuccess(ConsentForm form)
				{
					// This form is what ShowConsentForm later displays; each reload replaces it.
					consentForm = form;
					if (verboseLoggingEnabled) Log.i(LogTag, "Form load success!");
					callbacks.OnConsentFormLoaded(consentInfo.getConsentStatus());
				}
			},

			new UserMessagingPlatform.OnConsentFormLoadFailureListener()
			{
				@Override
				public void onConsentFormLoadFailure(FormError formError)
				{
					// A load failure only logs, so consentForm keeps its earlier value, possibly
					// null, and no callback fires.
					Log.e(LogTag, "An error occurred loading the consent form! Message: " + formError.getMessage());
				}
			}
		);
	}

	public void ShowConsentForm()
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Attempting to show consent form...");

		// Every early exit still calls OnConsentFormClosed, so the caller gets a closed callback
		// whether or not a form appears.
		if (consentInfo == null || consentForm == null)
		{
			Log.e(LogTag, "An error occurred showing the consent form! Did you forget to call create or wait for the form to load?");

			callbacks.OnConsentFormClosed();

			return;
		}

		int consentStatus = consentInfo.getConsentStatus();
		// Shows the form only for REQUIRED or OBTAINED. For example, a NOT_REQUIRED or UNKNOWN
		// status reports closed at once without showing anything.
		if (consentStatus != ConsentInformation.ConsentStatus.REQUIRED && consentStatus != ConsentInformation.ConsentStatus.OBTAINED)
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "Not showing consent form. ConsentStatus not valid for show. Status = " + consentStatus);
			callbacks.OnConsentFormClosed();
			return;
		}

		// If everything checked out, show the consent form.
		if (verboseLoggingEnabled) Log.i(LogTag, "Showing consent form...");

		thisActivity.runOnUiThread(this::OnShow);
	}

	private void OnShow()
	{
		consentForm.show(
			thisActivity,
			new ConsentForm.OnConsentFormDismissedListener()
			{
				@Override
				public void onConsentFormDismissed(@Nullable FormError formError)
				{
					// Handle dismissal by reloading form
					if (formError != null)
						Log.e(LogTag,"An error occurred showing the consent form! Message: " + formError.getMessage());
					else
					{
						if (verboseLoggingEnabled) Log.i(LogTag, "Consent form dismissed!");
					}

					// The closed callback fires both after an error and after a normal dismissal,
					// before the next form load starts.
					callbacks.OnConsentFormClosed();

					LoadConsentForm();
				}
			});
	}

	public boolean CanRequestAds()
	{
		// Returns false before Create and otherwise defers to UMP.
		return consentInfo != null && consentInfo.canRequestAds();
	}

	public boolean ShouldShowConsentForm()
	{
		if(consentInfo == null || consentForm == null)
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "ShouldShowConsentForm -> No. Consent info or consent form is null!");
			return false;
		}

		int consentStatus = consentInfo.getConsentStatus();
		// Unlike ShowConsentForm, OBTAINED gives false here, so the form is suggested only while
		// consent is still REQUIRED.
		if(consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "ShouldShowConsentForm -> Yes!");
			return true;
		}
		else
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "ShouldShowConsentForm -> No. ConsentStatus is not valid for showing. Status = " + consentStatus);
			return false;
		}
	}

	public boolean CanUpdateConsentStatus()
	{
		if(consentInfo == null)
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "CanUpdateConsentStatus -> No. Consent info is null!");
			return false;
		}

		if(consentInfo.getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.REQUIRED)
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "CanUpdateConsentStatus -> Yes!");
			return true;
		}
		else
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "CanUpdateConsentStatus -> No. PrivacyOptionsRequirementStatus != REQUIRED.");
			return false;
		}
	}

	public void ResetConsentState()
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Resetting consent state.");
		// Does nothing before Create, and leaves consentForm and consentStatus as they were.
		if(consentInfo != null) consentInfo.reset();
	}

	public String GetConsentString()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(thisActivity);
		// Returns an empty string when the key is absent, which GetConsentForNetwork treats as no
		// vendor found.
		return sharedPreferences.getString("IABTCF_VendorConsents", "");
	}

	public String GetConsentStringForNonIABReg()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(thisActivity);
		return sharedPreferences.getString("IABTCF_AddtlConsent", "");
	}

	/**
	 * Vendor ids are 1-based positions in the vendor consents bit string. For example, with
	 * "0101", id 2 reads index 1, which is '1', and gives true; id 5 exceeds the length of 4 and
	 * gives false, and so does id 0.
	 */
	public boolean GetConsentForNetwork(int idForNetwork)
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Getting consent for network with id [" + idForNetwork + "]...");

		// Before Create consentInfo is null, so the check is skipped and the stored string
		// decides.
		if(consentInfo != null && consentInfo.getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.NOT_REQUIRED)
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "Consent not required. Returning consent given = TRUE");
			return true;
		}

		String vendorConsents = GetConsentString();
		if(idForNetwork <= 0 || idForNetwork > vendorConsents.length())
		{
			Log.e(LogTag, "Could not find vendor [" + idForNetwork + "] in TCF string!");
			return false;
		}

		boolean result = vendorConsents.charAt(idForNetwork - 1) == '1';
		if (verboseLoggingEnabled) Log.i(LogTag, "Consent found for network [" + idForNetwork + "]! Consent given = " + result);
		return result;
	}

	/**
	 * Looks for the id in the additional consent string. For example, "1~7.12.35" keeps "7.12.35"
	 * after the first '~', and "2~7.12~dv.33" keeps "7.12" between the first and last '~'; in both
	 * cases id 12 gives true.
	 */
	public boolean GetConsentForNetworkWithoutIABReg(int idForNetwork)
	{
		if (verboseLoggingEnabled) Log.i(LogTag, "Getting consent for network without IAB Regulation [" + idForNetwork + "]...");

		if(consentInfo != null && consentInfo.getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.NOT_REQUIRED)
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "Consent not required. Returning consent given = TRUE");
			return true;
		}

		String rawString = GetConsentStringForNonIABReg();

		//If there's no string, consent hasn't been given
		if(rawString.isEmpty())
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "Additional consent is empty, returning consent given = FALSE");
			return false;
		}

		String subString = "";

		//The first character of the string is the spec version
		if(rawString.charAt(0) == '1')
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "Using spec v1 of Google's Additional Consent.");
			//Start at '~' and continue till we get to the end
			subString = rawString.substring(rawString.indexOf('~') + 1);
		}
		else if(rawString.charAt(0) == '2')
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "Using spec v2 of Google's Additional Consent.");
			//Start at 1 letter after the first '~' and continue till we get to the last instance of '~'
			int startIndex = rawString.indexOf('~') + 1;
			int endIndex = rawString.lastIndexOf('~');
			subString = rawString.substring(startIndex, endIndex);
		}else {
			Log.e(LogTag, "Using unknown specification of Google's Additional Consent! Fallback to NO CONSENT! This spec version = " + rawString.charAt(0));
			return false;
		}

		//If we're left with nothing, consent hasn't been given
		if(subString.isEmpty())
		{
			if (verboseLoggingEnabled) Log.i(LogTag, "Additional consent is empty after trimming, returning consent given = FALSE");
			return false;
		}

		//List of ids is dot (.) delimited
		String[] parts = subString.split("\\.",0);

		// The match is on exact decimal text, so 12 does not match "112", and an entry written
		// "012" would not match either.
		String network = String.valueOf(idForNetwork);

		for (String idString : parts)
		{
			if (idString.equals(network))
			{
				if (verboseLoggingEnabled) Log.i(LogTag, "Network found in list, meaning consent was granted, returning consent given = TRUE");
				return true;
			}
		}

		if (verboseLoggingEnabled) Log.i(LogTag, "Could not find network in list, meaning consent has not been given, returning consent given = FALSE");
		return false;
	}
}
