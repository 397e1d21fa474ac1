/*
 * Contract for bill amount recalculation: the entry key names the row collection, and field names
 * the property that changed.
 */
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额数量联动计算
 */
public interface ICalDynamic {

    void proChanged(DynamicObject bill, String entryKey, String field, int rowIndex);

    void calSum(DynamicObject bill, String entryKey);

    void calEntryUnmatchAmt(DynamicObject bill, String entryKey);

    void calEntryUnmatchAmount(DynamicObject bill, String entryKey);
}
