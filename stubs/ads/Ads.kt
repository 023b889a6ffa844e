// Stand-ins for the ad service behind AdHelper and BannerHelper: they show no ads,
// hide the views that would hold them and let the code around them run.
package ads

import android.app.Activity
import android.view.View

private fun hide(vararg views: View?) = views.forEach { it?.visibility = View.GONE }

object AdHelper {
    fun showNativeAd(container: View, shimmer: View?, icon: View?) = hide(shimmer, icon)
    fun bindAds(content: View, header: View?, background: View?) = hide(header, background)
    fun beforeExternalLaunch() {}
    fun beforeActivityLaunch(activity: Activity, delayMillis: Int) {}
    fun loadAd() {}
    fun showAd(activity: Activity, delayMillis: Int) {}
    fun onTermsAccepted() {}
}

object BannerHelper {
    fun showBanner(banner: View?, icon: View?, image: View?) = hide(icon, image)
}
