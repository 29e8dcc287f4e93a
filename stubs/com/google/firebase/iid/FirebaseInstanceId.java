// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): the served one
// obtains its token from Google Play services, which this host lacks. This one issues a random
// instance token once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId oInstance = new FirebaseInstanceId();
	private final String sToken = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance()
	{
		return oInstance;
	}

	public String getToken()
	{
		return sToken;
	}
}
