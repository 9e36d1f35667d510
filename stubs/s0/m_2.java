// Stand-in for Play Billing's QueryPurchasesParams (product type "inapp"; the stand-in has one kind).
package s0;

public class m_2 {

    private m_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public Builder b(String type) {
            // Type ignored here; Play Billing stores it.
            return this;
        }

        public m_2 a() {
            return new m_2();
        }
    }
}
