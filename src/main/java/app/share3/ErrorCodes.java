/*
 * Maps status codes to error codes: up to 200 gives 0; 401, 404 and 402 give 400, 500 and 600;
 * anything else gives 300.
 */
package app.share3;

public class ErrorCodes {

    public static int toErrorCode(int statusCode) {
        if (statusCode <= 200) {
            return 0;
        }
        if (statusCode == 401) {
            return 400;
        }
        if (statusCode == 404) {
            return 500;
        }
        if (statusCode == 402) {
            return 600;
        }
        return 300;
    }

}
