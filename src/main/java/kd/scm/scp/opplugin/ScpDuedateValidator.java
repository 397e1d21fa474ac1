package kd.scm.scp.opplugin;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 到期日不能早于生产日期
 */
public class ScpDuedateValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("pending: delivery");
    }
}
