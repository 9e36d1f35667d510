// Stand-in for Play Billing's AcknowledgePurchaseParams: the purchase token.
package s0;

public class a_2 {

    private final String token;

    private a_2(String token) {
        this.token = token;
    }

    public static Builder b() {
        return new Builder();
    }

    public String token() {
        return token;
    }

    public static class Builder {
        private String token;

        public Builder b(String token) {
            this.token = token;
            return this;
        }

        public a_2 a() {
            // A null token builds here; Play Billing's build throws.
            return new a_2(token);
        }
    }
}
