/*
 * Single-method callback interface that takes a FormError, so a lambda can implement it.
 */
package com.google.android.ump;

import com.google.android.ump.FormError;

public interface UserMessagingPlatform$OnConsentFormLoadFailureListener
{
	void onConsentFormLoadFailure(FormError consentError);
}
