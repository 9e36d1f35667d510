// Stand-in for Google Mobile Ads' LoadAdError: a message.
package g1;

public class m_2 {

    private final String message;

    public m_2(String message) {
        this.message = message;
    }

    public String c() {
        return message;
    }
}
