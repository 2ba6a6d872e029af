/* Stand-in for the app's native library "native": it hides the interstitial ad unit id, which is
 * not rebuilt here. getInterstitialAdUnitId returns null, so no ad is requested. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_me_lam_calendarplus_CalendarPlusApplication_getInterstitialAdUnitId(JNIEnv *env, jclass cls, jobject context)
{
    return NULL;
}
