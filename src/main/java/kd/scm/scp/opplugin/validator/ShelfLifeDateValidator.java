package kd.scm.scp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 启用保质期管理的物料须录入生产日期和到期日
 */
public class ShelfLifeDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("pending: delivery");
    }
}
