package com.google.ads.mediation.admob;

// Stand-in for Google Mobile Ads' own adapter (not served here), which names the extras of a request
public class AdMobAdapter
{
}
