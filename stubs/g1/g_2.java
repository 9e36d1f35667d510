// Stand-in for Google Mobile Ads' AdRequest and its builder (g_2.a_2, built by g()).
package g1;

public class g_2 {

    private g_2() {
    }

    public static class a_2 {
        public g_2 g() {
            return new g_2();
        }
    }
}
