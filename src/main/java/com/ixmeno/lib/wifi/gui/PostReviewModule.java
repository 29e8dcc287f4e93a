package com.ixmeno.lib.wifi.gui;

import android.support.v4.app.n;

public class PostReviewModule extends n
{
}
