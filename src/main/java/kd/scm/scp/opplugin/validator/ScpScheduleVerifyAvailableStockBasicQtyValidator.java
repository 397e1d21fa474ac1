/*
 * Checks, for purchase order schedule confirmation, that the promised base quantity summed per
 * purchase order row does not exceed what that order row still allows. The rows counted are those
 * listed in the selected-row collection passed as an option, or all rows when that option is
 * blank. The first pass sums promisebasicqty and basicqty per poentryid. The basicqty sums go,
 * with field settings, to the purchase service IPurAvailableStockBasicQtyService, which returns an
 * available base quantity per order row. The second pass reports each selected row whose order
 * row's promised sum is larger than that returned quantity.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 采购订单排程确认 可用库存校验
 *
 */
public class ScpScheduleVerifyAvailableStockBasicQtyValidator extends AbstractValidator {

    @Override
    public void validate() {

        // scp_order is the core entity, schedulebaseqty its quantity field, and promisebasicqty
        // the quantity field of this entity; all three go into the service parameters.
        String coreEntityDim = "scp_order";
        String coreQtyProperty = "schedulebaseqty";
        String qtyProperty = "promisebasicqty";
        // The option holds the selected list rows as JSON; the empty default makes
        // assembleSelectRowIds take all rows.
        String listSelectedRowCollectionString = this.getOption().getVariableValue("bos_listselectedrowcollection", "");
        Collection<Long> selectRowIds = assembleSelectRowIds(listSelectedRowCollectionString);

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 按订单分录汇总的承诺基本数量
        Map<String, BigDecimal> coreEntryIdBasicQtyMap = new HashMap<>(1024);
        // 按订单分录汇总的基本数量
        Map<String, BigDecimal> coreEntryIdSeduleBasicQtyMap = new HashMap<>(1024);

        // poentryid links a schedule row to its purchase order row and is the key of every map
        // below.
        String targetLinkFiledKey = "poentryid";
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            Long entryId = dynamicObject.getLong("id");
            // Unselected rows add nothing to the sums.
            if (!selectRowIds.contains(entryId)) {
                continue;
            }
            String targetCoreKeyValue = dynamicObject.getString(targetLinkFiledKey);
            // Rows without a linked order row, whether the value is null, empty or 0, are left
            // out.
            if (targetCoreKeyValue == null || targetCoreKeyValue.isEmpty() || "0".equals(targetCoreKeyValue)) {
                continue;
            }

            // Several schedule rows of one order row accumulate: promised quantities of 30 and 20
            // on poentryid 7 store 50 under the key "7".
            BigDecimal stepBasicQty = coreEntryIdBasicQtyMap.get(targetCoreKeyValue);
            if (stepBasicQty == null) {
                stepBasicQty = BigDecimal.ZERO;
            }
            // 承诺基本数量
            BigDecimal basicQty = dynamicObject.getBigDecimal(qtyProperty);
            stepBasicQty = stepBasicQty.add(basicQty);
            coreEntryIdBasicQtyMap.put(targetCoreKeyValue, stepBasicQty);

            // 基本数量
            BigDecimal stepSeduleBasicQty = coreEntryIdSeduleBasicQtyMap.get(targetCoreKeyValue);
            if (stepSeduleBasicQty == null) {
                stepSeduleBasicQty = BigDecimal.ZERO;
            }
            // The scheduled base quantity is summed per order row in the same way, and this map is
            // what the service receives.
            BigDecimal seduleBasicQty = dynamicObject.getBigDecimal("basicqty");
            stepSeduleBasicQty = stepSeduleBasicQty.add(seduleBasicQty);
            coreEntryIdSeduleBasicQtyMap.put(targetCoreKeyValue, stepSeduleBasicQty);
        }

        if (coreEntryIdSeduleBasicQtyMap.isEmpty()) {
            coreEntryIdSeduleBasicQtyMap.putAll(coreEntryIdBasicQtyMap);
        }

        // With no selected row linked to an order row there is nothing to check, and the service
        // is not called.
        if (coreEntryIdBasicQtyMap.isEmpty()) {
            return;
        }

