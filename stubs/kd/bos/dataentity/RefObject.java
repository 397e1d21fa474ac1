// Stand-in for the platform: an out parameter.
package kd.bos.dataentity;

/**
 * Holds a value set through setValue only: this stub has no getValue, unlike the platform's
 * RefObject, so nothing can read back the value that tryGetVariableValue stores.
 */
public class RefObject<T> {

    private T value;

    public void setValue(T value) {
        this.value = value;
    }
}
