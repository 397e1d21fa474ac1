package kd.scm.scp.opplugin;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 发货行对应采购订单须已确认
 */
public class ScpOrderCfmStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("pending: delivery");
    }
}
