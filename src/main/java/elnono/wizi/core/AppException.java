/*
 * Checked exception that keeps its message in its own field and returns it from getMessage.
 */
package elnono.wizi.core;

public final class AppException extends Exception {
    
    private String message;


    public AppException(String msg) {
        super(msg);
        message = msg;
    }

    //Public APIs
    public final String getMessage() {
        return message;
    }
}
