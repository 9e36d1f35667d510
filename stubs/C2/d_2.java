// Stand-in for the User Messaging Platform's ConsentRequestParameters and its builder (d_2.a_2).
package C2;

public class d_2 {

    private d_2() {
    }

    public static class a_2 {
        /** Under-age tag; the stand-in does not use it. */
        public a_2 b(boolean underAge) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
