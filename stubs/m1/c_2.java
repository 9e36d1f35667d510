// Stand-in for Google Mobile Ads' OnInitializationCompleteListener.
package m1;

@FunctionalInterface
public interface c_2 {
    void a(b_2 status);
}
