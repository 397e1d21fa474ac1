/*
 * Asks for a lot number on save when a material row uses lot management. The check runs only when
 * the enablelot system parameter is true and hasCQScmConfig returns true. Bills without a
 * businesstype are skipped. Rows are skipped when they have no materialinventory or when its
 * enablelot is false. A row with a blank lot1 gets a message naming the billno, the row's seq and
 * the material's masterid.number. preparePropertys loads these fields.
 */
package kd.scm.scp.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ParamUtil;

public class ScpSaloutSaveValidator
  extends AbstractValidator
{
  @Override
  public Set<String> preparePropertys() {
    Set<String> propertys = super.preparePropertys();
    propertys.add("businesstype");
    propertys.add("materialentry.materialinventory");
    propertys.add("materialentry.lot1");
    return propertys;
  }
  
  public void validate() {
    Boolean enablelotSysParam = ParamUtil.getBooleanParam("eae607fb000143ac", "enablelot");
    
    // Either switch being off turns the whole check off for all bills.
    if (!enablelotSysParam || !ApiConfigUtil.hasCQScmConfig()) {
      return;
    }
    for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
      
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      
      DynamicObject businesstype = dataEntity.getDynamicObject("businesstype");
      if (businesstype == null) {
        continue;
      }
      DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
      for (DynamicObject entry : materialentry) {
        DynamicObject materialinventory = entry.getDynamicObject("materialinventory");
        if (materialinventory == null) {
          continue;
        }
        
        boolean enablelot = materialinventory.getBoolean("enablelot");
        if (!enablelot)
          continue; 
        String lot = entry.getString("lot1");
        if (StringUtils.isBlank(lot))
        {
          // One message is added per row, so a bill with two rows missing a lot number gets two
          // messages.
          addMessage(extendedDataEntity, 
              ResManager.loadKDString("单据{0}：第{1}行物料编码{2}开启了批号管理，请录入批号。", "ScpSaloutSaveValidator_0", "scm-scp-opplugin", new Object[] { dataEntity
                .getString("billno"), entry.getInt("seq"), materialinventory
                .getString("masterid.number") }));
        }
      } 
    } 
  }
}
