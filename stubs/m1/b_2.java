// Stand-in for Google Mobile Ads' InitializationStatus: carries nothing.
package m1;

public class b_2 {
}