        // 调用采购服务，计算各订单分录的可用基本数量
        Map<String, String> customParamMap = new HashMap<>(64);
        // Parameters naming the entity, its quantity field and the core entity's quantity fields,
        // passed to the purchase service together with the sums.
        customParamMap.put("tgtbilltype", entityKey);
        customParamMap.put("coreentity", coreEntityDim);
        customParamMap.put("entitykey", entityKey);
        customParamMap.put("qtyfield", qtyProperty);
        customParamMap.put("coreqtyfield", coreQtyProperty);
        customParamMap.put("valueproperty", coreQtyProperty);


        // The result is keyed by the same order row id strings; an order row missing from it
        // counts as 0 available below.
        Map<String, BigDecimal> coreEntryBasicQtyMap =
                (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("scm", "pur",
                        "IPurAvailableStockBasicQtyService", "getCoreEntityAvailableBasicQty",
                        new Object[]{coreEntryIdSeduleBasicQtyMap, customParamMap});

        // rowIndex counts every data entity, selected or not, so the number in a message is the
        // row's position in the batch, starting at 1.
        int rowIndex = 1;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            StringBuilder checkMessage = new StringBuilder();
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            Long entryId = dynamicObject.getLong("id");
            if (selectRowIds.contains(entryId)) {
                String targetKeyValue = dynamicObject.getString(targetLinkFiledKey);
                String poBillNo = dynamicObject.getString("pobillno");
                // Uses the promised sum of the whole order row rather than this row's own promise,
                // so every selected row of an over-promised order row gets the message.
                BigDecimal promiseBasicQty = coreEntryIdBasicQtyMap.getOrDefault(targetKeyValue, BigDecimal.ZERO);
                BigDecimal coreAvailableBasicQty = coreEntryBasicQtyMap.getOrDefault(targetKeyValue, BigDecimal.ZERO);
                // 汇总的承诺基本数量超过可用基本数量时报错
                if (promiseBasicQty != null && promiseBasicQty.compareTo(coreAvailableBasicQty) > 0) {
                    checkMessage.append(
                            ResManager.loadKDString("第{0}行确认操作后，将超过订单{1}的最大可执行数量。", "VerifyAvailableStockBasicQtyValidator_0",
                                    "bos-ext-scm",
                                    rowIndex, poBillNo));
                }
            }
            if (checkMessage.length() > 0) {
                this.addErrorMessage(extendedDataEntity, checkMessage.toString());
            }
            // Incremented for every row, including unselected ones, so numbering follows the batch
            // order.
            rowIndex++;
        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        // Loads the row fields this validator works with, among them the quantities, the linked
        // order row id and the order number used in the message.
        propertys.add("seq");
        propertys.add("material");
        propertys.add("unit");
        propertys.add("basicunit");
        propertys.add("basicqty");
        propertys.add("promisebasicqty");
        propertys.add("poentryid");
        propertys.add("pobillno");
        propertys.add("jointdatachannelid");
        return propertys;
    }

    public String getEntityKey() {
        return "materialentry";
    }

    /**
     * 组装选中行id，无选中行信息时取全部数据行
     */
    private Collection<Long> assembleSelectRowIds(String listselectedrowcollection) {
        // Row ids as Long in a set, so duplicates collapse and the contains checks in validate are
        // cheap.
        Collection<Long> selectRows = new HashSet<>(156);
        // A non-blank string is parsed as a ListSelectedRowCollection and its entry primary keys
        // are converted through toString to Long; a blank string selects the id of every data
        // entity.
        if (StringUtils.isNotBlank(listselectedrowcollection)) {
            ListSelectedRowCollection rows = SerializationUtils.fromJsonString(listselectedrowcollection,
                    ListSelectedRowCollection.class);
            // A parsed collection that is null or empty leaves the set empty, so no row is
            // checked.
            if (rows != null && !rows.isEmpty()) {
                Object[] entryPrimaryKeyValues = rows.getEntryPrimaryKeyValues();
                if (entryPrimaryKeyValues != null) {
                    Arrays.stream(entryPrimaryKeyValues).forEach(row -> {
                        selectRows.add(Long.valueOf(row.toString()));
                    });
                }
            }
        } else {
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                Long entryId = dynamicObject.getLong("id");
                selectRows.add(entryId);
            }
        }
        return selectRows;
    }

}
