package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额数量联动计算
 */
public class CalDynamic implements ICalDynamic {

    @Override
    public void proChanged(DynamicObject bill, String entryKey, String field, int rowIndex) {
        throw new UnsupportedOperationException("pending: push");
    }

    @Override
    public void calSum(DynamicObject bill, String entryKey) {
        throw new UnsupportedOperationException("pending: push");
    }

    @Override
    public void calEntryUnmatchAmt(DynamicObject bill, String entryKey) {
        throw new UnsupportedOperationException("pending: check");
    }

    @Override
    public void calEntryUnmatchAmount(DynamicObject bill, String entryKey) {
        throw new UnsupportedOperationException("pending: check");
    }
}
