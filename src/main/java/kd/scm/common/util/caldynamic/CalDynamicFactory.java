/*
 * Hands out a new CalDynamic on every call, so callers share no state.
 */
package kd.scm.common.util.caldynamic;

/**
 * 联动计算工厂
 */
public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return new CalDynamic();
    }
}
