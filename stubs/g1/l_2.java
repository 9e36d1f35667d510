// Stand-in for Google Mobile Ads' FullScreenContentCallback: shown, failed to show, dismissed.
package g1;

public abstract class l_2 {

    public void b() {
    }

    public void c(b_2 error) {
    }

    public void e() {
    }
}
