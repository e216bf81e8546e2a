/*
 * Carries the outcome of an operation: a success flag, an error code and an optional key/value map
 * created on the first putData.
 */
package app.link;

import java.util.HashMap;

public class Result {
    public boolean success = true;
    public int errorCode;
    public HashMap<String, Object> data;

    public void clearData() {
        if (data != null)
            data.clear();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getData(String key) {
        // Returns null both for a missing key and when no data was ever stored.
        return data == null ? null : data.get(key);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setError(int error) {
        this.success = false;
        this.errorCode = error;
    }

    /**
     * Resets only the flag; errorCode keeps its last value.
     */
    public void setSuccess() {
        this.success = true;
    }

    public void putData(String key, Object data) {
        if (this.data == null)
            this.data = new HashMap<>();
        this.data.put(key, data);
    }

    @Override
    public String toString() {
        return "Result:" + success + " error code:" + errorCode;
    }
}
