/*
 * Checks that a quality rectification bill has its required entries filled in for the stage that
 * is awaiting feedback. For each bill it tests icastatus, then pcastatus, then verifystatus
 * against the pending-feedback and pending-refeedback values. The first status that matches
 * decides which entry tables are checked, and a continue skips the later stages. Each checked
 * table must be non-empty. Each of its rows whose source field is not the PUR value must have a
 * non-blank description, or an error naming that row's seq is added.
 */
package kd.scm.scp.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.QualityRectificEnum;
import kd.scm.scp.common.enums.SourceEnum;

public final class ScpQualityRectificFeebackValidator 
  extends AbstractValidator
{
  /**
   * Returns the superclass set unchanged, adding no fields.
   */
  @Override
  public Set<String> preparePropertys() {
    Set<String> filds = super.preparePropertys();
    
    return filds;
  }
  
  public void validate() {
    ExtendedDataEntity[] dataEntities = getDataEntities();
    
    // every bill is checked in the first stage that is pending feedback
    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      String icastatus = dataEntity.getString("icastatus");
      String pcastatus = dataEntity.getString("pcastatus");
      String verifystatus = dataEntity.getString("verifystatus");
      
      // Either of the two pending values puts the bill in the ICA stage, which checks only the
      // temporary measures (D3).
      if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(icastatus) || 
        QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(icastatus)) {
        DynamicObjectCollection rectmentry = dataEntity.getDynamicObjectCollection("rectmentry");
        // An empty table gets a single error, and the row loop below then adds nothing.
        if (CollectionUtils.isEmpty(rectmentry)) {
          addErrorMessage(extendedDataEntity, ResManager.loadKDString("ICP阶段，临时措施(D3)不能为空。", "ScpQualityRectificFeebackValidator_5", "scm-scp-opplugin", new Object[0]));
        }
        for (DynamicObject dy : rectmentry) {
          String seq = dy.getString("seq");
          String teamsource = dy.getString("tmsource");
          // Rows whose tmsource is the PUR value are not checked, so only rows from other sources
          // must have a description.
          if (SourceEnum.PUR.getValue().equals(teamsource)) {
            continue;
          }
          String describe = dy.getString("describe");
          if (StringUtils.isBlank(describe)) {
            // seq fills {0}, so a blank description on row 3 gives an error that names row 3; a
            // bill can collect one error per such row.
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("ICP阶段第{0}行，临时措施(D3)措施描述不能为空。", "ScpQualityRectificFeebackValidator_0", "scm-scp-opplugin", new Object[] { seq }));
          }
        }
        // This skips the PCA and verification checks even when those statuses are also pending.
        continue;
      } 
      // PCA requires both cause analysis (D4) and permanent measures (D5). Both are checked before
      // the next bill, so one bill can get errors from each.
      if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus) || 
        QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(pcastatus)) {
        DynamicObjectCollection reccauseentry = dataEntity.getDynamicObjectCollection("reccauseentry");
        if (CollectionUtils.isEmpty(reccauseentry)) {
          addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段，原因分析(D4)不能为空。", "ScpQualityRectificFeebackValidator_6", "scm-scp-opplugin", new Object[0]));
        }
        for (DynamicObject dy : reccauseentry) {
          String seq = dy.getString("seq");
          String teamsource = dy.getString("casource");
          if (SourceEnum.PUR.getValue().equals(teamsource)) {
            continue;
          }
          String describe = dy.getString("suspiciousreason");
          if (StringUtils.isBlank(describe)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段第{0}行，原因分析(D4)可疑原因不能为空。", "ScpQualityRectificFeebackValidator_1", "scm-scp-opplugin", new Object[] { seq }));
          }
        } 
        // Permanent measures are checked even when cause analysis has already added errors.
        DynamicObjectCollection recfmentry = dataEntity.getDynamicObjectCollection("recfmentry");
        if (CollectionUtils.isEmpty(recfmentry)) {
          addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段，永久措施(D5)不能为空。", "ScpQualityRectificFeebackValidator_7", "scm-scp-opplugin", new Object[0]));
        }
        for (DynamicObject dy : recfmentry) {
          String seq = dy.getString("seq");
          String teamsource = dy.getString("fmsource");
          if (SourceEnum.PUR.getValue().equals(teamsource)) {
            continue;
          }
          String describe = dy.getString("fmdescribe");
          if (StringUtils.isBlank(describe)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("PCA阶段第{0}行，永久措施(D5)措施描述不能为空。", "ScpQualityRectificFeebackValidator_2", "scm-scp-opplugin", new Object[] { seq }));
          }
        }
        continue;
      } 
      // Reached only when neither the ICA status nor the PCA status is pending; checks execution
      // verification (D6) and preventive measures (D7).
      if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus) || 
        QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(verifystatus)) {
        DynamicObjectCollection receventry = dataEntity.getDynamicObjectCollection("receventry");
        if (CollectionUtils.isEmpty(receventry)) {
          addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段，执行验证(D6)不能为空。", "ScpQualityRectificFeebackValidator_8", "scm-scp-opplugin", new Object[0]));
        }
        for (DynamicObject dy : receventry) {
          String seq = dy.getString("seq");
          String teamsource = dy.getString("evsource");
          if (SourceEnum.PUR.getValue().equals(teamsource)) {
            continue;
          }
          String describe = dy.getString("verifydescription");
          if (StringUtils.isBlank(describe)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段第{0}行，执行验证(D6)验证描述不能为空。", "ScpQualityRectificFeebackValidator_3", "scm-scp-opplugin", new Object[] { seq }));
          }
        } 
        // Checked even when D6 has already added errors, the same way D5 follows D4.
        DynamicObjectCollection recpmentry = dataEntity.getDynamicObjectCollection("recpmentry");
        if (CollectionUtils.isEmpty(recpmentry)) {
          addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段，预防措施(D7)不能为空。", "ScpQualityRectificFeebackValidator_9", "scm-scp-opplugin", new Object[0]));
        }
        for (DynamicObject dy : recpmentry) {
          String seq = dy.getString("seq");
          String teamsource = dy.getString("pmsource");
          if (SourceEnum.PUR.getValue().equals(teamsource)) {
            continue;
          }
          String describe = dy.getString("measuredescribe");
          if (StringUtils.isBlank(describe)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("验证阶段第{0}行，预防措施(D7)措施描述不能为空。", "ScpQualityRectificFeebackValidator_4", "scm-scp-opplugin", new Object[] { seq }));
          }
        }
        // A bill with none of the three statuses pending passes with no error.
        continue;
      } 
    } 
  }
}
