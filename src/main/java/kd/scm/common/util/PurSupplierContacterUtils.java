package kd.scm.common.util;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 供应商联系人
 */
public class PurSupplierContacterUtils {

    public static void setSupplierContacter(ExtendedDataEntity[] entities, String field, String idField) {
        throw new UnsupportedOperationException("pending: push");
    }
}
