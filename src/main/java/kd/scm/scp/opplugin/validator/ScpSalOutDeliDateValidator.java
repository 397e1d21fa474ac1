/*
 * Rejects bills whose expected delivery date falls on an earlier day than the business date. Both
 * dates are turned into calendar dates in the JVM default zone, so the time of day is ignored.
 * preparePropertys loads the two date fields the check reads.
 */
package kd.scm.scp.opplugin.validator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public final class ScpSalOutDeliDateValidator
  extends AbstractValidator
{
  public void validate() {
    ExtendedDataEntity[] extendedDataEntities = getDataEntities();
    
    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      
      Date billDate = dataEntity.getDate("billdate");
      Date deliDate = dataEntity.getDate("delidate");
      
      // If either date is missing, the bill is not checked.
      if (billDate != null && deliDate != null) {
        LocalDate localBillDate = billDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localDeliDate = deliDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // The same day passes. For example, a bill date of the 10th at 18:00 and a delivery date
        // of the 10th at 08:00 give equal dates and no fatal error.
        if (localBillDate.isAfter(localDeliDate))
        {
          addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("“预计到货日期”不能早于“业务日期”。", "ScpSalOutDeliDateValidator_0", "scm-scp-opplugin", new Object[0]));
        }
      } 
    } 
  }
  
  @Override
  public Set<String> preparePropertys() {
    Set<String> propertys = super.preparePropertys();
    
    propertys.add("billdate");
    propertys.add("delidate");
    
    return propertys;
  }
}
