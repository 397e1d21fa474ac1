/*
 * Mutable holder that pairs the entry ids failing a check with a message; the default HashSet
 * keeps each id once.
 */
package kd.scm.scp.common;

import java.util.Collection;
import java.util.HashSet;

/**
 * 校验结果：未通过的分录id及提示
 */
public class ScpVerifyResult {

    private Collection<Long> data = new HashSet<>();
    private String message;

    public Collection<Long> getData() {
        return data;
    }

    public void setData(Collection<Long> data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
