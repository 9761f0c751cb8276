// Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: an empty request and
// its builder, as MainActivity makes them.
package com.google.android.gms.ads;

public final class AdRequest
{
    public static final class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
