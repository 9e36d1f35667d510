// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: failed to load, loaded (the ad).
package t1;

public abstract class b_2 {

    public void a(g1.m_2 error) {
    }

    public void b(Object ad) {
    }
}
