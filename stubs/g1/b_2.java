// Stand-in for Google Mobile Ads' AdError: a message.
package g1;

public class b_2 {

    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
