// Stand-in for the consent library com.utils.internal (not served): what the check hands to
// onConsentNeedsToBeRequested.
package com.utils.internal.helper

import com.utils.internal.GDPRLocation

class GDPRPreperationData(val location: GDPRLocation)
