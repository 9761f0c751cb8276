// Stand-in for Google Mobile Ads' AdView, which no registry here serves. It is an empty banner
// view that takes no space and loads no ad; only the members MainActivity calls are here.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    public AdView(Context rContext)
    {
        super(rContext);
    }

    // A plain View would fill all the height it is offered and push the file list away.
    @Override
    protected void onMeasure(int rWidthMeasureSpec, int rHeightMeasureSpec)
    {
        setMeasuredDimension(0, 0);
    }

    public void setAdSize(AdSize rAdSize)
    { }

    public void setAdUnitId(String rAdUnitId)
    { }

    // No ad service is reached, so the banner stays empty.
    public void loadAd(AdRequest rAdRequest)
    { }

    public void pause()
    { }

    public void resume()
    { }

    public void destroy()
    { }
}
