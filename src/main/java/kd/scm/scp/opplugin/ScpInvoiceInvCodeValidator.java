/*
 * Checks, for each bill being validated, that every entry row carries an invoice code unless the
 * row's invoice type is one of five exempt types from InvoiceTypeEnum. preparePropertys makes the
 * platform load the bill number and the entry fields that validate then reads. validate walks the
 * rows of each bill in order and adds one error per failing row, naming the bill and the row's
 * 1-based position. isOverseasOrDigitalInvoices decides the exemption from the referenced type's
 * number alone.
 */
package kd.scm.scp.opplugin;

import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;

public final class ScpInvoiceInvCodeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // The parent's property set is extended rather than replaced, so fields the base validator
        // asks for are still loaded.
        Set<String> filds = super.preparePropertys();
        filds.add("billno");
        filds.add("entryentity");
        filds.add("entryentity.invserialnum");
        filds.add("entryentity.invsource");
        filds.add("entryentity.invcode");
        filds.add("entryentity.invoicetype");
        return filds;
    }

    /**
     * 除境外和数电发票外，每行都必须填写发票代码
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String billno = data.getString("billno");
            DynamicObjectCollection rows = data.getDynamicObjectCollection("entryentity");
            // The position restarts at 1 for every bill and counts every row, exempt ones
            // included, so the number in the message matches the row's place in the entry list.
            int i = 1;
            for (DynamicObject entry : rows) {
                String invcode = entry.getString("invcode");
                DynamicObject invoiceTypeDy = entry.getDynamicObject("invoicetype");
                // A row whose invoice type is missing is not exempt, so it still needs a code;
                // blank means null, empty or whitespace only.
                if (!isOverseasOrDigitalInvoices(invoiceTypeDy) && StringUtils.isBlank(invcode)) {
                    // Each failing row adds its own message, so a bill with three rows lacking
                    // codes gets three errors on the same data entity.
                    addErrorMessage(dataEntity, MessageFormat
                            .format(ResManager.loadKDString("开票单{0}第{1}行，请填写发票代码。", "ScpInvoiceInvCodeValidator_0", "scm-scp-opplugin", new Object[0]),
                                    billno, i));
                }
                i++;

            }
        }

    }

    /**
     * Returns true only when a type is present and its number equals one of the five listed enum
     * values; a null type returns false, which makes the caller demand a code.
     */
    private boolean isOverseasOrDigitalInvoices(DynamicObject invoiceTypeDy) {
        if (invoiceTypeDy == null) {
            return false;
        }
        // The enum value is the receiver of equals, so a null number on the type just fails every
        // comparison and yields false.
        String invoiceType = invoiceTypeDy.getString("number");
        //这些发票类型不要求填写发票代码
        if ((InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType))
                || (InvoiceTypeEnum.INVOICETYPE29.getVal().equals(invoiceType))
                || (InvoiceTypeEnum.INVOICETYPE28.getVal().equals(invoiceType))
                || (InvoiceTypeEnum.INVOICETYPE26.getVal().equals(invoiceType))
                || (InvoiceTypeEnum.INVOICETYPE27.getVal().equals(invoiceType))) {
            return true;
        }
        return false;
    }
}
