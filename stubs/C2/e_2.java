// Stand-in for the User Messaging Platform's FormError: a message.
package C2;

public class e_2 {

    private final String message;

    public e_2(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
